package com.sellelia.tipon.old.model;

/**
 * One chat line of a live broadcast. Type 0 is a tokens message; 1 to 7 pick the bubble colour.
 */
public class MessageBroadcasting {

    private String uid;
    private String username;
    private String urlImage;
    private String message;
    private int type;
    private boolean mine;

    public MessageBroadcasting(String uid, String username, String urlImage, String message, int type, boolean mine) {
        this.uid = uid;
        this.username = username;
        this.urlImage = urlImage;
        this.message = message;
        this.type = type;
        this.mine = mine;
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

    public String getMessage() {
        return message;
    }

    public int getType() {
        return type;
    }

    public boolean isMine() {
        return mine;
    }
}
