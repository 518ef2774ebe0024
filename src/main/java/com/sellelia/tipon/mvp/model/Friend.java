/*
 * Holds one contact as strings plus an integer price and converts it to and from JSON using the
 * key names in Constants. Instances come from make(), which fills empty defaults with the relation
 * "Not", or from from(), which reads a server object. The fluent setters return this for chaining,
 * and toJSON writes the same keys back. The relation is stored as its string value, so
 * getStateRelation returns a string, not a Relation.
 */
package com.sellelia.tipon.mvp.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Friend {

    private String uid;
    private String username;
    private String state;
    private String urlPicture;
    private String urlThumbnail;
    private String stateRelation;
    private int price;

    public static Friend make() {
        return new Friend();
    }

    public static Friend from(JSONObject jsonObject) {
        return new Friend(jsonObject);
    }

    /**
     * Returns null when the text is not valid JSON, so callers must check the result.
     */
    public static Friend from(String jsonObject) {
        Friend friend = null;
        try {
            friend = new Friend(new JSONObject(jsonObject));
        } catch (JSONException ignored) {}
        return friend;
    }

    private Friend() {
        this.uid = "";
        this.username = "";
        this.state = "";
        this.urlPicture = "";
        this.urlThumbnail = "";
        this.stateRelation = Relation.NOT.value();
        this.price = 0;
    }

    /**
     * Keys are read in order, and the first missing or wrongly typed key throws and is swallowed,
     * leaving it and every later field at null (price at 0). Example: an object without "state"
     * sets uid and username, leaves state through stateRelation null and price 0. Unlike make(),
     * no "" defaults apply here.
     */
    private Friend(JSONObject jsonObject) {
        try {
            this.uid = jsonObject.getString(Constants.KEY_UID);
            this.username = jsonObject.getString(Constants.KEY_USERNAME);
            this.state = jsonObject.getString(Constants.KEY_STATE);
            this.urlPicture = jsonObject.getString(Constants.KEY_URL_PICTURE);
            this.urlThumbnail = jsonObject.getString(Constants.KEY_URL_THUMBNAIL);
            this.stateRelation = jsonObject.getString(Constants.KEY_STATE_RELATION);
            this.price = jsonObject.getInt(Constants.KEY_PRICE);
        } catch (JSONException ignored) { }
    }

    /**
     * Android's JSONObject.put drops the key when the value is null, so a partly parsed Friend
     * serializes without its unread keys.
     */
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(Constants.KEY_UID, this.uid);
            jsonObject.put(Constants.KEY_USERNAME, this.username);
            jsonObject.put(Constants.KEY_STATE, this.state);
            jsonObject.put(Constants.KEY_URL_PICTURE, this.urlPicture);
            jsonObject.put(Constants.KEY_URL_THUMBNAIL, this.urlThumbnail);
            jsonObject.put(Constants.KEY_STATE_RELATION, this.stateRelation);
            jsonObject.put(Constants.KEY_PRICE, this.price);
        } catch (JSONException ignored) { }
        return jsonObject;
    }

    public Friend uid(String uid) {
        this.uid = uid;
        return this;
    }

    public Friend username(String username) {
        this.username = username;
        return this;
    }

    public Friend state(String state) {
        this.state = state;
        return this;
    }

    public Friend urlPicture(String urlPicture) {
        this.urlPicture = urlPicture;
        return this;
    }

    public Friend urlThumbnail(String urlThumbnail) {
        this.urlThumbnail = urlThumbnail;
        return this;
    }

    /**
     * Stores the enum's string; a null argument throws NullPointerException.
     */
    public Friend stateRelation(Relation stateRelation) {
        this.stateRelation = stateRelation.value();
        return this;
    }

    public Friend price(int price) {
        this.price = price;
        return this;
    }

    public String getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }

    public String getState() {
        return state;
    }

    public String getUrlPicture() {
        return urlPicture;
    }

    public String getUrlThumbnail() {
        return urlThumbnail;
    }

    public String getStateRelation() {
        return stateRelation;
    }

    public int getPrice() {
        return price;
    }

    @Override
    public String toString() {
        return "Friend{" +
                "uid='" + uid + '\'' +
                ", username='" + username + '\'' +
                ", state='" + state + '\'' +
                ", urlPicture='" + urlPicture + '\'' +
                ", urlThumbnail='" + urlThumbnail + '\'' +
                ", stateRelation='" + stateRelation + '\'' +
                ", price=" + price +
                '}';
    }

    /**
     * These strings are what make() and the setter store. The JSON constructor keeps whatever
     * string arrives under stateRelation, even one not listed here.
     */
    public enum Relation {
        NOT("Not"),
        FRIENDS("Friends"),
        BLOCKED("Blocked"),
        INVITED("Invited"),
        WAITING("Waiting");

        private String relation;

        Relation(String relation) {
            this.relation = relation;
        }

        public String value() {
            return relation;
        }
    }

    /**
     * One set of key names shared by the JSON constructor and toJSON, so reading and writing use
     * the same keys.
     */
    private static class Constants {
        static final String KEY_UID = "uid";
        static final String KEY_USERNAME = "username";
        static final String KEY_STATE = "state";
        static final String KEY_URL_PICTURE = "urlPicture";
        static final String KEY_URL_THUMBNAIL = "urlThumbnail";
        static final String KEY_STATE_RELATION = "stateRelation";
        static final String KEY_PRICE = "price";
    }

}
