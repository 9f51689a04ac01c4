package com.zenravik.a19m.response;

/**
 * The logged-in user, as the login replies carry it in data. Gson fills the fields by their JSON
 * keys.
 */
public class UserResponse {
    private int id;
    private String username;
    private String nickname;
    private String avatar;
    private int money;
    private String token;

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getMoney() {
        return money;
    }

    public String getToken() {
        return token;
    }
}
