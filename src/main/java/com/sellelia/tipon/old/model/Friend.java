package com.sellelia.tipon.old.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A contact, a friend request or a search result. Rows of friends_table fill uid to publicKey;
 * search results add state, relation ("Blocked", "Invited", "Waiting", "Friends", "Not") and
 * price; requests add msgInvitation. Parcelable, as FragmentGetProfile gets it in its arguments.
 */
public class Friend implements Parcelable {

    private String uid;
    private String username;
    private String status;
    private String state;
    private String photoPath;
    /**
     * Public because some screens write it directly.
     */
    public String photoUrl;
    private long createDate;
    private String publicKey;
    private String relation;
    private int price;
    private String msgInvitation;

    public Friend() {
    }

    public Friend(String uid, String username, String status, String photoPath, String photoUrl, long createDate, String publicKey) {
        this.uid = uid;
        this.username = username;
        this.status = status;
        this.photoPath = photoPath;
        this.photoUrl = photoUrl;
        this.createDate = createDate;
        this.publicKey = publicKey;
    }

    protected Friend(Parcel in) {
        uid = in.readString();
        username = in.readString();
        status = in.readString();
        state = in.readString();
        photoPath = in.readString();
        photoUrl = in.readString();
        createDate = in.readLong();
        publicKey = in.readString();
        relation = in.readString();
        price = in.readInt();
        msgInvitation = in.readString();
    }

    public static final Creator<Friend> CREATOR = new Creator<Friend>() {
        @Override
        public Friend createFromParcel(Parcel in) {
            return new Friend(in);
        }

        @Override
        public Friend[] newArray(int size) {
            return new Friend[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Keep the order in step with Friend(Parcel).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(username);
        dest.writeString(status);
        dest.writeString(state);
        dest.writeString(photoPath);
        dest.writeString(photoUrl);
        dest.writeLong(createDate);
        dest.writeString(publicKey);
        dest.writeString(relation);
        dest.writeInt(price);
        dest.writeString(msgInvitation);
    }

    /**
     * A new conversation row with this friend: no last message, nothing unread, and the friend's
     * picture (url and local path) as the chat picture.
     */
    public Chat friendToChat() {
        return new Chat(uid, username, "", MessageStatus.EVENT_CHECK.getValue(), 0, 0, "", photoUrl,
                photoPath == null ? "" : photoPath, createDate);
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getMsgInvitation() {
        return msgInvitation;
    }

    public void setMsgInvitation(String msgInvitation) {
        this.msgInvitation = msgInvitation;
    }
}
