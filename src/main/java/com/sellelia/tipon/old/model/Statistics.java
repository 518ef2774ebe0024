/*
 * Holds one activity entry (uid, type, token amount, date, username, direction) and sorts entries
 * through compareTo. Sorting depends on two static fields shared by all instances: orderAttribute
 * chooses which attribute to compare, and typeIncrement sets the sign and so the direction. Both
 * must be set before sorting. With the starting values (orderAttribute -1, typeIncrement 0) every
 * comparison returns 0, so every pair counts as equal.
 */
package com.sellelia.tipon.old.model;

public class Statistics implements Comparable<Statistics> {

    public final static int LOAD_MORE_ITEM = 99;

    public final static int TYPE_MESSAGE = 0;
    public final static int TYPE_PHOTO = 1;
    public final static int TYPE_SNAP = 2;
    public final static int TYPE_VIDEO = 3;
    public final static int TYPE_VIDEO_SNAP = 4;

    public final static int ATTRIBUTE_TYPE = 0;
    public final static int ATTRIBUTE_DATE = 1;
    public final static int ATTRIBUTE_USERNAME = 2;
    public final static int ATTRIBUTE_AMOUNT = 3;

    public final static int ASCENDING = 1;
    public final static int DESCENDING = -1;

    private String uid;
    private int type;
    private long token;
    private long date;
    private String username;
    private boolean out;

    /**
     * This is a static shared setting, so changing it affects every later comparison anywhere. Its
     * starting value of -1 matches no ATTRIBUTE_ constant, which sends compareTo to its final
     * return 0.
     */
    private static int orderAttribute = DESCENDING;
    /**
     * Scales every non-zero result: 1 sorts ascending, -1 descending, and 0 makes all entries
     * equal. For example, with ATTRIBUTE_DATE and -1, dates 5 versus 9 give DESCENDING * -1 = 1,
     * so the later date sorts first.
     */
    private static int typeIncrement = 0;


    public Statistics(String uid, int type, long token, long date, String username, boolean out) {
        this.uid = uid;
        this.type = type;
        this.token = token;
        this.date = date;
        this.username = username;
        this.out = out;
    }

    public static int getOrderAttribute() {
        return orderAttribute;
    }

    public static void setOrderAttribute(int orderAttribute) {
        Statistics.orderAttribute = orderAttribute;
    }

    public static int getTypeIncrement() {
        return typeIncrement;
    }

    public static void setTypeIncrement(int typeIncrement) {
        Statistics.typeIncrement = typeIncrement;
    }


    // GETTER
    public String getUid() {
        return uid;
    }

    public int getType() {
        return type;
    }

    public long getToken() {
        return token;
    }

    public long getDate() {
        return date;
    }

    public String getUsername() {
        return username;
    }

    public boolean isOut() {
        return out;
    }


    @Override
    public int compareTo(Statistics another) {

        // Expects one of the ATTRIBUTE_ constants; each branch returns ±typeIncrement or 0.
        switch (orderAttribute) {

            case ATTRIBUTE_DATE:

                if (getDate() < another.getDate())
                    return DESCENDING * typeIncrement;
                else if (getDate() > another.getDate())
                    return ASCENDING * typeIncrement;
                else
                    return 0;

            case ATTRIBUTE_USERNAME:

                // Compares the usernames lexicographically with String.compareTo; a null username
                // on this side throws NullPointerException.
                int comparingUsernameResult = getUsername().compareTo(another.getUsername());
                if (comparingUsernameResult < 0)
                    return DESCENDING * typeIncrement;
                else if (comparingUsernameResult > 0)
                    return ASCENDING * typeIncrement;
                else
                    return 0;

            case ATTRIBUTE_TYPE:

                if (getType() < another.getType())
                    return DESCENDING * typeIncrement;
                else if (getType() > another.getType())
                    return ASCENDING * typeIncrement;
                else
                    return 0;

            case ATTRIBUTE_AMOUNT:

                if (getToken() < another.getToken())
                    return DESCENDING * typeIncrement;
                else if (getToken() > another.getToken())
                    return ASCENDING * typeIncrement;
                else
                    return 0;

        }

        // Reached only when orderAttribute matches no attribute, so such entries count as equal.
        return 0;
    }
}
