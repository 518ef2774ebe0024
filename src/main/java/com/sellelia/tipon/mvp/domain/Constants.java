/*
 * Holds the strings the app shares: two validation patterns, a few top-level keys and page
 * addresses, and static nested groups of key names and fixed values for login, splash,
 * registration, mail sending, top users and profile preview. Members are read as
 * Constants.LoginConstants.KEY_EMAIL, with no instance needed. Names starting KEY_ hold key names,
 * and names starting VALUE_ hold fixed values, such as "login" for KEY_SERVICE.
 */
package com.sellelia.tipon.mvp.domain;

public class Constants {

    /**
     * The whole input must be six or more characters from ASCII letters, digits and @#$%^&+=*.-_,
     * and the lookaheads require at least one digit and one letter; abc123 matches, while abcdef
     * fails for lacking a digit.
     */
    public static final String PASSWORD_REGEX = "^(?=.*[0-9])(?=.*[a-zA-Z])([a-zA-Z0-9@#$%^&+=*.\\-_]){6,}$";
    public static final String EMAIL_REGEX = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
            + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * DATA and DATAERROR hold the same text as LoginConstants.KEY_DATA and KEY_DATA_ERROR, so
     * either name reads the same key.
     */
    public static String DATA = "data";
    public static String DATAERROR = "dataError";
    public static String URL_TERMS = "https://service.example/terms";
    public static String URL_PRIVACY = "https://service.example/privacy";

    /**
     * Key names and fixed values used around sign-in and personal details.
     */
    public static class LoginConstants {

        public static final String KEY_CONFIRM = "confirm";
        public static final String KEY_BIRTH_DATE = "birthDate";
        public static final String KEY_DATA = "data";
        public static final String KEY_DATA_ERROR = "dataError";
        public static final String KEY_ERROR = "error";
        public static final String KEY_EMAIL = "email";
        public static final String KEY_NAME = "name";
        public static final String KEY_USERNAME = "username";
        public static final String KEY_UID = "uid";
        public static final String KEY_PASSWORD = "password";
        public static final String KEY_ADDR_LINE_1 = "addrLine1";
        public static final String KEY_ZIP_CODE = "zipCode";
        public static final String KEY_PHONE_NUMBER = "phoneNumber";
        public static final String KEY_PUB_KEY = "pub_key";
        public static final String KEY_GOOGLE_KEY = "google_key";
        public static final String KEY_TYPE = "type";
        /**
         * Same text as RegisterConstants.REFERRER, but in a separate field, so reassigning one
         * leaves the other unchanged.
         */
        public static String REFERRER = "rff";
        public static final String KEY_ACCESS_TOKEN = "access_token";
        public static final String KEY_SERVICE = "service";
        public static final String KEY_DEVICE_ID = "device_id";

        public static final String VALUE_SERVICE_LOGIN = "login";
        public static final String VALUE_SERVICE_PERSONAL_INFO = "Personal Information";
        public static final String VALUE_ERROR_TYPE_FACEBOOK_EMAIL = "facebookEmail";
        public static final String VALUE_SERVICE_SELF_USER = "selfUser";
        public static final String VALUE_SERVICE_NO_SERVER = "noServer";
    }

    /**
     * Names used by the splash screen: a video file name plus the keys text and min.
     */
    public static class SplashConstants {

        public static final String VIDEO_NAME = "welcome_tipon.mp4";
        public static final String LOGIN_STRING = "login";
        public static final String KEY_TEXT = "text";
        public static final String KEY_MIN = "min";
    }

    /**
     * No field here is final, so none is a compile-time constant and none can serve as a switch
     * case label.
     */
    public static class RegisterConstants {
        public static String REFERRER = "rff";
        public static String KEY_NAME = "name";
        public static String KEY_EMAIL = "email";
        public static String KEY_USERNAME = "username";
        public static String KEY_PASSWORD = "password";
        public static String KEY_CONFIRM_PASSWORD = "confirm_password";
        public static String KEY_SERVICE = "service";
        public static String KEY_EXIST = "exist";
        public static String KEY_REGISTERED = "registered";
        public static String VALUE_SERVICE_REGISTER = "register";
    }

    /**
     * Keys for the send-mail service; KEY_EXIST and KEY_REGISTERED repeat RegisterConstants texts
     * as separate fields.
     */
    public static class ForgotConstants {
        public static final String VALUE_SERVICE_SENT_MAIL = "send-mail";
        public static final String KEY_SERVICE = "service";
        public static final String KEY_EMAIL = "email";
        public static final String KEY_DATA = "data";
        public static final String KEY_EXIST = "exist";
        public static final String KEY_REGISTERED = "registered";
        public static final String KEY_EMAIL_FOUND = "emailFound";
        public static final String KEY_EMAIL_SENT = "emailSended";
        public static final String KEY_MESSAGE = "message";
        public static final String VALUE_MESSAGE_SUCCESS = "success";
        public static final String KEY_CONFIRMED = "confirmed";
    }

    /**
     * Keys for the list requested with getTopList; KEY_PRICE holds price_friendship, not price.
     */
    public static class SuggestedConstants {
        public static final String KEY_SERVICE = "service";
        public static String KEY_TOP_USERS = "top_users";
        public static String KEY_UID = "uid";
        public static String KEY_USERNAME = "username";
        public static String KEY_STATE = "state";
        public static String KEY_URL_PICTURE = "url_picture";
        public static String KEY_URL_THUMBNAIL = "url_thumbnail";
        public static String KEY_DESTINATION = "destination";
        public static String KEY_PRICE = "price_friendship";
        public static String VALUE_SERVICE_GET_TOP_LIST = "getTopList";
    }

    /**
     * Keys and statuses for profile preview; the VALUE_STATUS_ entries give the texts for invite,
     * cancel, block, unblock, deny and unfriend.
     */
    public static class PreviewProfileConstants {
        public static final String KEY_STATUS = "status";
        public static final String VALUE_STATUS_INVITE = "invite";
        public static final String KEY_REQUEST_MESSAGE = "request_message";
        public static final String KEY_IMAGES = "data_images";
        public static final String KEY_ACCESS = "access";
        public static final String KEY_UID_TRANSACTION = "uid_transactions";
        public static final String KEY_USER_TO = "user_to";
        public static final String KEY_STATUS_REQUEST = "status_request";
        public static final String KEY_LIMIT = "limit";
        public static final String KEY_SUCCESS = "success";
        public static final String KEY_FRIEND = "friend";
        public static final String KEY_UID = "uid";
        public static final String KEY_POSITION = "position";
        public static final String VALUE_STATUS_BLOCK = "block";


        public static String VALUE_DESTINATION_PERSONAL = "personalInfo";
        public static String VALUE_DESTINATION_TOKENS = "tokens";
        public static final String VALUE_STATUS_CANCEL_REQUEST = "cancel";
        public static final String VALUE_ACCESS = "public";
        public static final String KEY_FRIEND_ID = "friendId";
        public static final String VALUE_STATUS_UNBLOCK = "unblock";
        public static final String KEY_FRIEND_USER_UID = "friend_user_uid";
        public static final String KEY_AMOUNT = "amount";
        public static final String KEY_TYPE = "type";
        public static final String VALUE_VALUE_TYPE = "image";
        public static final String VALUE_STATUS_DENY = "deny";
        public static final String VALUE_STATUS_DELETE = "unfriend";
        /**
         * Shares the text "type" with KEY_TYPE, so both read one key.
         */
        public static final String KEY_ERROR_TYPE = "type";
        public static final String KEY_ERROR_TYPE_ADULT = "Adult";
        public static final String KEY_ERROR_TYPE_WALLET = "wallet";
    }
}
