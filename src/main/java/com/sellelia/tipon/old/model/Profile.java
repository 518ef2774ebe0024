package com.sellelia.tipon.old.model;

/**
 * The logged-in user's own profile, one row of profile_table. The private key decrypts the
 * messages that friends encrypt with this user's public key.
 */
public class Profile {

    private String uid;
    private String name;
    private String username;
    private String urlImage;
    private String pathImage;
    private int followers;
    private int following;
    private String email;
    private int status;
    private String state;
    private String description;
    private long dataCreate;
    private boolean userNameChanged;
    private String privateKey;
    private int price;

    public Profile(String uid, String name, String username, String urlImage, String pathImage, int followers, int following, String email, int status, String state, String description, long dataCreate, boolean userNameChanged, String privateKey, int price) {
        this.uid = uid;
        this.name = name;
        this.username = username;
        this.urlImage = urlImage;
        this.pathImage = pathImage;
        this.followers = followers;
        this.following = following;
        this.email = email;
        this.status = status;
        this.state = state;
        this.description = description;
        this.dataCreate = dataCreate;
        this.userNameChanged = userNameChanged;
        this.privateKey = privateKey;
        this.price = price;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUrlImage() {
        return urlImage;
    }

    public void setUrlImage(String urlImage) {
        this.urlImage = urlImage;
    }

    public String getPathImage() {
        return pathImage;
    }

    public int getFollowers() {
        return followers;
    }

    public int getFollowing() {
        return following;
    }

    public String getEmail() {
        return email;
    }

    public int getStatus() {
        return status;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getDescription() {
        return description;
    }

    public long getDataCreate() {
        return dataCreate;
    }

    public boolean getUserNameChanged() {
        return userNameChanged;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }
}
