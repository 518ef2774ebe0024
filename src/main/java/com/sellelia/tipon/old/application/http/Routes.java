/*
 * Holds the URL strings the HTTP client calls, fixed once when the class loads from the system
 * properties read in its first fields. Each route is a base joined to a path when the class is set
 * up, so changing a property after loading has no effect on any final route.
 */
package com.sellelia.tipon.old.application.http;

/**
 * Endpoint URLs for the HTTP API; every entry except SOCKET_ROUTE and GEONAMES is built from
 * SERVER_HTTP.
 */
public class Routes {

    /**
     * The backend's base. Runs and tests point it at this machine with the system property
     * "tipon.server" (e.g. http://127.0.0.1:8480); the GeoNames base follows it.
     */
    private static final String SERVER = System.getProperty("tipon.server");
    /**
     * Not final, so unlike the rest it can be reassigned at runtime. Set with "tipon.socket".
     */
    public static String SOCKET_ROUTE = System.getProperty("tipon.socket", "https://ws.streamapp.example");
    public static final String SERVER_HTTP = (SERVER != null ? SERVER : "https://api.streamapp.example") + "/api";
    public static final String GEONAMES = SERVER != null ? SERVER : "http://api.geonames.org";

    //Endpoints:
    public static final String USER_PROFILE = SERVER_HTTP + "/users/profile/";
    public static final String RESET_PASSWORD = SERVER_HTTP + "/users/forgotpass";
    public static final String LOGIN = SERVER_HTTP + "/login";
    public static final String LOGINFACEBOOK = SERVER_HTTP + "/login/facebook";
    public static final String LOGOUT = SERVER_HTTP + "/logout";
    public static final String SEARCH_REQUEST = SERVER_HTTP +"/users/search";
    public static final String EMAIL_EXITS = SERVER_HTTP +"/users/email/";
    public static final String USER_NAME = SERVER_HTTP +"/users/username/";
    public static final String RESEND_CONFIRMATION_EMAIL = SERVER_HTTP +"/send-mail/";
    public static final String USER_REGISTER = SERVER_HTTP +"/register";
    public static final String PROFILE = SERVER_HTTP +"/users/self/";
    /**
     * FINISH_ONE_STREAM, VIEWERS_ONE and ADD_USER_BROADCAST all hold the same string,
     * .../api/streams/, so changing one of them leaves the other two as they were.
     */
    public static final String FINISH_ONE_STREAM = SERVER_HTTP +"/streams/";
    public static final String DENOUNCE_CONTENT = SERVER_HTTP +"/denounce/";

    public static final String VIEWERS_ONE = SERVER_HTTP +"/streams/";
    public static final String ADD_USER_BROADCAST = SERVER_HTTP +"/streams/";
    public static final String SAVE_FILE = SERVER_HTTP +"/conversations";
    public static final String TRANSACTIONS_START = SERVER_HTTP +"/transactions";
    public static final String TRANSACTIONS_START_BROADCAST = SERVER_HTTP + "/streams/transactions";

    public static final String PUBLIC_KEY = SERVER_HTTP + "/public_key/";
    public final static String PROFILE_PHOTO=SERVER_HTTP + "/users/profile/photo";

    /**
     * Each POST_ route here has exactly the URL of the GET_ route of the same name below, so
     * editing one set without the other makes them stop matching.
     */
    public static final String POST_SHOPPING_CARD = SERVER_HTTP + "/users/profile/shopping_card";
    public static final String POST_PAYMENT_CARD = SERVER_HTTP + "/users/profile/payment_card";
    public static final String POST_PERSONAL_INFO = SERVER_HTTP + "/users/profile/personal_info";

    public static final String GET_PERSONAL_INFO = SERVER_HTTP + "/users/profile/personal_info";
    public static final String GET_SHOPPING_CARD = SERVER_HTTP + "/users/profile/shopping_card";
    public static final String GET_PAYMENT_CARD = SERVER_HTTP + "/users/profile/payment_card";

    public static final String GET_REDEEM_TOKENS = SERVER_HTTP + "/tokens/redeems";
    public static final String POST_REDEEM_TOKENS = SERVER_HTTP + "/tokens/redeem";
    public static final String POST_GET_PAYEXPERT = SERVER_HTTP + "/tokens/expert";

    /**
     * This is the bare API root with a trailing slash, so the whole content path comes from
     * whatever is appended to it.
     */
    public static final String GET_CONTENT = SERVER_HTTP + "/";

    public static final String BROADCASTING = SERVER_HTTP + "/streams";
    /**
     * {uid_stream} stays as literal text in this string and nothing here puts a stream id in its
     * place, so that replacement happens wherever the route is used.
     */
    public static final String BROADCASTING_BAN_STREAM = SERVER_HTTP + "/streams/{uid_stream}/members/banned";
    public static final String BROADCASTING_ERASE_STREAM = SERVER_HTTP + "/streams/{uid_stream}/members/erased";

    public static final String CONTACTS_LIST = SERVER_HTTP + "/contacts/all";
    public static final String CONTACTS_ACTION = SERVER_HTTP + "/contacts/";
    public static final String MANAGE_FRIEND_LIST = SERVER_HTTP + "/contacts/requests/";
    public static final String TRANSACTION_CONTACTS = SERVER_HTTP + "/contacts/transactions/";

    public static final String VIDEOS = SERVER_HTTP + "/videos";
    public static final String PHOTOS = SERVER_HTTP + "/photos";

    public static final String GALLERY20 = SERVER_HTTP + "/users/";

    public static final String ALL_STREAMS = SERVER_HTTP +"/streams/all";
    public static final String MASSIVE = SERVER_HTTP + "/conversations/massive/messages/";

    public static final String GENERAL_PHOTO_GALLERY = SERVER_HTTP + "/gallery/general/user/";
    public static final String GENERAL_VIDEO_GALLERY = SERVER_HTTP + "/gallery/videos/user/";

    public static final String TRANSACTION_COMPLETE_TIP_MEDIA = SERVER_HTTP + "/tips/";
    public static final String TRANSACTION_START_TIP_MEDIA = SERVER_HTTP + "/tips";

    public static final String WALLET_AMOUNT = SERVER_HTTP + "/wallet/";
    public static final String WALLET_HISTORY = SERVER_HTTP + "/wallet/history";

    public static final String REGISTER_REGID = SERVER_HTTP + "/users/register/device";

}
