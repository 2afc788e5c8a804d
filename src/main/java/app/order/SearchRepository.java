/*
 * Holds one account-style record as plain fields: an id, names, a username and password, an image
 * URL and a Task.CarId. Each setter replaces one field with no validation, and every field starts
 * null until its setter runs, so each getter can return null.
 */
package app.order;

/**
 * carModel and phoneNumber have setters but no getters, so outside code cannot read them back.
 */
public class SearchRepository {
    private String imageUrl;
    /**
     * setCarId stores the given CarId reference, so a CarId shared with a Task changes in both.
     */
    private Task.CarId carId;
    private String id;
    private String carModel;
    private String lastName;
    private String name;
    private String phoneNumber;
    /**
     * Stored as the String passed in, and getPassword returns that same value.
     */
    private String password;
    private String username;

    public Task.CarId getCarId() {
        return this.carId;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getPassword() {
        return this.password;
    }

    public String getUsername() {
        return this.username;
    }

    public String getLastName() {
        return this.lastName;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns null until setId runs, because no constructor sets it.
     */
    public String getId() {
        return this.id;
    }

    /**
     * There is no null check, so passing null clears the car id, and getCarId then returns null.
     */
    public void setCarId(Task.CarId carId) {
        this.carId = carId;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setCarModel(String carModel) {
        this.carModel = carModel;
    }

    public void setName(String name) {
        this.name = name;
    }
}
