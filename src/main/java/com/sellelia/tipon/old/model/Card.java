/*
 * Mutable record for one card. It holds holder name, number, expiration, security code, an id, a
 * type and three more name and id fields, exposed through getters and setters with no validation.
 */
package com.sellelia.tipon.old.model;

public class Card {

    /**
     * Intended values for type; the constructor and setType accept any int.
     */
    public static int TYPE_PAYMENT = 1;
    public static int TYPE_REDEEM = 2;

    private String holderName;
    private String number;
    private String expiration;
    private String ccv;
    private String uid;
    private int type;
    private String payoneerName;
    private String payoneerLastname;
    private String payoneerId;

    /**
     * Stores every argument as given; any string may be null.
     */
    public Card(String uid, String holderName, String number, String expiration, String ccv, int type, String payoneerName, String payoneerLastname, String payoneerId) {
        this.uid = uid;
        this.holderName = holderName;
        this.number = number;
        this.expiration = expiration;
        this.ccv = ccv;
        this.type = type;
        this.payoneerName = payoneerName;
        this.payoneerLastname = payoneerLastname;
        this.payoneerId = payoneerId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getHolderName() {
        return holderName;
    }

    public void setHolderName(String holderName) {
        this.holderName = holderName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Returns the same field as getExpiration.
     */
    public String getExpirationDate() {
        return expiration;
    }

    public String getCcv() {
        return ccv;
    }

    public void setCcv(String ccv) {
        this.ccv = ccv;
    }

    public String getExpiration() {
        return expiration;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    public String getPayoneerName() {
        return payoneerName;
    }

    public void setPayoneerName(String payoneerName) {
        this.payoneerName = payoneerName;
    }

    public String getPayoneerLastname() {
        return payoneerLastname;
    }

    public String getPayoneerId() {
        return payoneerId;
    }

    public void setPayoneerId(String payoneerId) {
        this.payoneerId = payoneerId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Writes payoneerLastname, which getPayoneerLastname reads back.
     */
    public void setPayoneerLastame(String payoneerLastame) {
        this.payoneerLastname = payoneerLastame;
    }

}
