/*
 * Value object for one token pack that Android can pass between components through a Parcel. The
 * normal constructor takes the pack name, description and option key, then sets the token amount
 * from the key through setDefaultTokens. The Parcel constructor restores all four fields exactly
 * as writeToParcel stored them, so it does not look up the amount again.
 */
package com.sellelia.tipon.old.gettokens;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds one token pack for the list.
 */
public class GetTokens implements Parcelable{

    private String pack;
    private String description;
    private String tokens;
    private String opt;

    public GetTokens(String pack, String description, String opt) {
        this.pack = pack;
        this.description = description;
        this.opt = opt;
        // Because the switch runs on opt, a null opt throws NullPointerException here, and a key
        // outside "1" to "6" leaves tokens null.
        setDefaultTokens(this.opt);
    }

    /**
     * Must read in the same order writeToParcel writes: pack, description, opt, tokens.
     */
    public GetTokens(Parcel in) {
        pack = in.readString();
        description = in.readString();
        opt = in.readString();
        tokens = in.readString();
    }

    /**
     * Android uses this factory to rebuild instances from a Parcel through GetTokens(Parcel).
     */
    public static final Creator<GetTokens> CREATOR = new Creator<GetTokens>() {
        @Override
        public GetTokens createFromParcel(Parcel in) {
            return new GetTokens(in);
        }

        @Override
        public GetTokens[] newArray(int size) {
            return new GetTokens[size];
        }
    };

    public void setDefaultTokens(String opt) {
        // Maps each option key to a fixed count, for example "3" gives "920" and "6" gives "7595".
        // Any other key keeps the current value of tokens.
        switch (opt) {
            case "1":
                this.tokens = "220";
                break;
            case "2":
                this.tokens = "570";
                break;
            case "3":
                this.tokens = "920";
                break;
            case "4":
                this.tokens = "1895";
                break;
            case "5":
                this.tokens = "3795";
                break;
            case "6":
                this.tokens = "7595";
                break;
            default:
                break;
        }
    }

    public String getOpt() {
        return opt;
    }

    /**
     * Changing opt does not recompute tokens, so call setDefaultTokens or setTokens as well if the
     * two must match.
     */
    public void setOpt(String opt) {
        this.opt = opt;
    }

    public String getPack() {
        return pack;
    }

    public String getDescription() {
        return description;
    }

    public String getTokens() {
        return tokens;
    }

    public void setTokens(String tokens) {
        this.tokens = tokens;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pack);
        dest.writeString(description);
        dest.writeString(opt);
        dest.writeString(tokens);
    }
}
