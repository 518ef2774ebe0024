/*
 * Holds the token figures for one uid: earned, spent, amount, usd and bought, all as long. Every
 * setter stores its value unchanged, and nothing here derives amount from the other figures.
 */
package com.sellelia.tipon.old.model;

public class Wallet {

    private String uid;
    private long earned;
    private long spent;
    private long amount;
    private long usd;
    private long bought;

    /**
     * Sets the uid to "" and every figure to 0.
     */
    public Wallet() {
        this.uid = "";
        this.earned = 0;
        this.spent = 0;
        this.amount = 0;
        this.usd = 0;
        this.bought = 0;
    }

    /**
     * Keeps the given uid as is, including null, and sets every figure to 0.
     */
    public Wallet(String uid) {
        this.uid = uid;
        this.earned = 0;
        this.spent = 0;
        this.amount = 0;
        this.usd = 0;
        this.bought = 0;
    }

    /**
     * Stores all six values as given with no checks, so negative figures are accepted.
     */
    public Wallet(String uid, long earned, long spent, long amount, long usd, long bought) {
        this.uid = uid;
        this.earned = earned;
        this.spent = spent;
        this.amount = amount;
        this.usd = usd;
        this.bought = bought;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public long getEarned() {
        return earned;
    }

    public void setEarned(long earned) {
        this.earned = earned;
    }

    public long getSpent() {
        return spent;
    }

    public void setSpent(long spent) {
        this.spent = spent;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public long getUsd() {
        return usd;
    }

    public void setUsd(long usd) {
        this.usd = usd;
    }

    public long getBought() {
        return bought;
    }

    public void setBought(long bought) {
        this.bought = bought;
    }
}
