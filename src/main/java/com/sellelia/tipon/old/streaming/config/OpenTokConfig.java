package com.sellelia.tipon.old.streaming.config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What BroadcastingActivity2 needs to join a live session: the stream uid, the broadcaster (from),
 * the title, the OpenTok session id and token, and the type (0 own broadcast, 1 watching,
 * 2 solo broadcast to one friend). Sent as the intent extra "_config_".
 * The OpenTok API key is a setting: the system property "tipon.opentok.apikey".
 */
public class OpenTokConfig implements Parcelable {

    private static final String API_KEY = System.getProperty("tipon.opentok.apikey", "OPENTOK_API_KEY");

    private String uid;
    private String from;
    private String title;
    private String sessionId;
    private String tokenId;
    private int type;

    public OpenTokConfig(String uid, String from, String title, String sessionId, String tokenId, int type) {
        this.uid = uid;
        this.from = from;
        this.title = title;
        this.sessionId = sessionId;
        this.tokenId = tokenId;
        this.type = type;
    }

    protected OpenTokConfig(Parcel in) {
        uid = in.readString();
        from = in.readString();
        title = in.readString();
        sessionId = in.readString();
        tokenId = in.readString();
        type = in.readInt();
    }

    public static final Creator<OpenTokConfig> CREATOR = new Creator<OpenTokConfig>() {
        @Override
        public OpenTokConfig createFromParcel(Parcel in) {
            return new OpenTokConfig(in);
        }

        @Override
        public OpenTokConfig[] newArray(int size) {
            return new OpenTokConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(from);
        dest.writeString(title);
        dest.writeString(sessionId);
        dest.writeString(tokenId);
        dest.writeInt(type);
    }

    public String getAPIKEY() {
        return API_KEY;
    }

    public String getUid() {
        return uid;
    }

    public String getFrom() {
        return from;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getTokenId() {
        return tokenId;
    }

    public int getType() {
        return type;
    }
}
