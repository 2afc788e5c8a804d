/*
 * Describes one search hit with two strings, an android Location and an int category, each read
 * and replaced through its own getter and setter with no checks.
 */
package app.order;

import android.location.Location;

/**
 * One result's title, region, location and category. category starts at 0 and the others at null.
 */
public class SearchResult {
    private String region;
    private int category;
    private Location location;
    private String title;

    public String getRegion() {
        return this.region;
    }

    public Location getLocation() {
        return this.location;
    }

    public String getTitle() {
        return this.title;
    }

    public int getCategory() {
        return this.category;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * Keeps the Location reference passed in, so later changes to that same object are visible
     * through getLocation.
     */
    public void setLocation(Location location) {
        this.location = location;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Any int is accepted, and 0 cannot be told apart from never having been set.
     */
    public void setCategory(int category) {
        this.category = category;
    }
}
