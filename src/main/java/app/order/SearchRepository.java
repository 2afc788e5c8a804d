package app.order;

/**
 * country and phone have setters but no getters, so outside code cannot read them back.
 */
public class SearchRepository {
    private String avatarUrl;
    /**
     * setDetail stores the given CarId reference, so a CarId shared with a Task changes in both.
     */
    private Task.CarId detail;
    private String city;
    private String country;
    private String email;
    private String nickname;
    private String phone;
    private String token;
    private String username;

    public Task.CarId getDetail() {
        return this.detail;
    }

    public String getAvatarUrl() {
        return this.avatarUrl;
    }

    public String getToken() {
        return this.token;
    }

    public String getUsername() {
        return this.username;
    }

    public String getEmail() {
        return this.email;
    }

    public String getNickname() {
        return this.nickname;
    }

    public String getCity() {
        return this.city;
    }

    public void setDetail(Task.CarId carId) {
        this.detail = carId;
    }

    public void setAvatarUrl(String str) {
        this.avatarUrl = str;
    }

    public void setCity(String str) {
        this.city = str;
    }

    public void setPhone(String str) {
        this.phone = str;
    }

    public void setToken(String str) {
        this.token = str;
    }

    public void setUsername(String str) {
        this.username = str;
    }

    public void setEmail(String str) {
        this.email = str;
    }

    public void setCountry(String str) {
        this.country = str;
    }

    public void setNickname(String str) {
        this.nickname = str;
    }
}
