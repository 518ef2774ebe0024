/*
 * Holds one user's uid, username, five notification switches and a long value named dataCreate.
 * All of them are set once in the constructor and read only through getters, so changing a switch
 * means building a new instance.
 */
package com.sellelia.tipon.old.model;

/**
 * Per-user notification switches, one row of settings_table.
 */
public class Settings {

    private String uid;
    private String username;
    private boolean chat;
    private boolean wallet;
    private boolean contacts;
    private boolean notification;
    private boolean login;
    /**
     * Stored and returned as given; nothing here converts or checks it.
     */
    private long dataCreate;

    public Settings(String uid, String username, boolean chat, boolean wallet, boolean contacts, boolean notification, boolean login, long dataCreate) {
        this.uid = uid;
        this.username = username;
        this.chat = chat;
        this.wallet = wallet;
        this.contacts = contacts;
        this.notification = notification;
        this.login = login;
        this.dataCreate = dataCreate;
    }

    public String getUid() {
        return uid;
    }

    public String getUsername() {
        return username;
    }

    public boolean getChat() {
        return chat;
    }

    public boolean getWallet() {
        return wallet;
    }

    public boolean getContacts() {
        return contacts;
    }

    public boolean getNotification() {
        return notification;
    }

    public boolean getLogin() {
        return login;
    }

    public long getDataCreate() {
        return dataCreate;
    }
}
