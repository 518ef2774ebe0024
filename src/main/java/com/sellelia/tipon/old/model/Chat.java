/*
 * One conversation row: counterpart id and name, last message text and its status code, unread
 * count, token count, a timestamp and media name, URL and path, plus typing and recording flags.
 * It implements Parcelable, so it can travel in Intents or Bundles. The Parcel constructor reads
 * fields in exactly the order writeToParcel writes them. The typing and recording flags are not
 * written, so an unparcelled Chat has both set to false.
 */
package com.sellelia.tipon.old.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Chat implements Parcelable {
    /**
     * Codes for lastMessageStatus; 19 and 20 are not defined here.
     */
    public static final int EVENT_CHECK = 0;
    public static final int EVENT_DOUBLE_CHECK = 1;
    public static final int EVENT_DOUBLE_CHECK_COLOR = 2;
    public static final int EVENT_CHECK_RECEIVED = 3;
    public static final int EVENT_CHECK_RECEIVED_COLOR = 4;
    public static final int EVENT_CHECK_AUDIO = 5;
    public static final int EVENT_CHECK_AUDIO_COLOR = 6;
    public static final int EVENT_CHECK_AUDIO_DESTROY = 7;
    public static final int EVENT_CHECK_AUDIO_DESTROY_COLOR = 8;
    public static final int EVENT_CHECK_IMAGE = 9;
    public static final int EVENT_CHECK_IMAGE_COLOR = 10;
    public static final int EVENT_CHECK_VIDEO = 11;
    public static final int EVENT_CHECK_VIDEO_COLOR = 12;
    public static final int EVENT_CHECK_VIDEO_DESTROY = 13;
    public static final int EVENT_CHECK_VIDEO_DESTROY_COLOR = 14;
    public static final int EVENT_CHECK_SNAP = 15;
    public static final int EVENT_CHECK_SNAP_COLOR = 16;
    public static final int EVENT_NOT_SENT = 17;
    public static final int EVENT_ARRIVE = 18;
    public static final int EVENT_CHECK_TOKEN = 21;
    /**
     * Neither flag is parcelled; both are false after a Parcel round trip.
     */
    private boolean isTyping = false;
    private boolean isRecording = false;
    private String uid;
    private String nameChat;
    private String lastMessage;
    /**
     * Meant to hold one of the EVENT_ codes, though any int is stored.
     */
    private int lastMessageStatus;
    private int unReadMessages;
    private long tokensCount;
    private long date;
    private String mediaName;
    private String mediaUrl;
    private String mediaPath;

    /**
     * Leaves all strings null and all numbers zero.
     */
    public Chat( ){

    }

    /**
     * statusOrder is stored as lastMessageStatus, and nameMedia as mediaName.
     */
    public Chat(String uid, String nameChat, String message, int statusOrder, int unReadMessages, long tokensCount, String nameMedia, String mediaUrl, String mediaPath,long date){
        this.uid = uid;
        this.nameChat = nameChat;
        this.lastMessage = message;
        this.lastMessageStatus = statusOrder;
        this.unReadMessages = unReadMessages;
        this.tokensCount = tokensCount;
        this.date = date;
        this.mediaName = nameMedia;
        this.mediaUrl = mediaUrl;
        this.mediaPath = mediaPath;


    }

    /**
     * Reads three strings, two ints, two longs, then three strings. Changing this order without
     * changing writeToParcel shifts every later field.
     */
    public Chat(Parcel in){
        this.uid =in.readString();
        this.nameChat =in.readString();
        this.lastMessage =in.readString();
        this.lastMessageStatus = in.readInt();
        this.unReadMessages =in.readInt();
        this.tokensCount =in.readLong();
        this.date = in.readLong();
        this.mediaName =in.readString();
        this.mediaUrl =in.readString();
        this.mediaPath =in.readString();
    }

    /**
     * Parcelable requires this; the platform uses it to rebuild single Chats and arrays.
     */
    public static final Creator<Chat> CREATOR = new Creator<Chat>() {
        @Override
        public Chat createFromParcel(Parcel parcel) {
            return new Chat(parcel);
        }

        @Override
        public Chat[] newArray(int i) {
            return new Chat[i];
        }
    };

    /**
     * 0: the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must keep the same order the Parcel constructor reads.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(uid);
        parcel.writeString(nameChat);
        parcel.writeString(lastMessage);
        parcel.writeInt(lastMessageStatus);
        parcel.writeInt(unReadMessages);
        parcel.writeLong(tokensCount);
        parcel.writeLong(date);
        parcel.writeString(mediaName);
        parcel.writeString(mediaUrl);
        parcel.writeString(mediaPath);
    }

    /**
     * uid has no setter; it is fixed at construction or unparcelling.
     */
    public String getUid() {
        return uid;
    }

    public String getNameChat() {
        return nameChat;
    }

    public void setNameChat(String nameChat) {
        this.nameChat = nameChat;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public int getLastMessageStatus() {
        return lastMessageStatus;
    }

    public void setLastMessageStatus(int lastMessageStatus) {
        this.lastMessageStatus = lastMessageStatus;
    }

    public int getUnReadMessages() {
        return unReadMessages;
    }

    public void setUnReadMessages(int unReadMessages) {
        this.unReadMessages = unReadMessages;
    }

    public long getTokensCount() {
        return tokensCount;
    }

    public void setTokensCount(long tokensCount) {
        this.tokensCount = tokensCount;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getMediaName() {
        return mediaName;
    }

    public void setMediaName(String nameMedia) {
        this.mediaName = nameMedia;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public boolean isTyping() {
        return isTyping;
    }

    public void setIsTyping(boolean isTyping) {
        this.isTyping = isTyping;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public void setIsRecording(boolean recording) {
        isRecording = recording;
    }

}
