/*
 * Record for a friend entry: friend id and username, a status string, an image path, a creation
 * time and an invitation message. The status string is exposed under two names: getRequestStatus
 * reads it, and both setRequestStatus and setFriendStatus write it.
 */
package com.sellelia.tipon.old.model;

public class FriendManagement {

    private String friendUid;
    private String friendUsername;
    private String friendStatus;
    private String imagePath;
    private long createDate;
    private String msgInvitation;

    /**
     * Leaves msgInvitation null; the five-argument constructor sets it to an empty string instead.
     */
    public FriendManagement() {

    }

    public FriendManagement(String friendUid, String friendUsername, String friendStatus, String imagePath, long createDate) {
        this.friendUid = friendUid;
        this.friendUsername = friendUsername;
        this.friendStatus = friendStatus;
        this.imagePath = imagePath;
        this.createDate = createDate;
        this.msgInvitation = "";
    }


    public String getFriendUid() {
        return friendUid;
    }

    public void setFriendUid(String friendUid) {
        this.friendUid = friendUid;
    }

    public String getFriendUsername() {
        return friendUsername;
    }

    public void setFriendUsername(String friendUsername) {
        this.friendUsername = friendUsername;
    }

    /**
     * Reads friendStatus; there is no getFriendStatus.
     */
    public String getRequestStatus() {
        return friendStatus;
    }

    public void setFriendStatus(String friendStatus) {
        this.friendStatus = friendStatus;
    }

    /**
     * Same effect as setFriendStatus.
     */
    public void setRequestStatus(String requestStatus) {
        this.friendStatus = requestStatus;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public String getMsgInvitation() {
        return msgInvitation;
    }

    public void setMsgInvitation(String msgInvitation) {
        this.msgInvitation = msgInvitation;
    }

}
