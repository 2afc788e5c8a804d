package app.order;

import android.location.Location;

/**
 * One result's name, address, location and capacity. capacity starts at 0 and the others at null.
 */
public class SearchResult {
    private String address;
    private int capacity;
    private Location location;
    private String name;

    public String getAddress() {
        return this.address;
    }

    public Location getLocation() {
        return this.location;
    }

    public String getName() {
        return this.name;
    }

    public int getCapacity() {
        return this.capacity;
    }

    public void setAddress(String str) {
        this.address = str;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setName(String str) {
        this.name = str;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }
}
