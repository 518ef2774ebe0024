/*
 * Record for one broadcast feed entry: session and token ids, viewer count, thumbnail URL and
 * local path, title, ON/OFF state, token amount, sender and a date string. Both argument
 * constructors take the same parameters, and the second one adds a date. Both force commited to
 * true whenever tokens is zero, whatever was passed. The parameter names do not match the fields:
 * nameModel goes into title, and title goes into from.
 */
package com.sellelia.tipon.old.model;

public class FeedBroadcasting{

    /**
     * Intended values for state, which is a plain String and accepts any value.
     */
    public static final String STATE_ON = "ON";
    public static final String STATE_OFF = "OFF";

    private String uid;
    private String sessionID;
    private String tokenID;
    private int viewers;
    private String urlThumbnail;
    private String pathThumbnail;
    private String title;
    private String state;
    private long tokens;
    private String from;
    /**
     * Stays false with the empty constructor; the argument constructors set it true when tokens is
     * 0.
     */
    private boolean commited = false;
    private String date;

    public FeedBroadcasting(){
    }

    /**
     * Sets date to an empty string rather than leaving it null.
     */
    public FeedBroadcasting(String uid, String session, String token, int viewers, String urlThumb, String pathThumb, String nameModel,
                            String state,long tokens, String title, boolean commited) {
        this.uid = uid;
        this.sessionID = session;
        this.tokenID = token;
        this.viewers = viewers;
        this.urlThumbnail = urlThumb;
        this.pathThumbnail = pathThumb;
        // The nameModel argument becomes title, and the title argument becomes from.
        this.title = nameModel;
        this.state = state;
        this.tokens = tokens;
        this.from = title;
        this.commited = commited;
        this.date ="";
        // Zero tokens always means committed: tokens 0 with commited false gives isCommited()
        // true, while tokens 5 keeps the passed value.
        if (this.tokens==0)
            this.commited = true;
    }

    /**
     * Same as the constructor above, but keeps the given date, which may be null.
     */
    public FeedBroadcasting(String uid, String session, String token, int viewers, String urlThumb, String pathThumb, String nameModel,
                            String state,long tokens, String title, boolean commited,String date) {
        this.uid = uid;
        this.sessionID = session;
        this.tokenID = token;
        this.viewers = viewers;
        this.urlThumbnail = urlThumb;
        this.pathThumbnail = pathThumb;
        this.title = nameModel;
        this.state = state;
        this.tokens = tokens;
        this.from = title;
        this.commited = commited;
        this.date =date;
        if (this.tokens==0)
            this.commited = true;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public String getTokenID() {
        return tokenID;
    }

    public void setTokenID(String tokenID) {
        this.tokenID = tokenID;
    }

    public int getViewers() {
        return viewers;
    }

    public void setViewers(int viewers) {
        this.viewers = viewers;
    }

    public String getUrlThumbnail() {
        return urlThumbnail;
    }

    public void setUrlThumbnail(String urlThumbnail) {
        this.urlThumbnail = urlThumbnail;
    }

    public String getPathThumbnail() {
        return pathThumbnail;
    }

    public void setPathThumbnail(String pathThumbnail) {
        this.pathThumbnail = pathThumbnail;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public long getTokens() {
        return tokens;
    }

    /**
     * setTokens does not re-apply the zero-token rule; commited keeps its current value.
     */
    public void setTokens(long tokens) {
        this.tokens = tokens;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isCommited() {
        return commited;
    }

    public void setCommited(boolean commited) {
        this.commited = commited;
    }
}
