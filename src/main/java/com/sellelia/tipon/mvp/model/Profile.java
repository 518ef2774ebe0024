/*
 * Holds a profile's identity, image locations, state, key, price and two flags, built with make()
 * and chained setters. make() starts every string at "", price at 0 and both flags at false, so a
 * getter returns null only after a setter was given null. Unlike Friend, this class has no JSON
 * conversion, so values arrive only through the setters.
 */
package com.sellelia.tipon.mvp.model;

public class Profile {

    private String uid;
    private String username;
    private String urlImage;
    private String pathImage;
    private String state;
    private String privateKey;
    private int price;
    private boolean usernameChanged;
    private boolean canPay;

    public static Profile make() {
        return new Profile();
    }

    /**
     * Private, so make() is the only way to create a Profile.
     */
    private Profile() {
        this.uid = "";
        this.username = "";
        this.urlImage = "";
        this.pathImage = "";
        this.state = "";
        this.privateKey = "";
        this.price = 0;
        this.usernameChanged = false;
        this.canPay = false;
    }

    /**
     * Each setter stores its argument as given and returns this, so make().uid("a").price(5)
     * builds a profile in one expression.
     */
    public Profile uid(String uid) {
        this.uid = uid;
        return this;
    }

    public Profile username(String username) {
        this.username = username;
        return this;
    }

    public Profile urlImage(String urlImage) {
        this.urlImage = urlImage;
        return this;
    }

    public Profile pathImage(String pathImage) {
        this.pathImage = pathImage;
        return this;
    }

    public Profile state(String state) {
        this.state = state;
        return this;
    }

    public Profile privateKey(String privateKey) {
        this.privateKey = privateKey;
        return this;
    }

    public Profile price(int price) {
        this.price = price;
        return this;
    }

    public Profile usernameChanged(boolean usernameChanged) {
        this.usernameChanged = usernameChanged;
        return this;
    }

    public Profile canPay(boolean canPay) {
        this.canPay = canPay;
        return this;
    }

    public String getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }

    public String getUrlImage() {
        return urlImage;
    }

    public String getPathImage() {
        return pathImage;
    }

    public String getState() {
        return state;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public int getPrice() {
        return price;
    }

    public boolean isUsernameChanged() {
        return usernameChanged;
    }

    public boolean isCanPay() { return canPay; }
}
