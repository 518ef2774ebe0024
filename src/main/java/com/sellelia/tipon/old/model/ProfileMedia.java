package com.sellelia.tipon.old.model;

/**
 * A picture (type 1) or video (type 2) of a profile gallery, one row of profile_media_table.
 * The thumbnail is a path relative to the cache folder; the full picture's path is the same name
 * without "-THUMBNAIL". Status 10 means loading, 11 loaded. An item built from a bare path is an
 * upload in progress: it has no uid, and its thumbnail and path are that path.
 */
public class ProfileMedia {

    private int id;
    private String uid;
    private String ownerUid;
    private String thumbnail;
    private String url;
    private String path;
    private int type;
    private int tokens;
    private int tipsCount;
    private int tipsAmount;
    private boolean bought;
    private String description;
    private int status;

    public ProfileMedia(String path) {
        this.thumbnail = path;
        this.path = path;
    }

    public ProfileMedia(String uid, String ownerUid, String thumbnail, String url, int type, int tokens, int tipsCount, int tipsAmount, boolean bought, String description, int status) {
        this(0, uid, ownerUid, thumbnail, url, type, tokens, tipsCount, tipsAmount, bought, description, status);
    }

    public ProfileMedia(int id, String uid, String ownerUid, String thumbnail, String url, int type, int tokens, int tipsCount, int tipsAmount, boolean bought, String description, int status) {
        this.id = id;
        this.uid = uid;
        this.ownerUid = ownerUid;
        this.thumbnail = thumbnail;
        this.url = url;
        this.type = type;
        this.tokens = tokens;
        this.tipsCount = tipsCount;
        this.tipsAmount = tipsAmount;
        this.bought = bought;
        this.description = description;
        this.status = status;
        this.path = thumbnail == null ? null : thumbnail.replace("-THUMBNAIL", "");
    }

    public int getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public String getOwnerUid() {
        return ownerUid;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public int getType() {
        return type;
    }

    public int getTokens() {
        return tokens;
    }

    public void setTokens(int tokens) {
        this.tokens = tokens;
    }

    public int getTipsCount() {
        return tipsCount;
    }

    public int getTipsAmount() {
        return tipsAmount;
    }

    public boolean isBought() {
        return bought;
    }

    public void setBought(boolean bought) {
        this.bought = bought;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * The same media when the server uids match (the galleries find a reloaded item with indexOf);
     * an upload placeholder, without uid, equals only itself.
     */
    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof ProfileMedia && uid != null && uid.equals(((ProfileMedia) o).uid);
    }

    @Override
    public int hashCode() {
        return uid == null ? 0 : uid.hashCode();
    }
}
