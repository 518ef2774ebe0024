package com.sellelia.tipon.old.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sellelia.tipon.old.application.http.Routes;
import com.sellelia.tipon.mvp.domain.http.projectile.Projectile;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Method;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Priority;
import com.sellelia.tipon.mvp.domain.http.projectile.observer.ResponseListener;
import com.sellelia.tipon.old.application.GlobalApplication;
import com.sellelia.tipon.old.model.Card;
import com.sellelia.tipon.old.model.Chat;
import com.sellelia.tipon.old.model.FeedBroadcasting;
import com.sellelia.tipon.old.model.Friend;
import com.sellelia.tipon.old.model.FriendManagement;
import com.sellelia.tipon.old.model.Message;
import com.sellelia.tipon.old.model.MessageStatus;
import com.sellelia.tipon.old.model.NewStructure;
import com.sellelia.tipon.old.model.PersonalInfo;
import com.sellelia.tipon.old.model.Profile;
import com.sellelia.tipon.old.model.ProfileMedia;
import com.sellelia.tipon.old.model.Settings;
import com.sellelia.tipon.old.model.Statistics;
import com.sellelia.tipon.old.model.Wallet;
import com.sellelia.tipon.old.utils.AppConstant;
import com.sellelia.tipon.old.utils.Utils;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single helper for the whole app. SQLiteOpenHelper keeps the database it opened, so the repeated
 * getReadableDatabase and getWritableDatabase calls in each method reuse one connection instead of
 * opening a new one each time.
 */
public class SQLite extends SQLiteOpenHelper {

    /**
     * Cursor held in a field rather than a local by the LIKE searches and the friend-request
     * readers; each of those methods assigns it and closes it in its finally block, so its value
     * between calls means nothing.
     */
    private Cursor dbCursor;
    /**
     * Projection for message queries. Its order is the same as the CREATE statement, so positions
     * read from it match positions read from SELECT *: 1 is the message uid, 5 the chat uid, 14
     * the media path, 19 the download status, 20 destroy and 24 the creation date.
     */
    private final String[] COLUMNS_MESSAGES = {
            _ID,
            MESSAGE_UID,
            MESSAGE_OLD_UID,
            MESSAGE_RECEIVER,
            MESSAGE_SENDER,
            MESSAGE_CHAT_UID,
            MESSAGE_MESSAGE,
            TYPE,
            STATUS,
            TOKENS,
            TRANSACTION_COMMITTED,
            MEDIA_UID,
            MEDIA_NAME,
            MEDIA_URL,
            MEDIA_PATH,
            MEDIA_THUMBNAIL,
            MEDIA_CAPTION,
            MEDIA_DURATION,
            MEDIA_SIZE,
            MEDIA_DOWNLOAD_STATUS,
            DESTROY,
            NEED_PUSH,
            RECEIVE_TIMESTAMP,
            READ_TIMESTAMP,
            CREATE_DATE
    };
    /**
     * Chat projection in CREATE order; the Chat constructor calls read positions 1 to 10, with 4
     * and 5 parsed as int, 6 and 10 as long.
     */
    private final String[] COLUMNS_CHAT = {
            _ID,
            CHAT_UID,
            CHAT_NAME_CHAT,
            CHAT_LAST_MESSAGE,
            CHAT_LAST_MSG_STATUS,
            CHAT_UN_READ_MESSAGES,
            CHAT_TOKENS_COUNT,
            CHAT_MEDIA_NAME,
            CHAT_MEDIA_URL,
            CHAT_MEDIA_PATH,
            CREATE_DATE
    };
    private final String[] COLUMNS_WALLET = {
            _ID,
            WALLET_UID,
            WALLET_EARNED,
            WALLET_SPENT,
            WALLET_AMOUNT,
            WALLET_USD,
            WALLET_BOUGHT
    };
    private final String[] COLUMNS_SETTINGS = {
            _ID,
            SETTINGS_UID,
            SETTINGS_USERNAME,
            SETTINGS_CHAT,
            SETTINGS_WALLET,
            SETTINGS_CONTACTS,
            SETTINGS_NOTIFICATION,
            SETTINGS_LOGIN,
            CREATE_DATE
    };
    /**
     * Friend projection used by getFriend; position 6 is the creation date parsed as long and 7
     * the public key, matching the constructor's argument order.
     */
    private final String[] COLUMNS_FRIENDS = {
            _ID,
            FRIEND_UID,
            FRIENDS_USERNAME,
            FRIENDS_FRIEND_STATUS,
            FRIENDS_IMAGE_PATH,
            FRIENDS_IMAGE_URL,
            CREATE_DATE,
            FRIENDS_PUBLIC_KEY
    };
    /**
     * Personal info projection used by getPersonalInfo; positions 7 to 10 are the four ids parsed
     * as long and 17 is the over-age flag parsed as boolean.
     */
    private final String[] COLUMNS_PERSONAL_INFO = {
            _ID,
            PERSONAL_INFO_UID,
            PERSONAL_INFO_CONTINENT_NAME,
            PERSONAL_INFO_COUNTRY_NAME,
            PERSONAL_INFO_COUNTRY_CODE,
            PERSONAL_INFO_STATE_NAME,
            PERSONAL_INFO_CITY_NAME,
            PERSONAL_INFO_CONTINENT_ID,
            PERSONAL_INFO_COUNTRY_ID,
            PERSONAL_INFO_STATE_ID,
            PERSONAL_INFO_CITY_ID,
            PERSONAL_INFO_FULL_NAME,
            PERSONAL_INFO_ADDRESS,
            PERSONAL_INFO_POSTAL_CODE,
            PERSONAL_INFO_PHONE,
            PERSONAL_INFO_EMAIL,
            PERSONAL_INFO_BIRTH_NAME,
            PERSONAL_INFO_IAM_OVER
    };
    /**
     * Card projection; position 6 is the card type, which the readers parse as int and
     * getCardByType matches against.
     */
    private final String[] COLUMNS_CARD = {
            _ID,
            CARD_UID,
            CARD_HOLDER_NAME,
            CARD_NUMBER,
            CARD_EXPIRATION,
            CARD_CCV,
            CARD_TYPE,
            CARD_PAYONEER_NAME,
            CARD_PAYONEER_LASTNAME,
            CARD_PAYONEER_ID
    };
    private final String[] COLUMNS_STATISTICS = {
            _ID,
            STATISTICS_UID,
            STATISTICS_TYPE,
            STATISTICS_TOKEN,
            STATISTICS_DATE,
            STATISTICS_USERNAME,
            STATISTICS_OUT
    };

    /**
     * Profile media projection used by getProfileMediaByType; CREATE_DATE at position 11 is
     * fetched but the ProfileMedia constructor calls read only positions 0 to 10.
     */
    private final String[] COLUMNS_PROFILE_MEDIA = {
            _ID,
            PROFILE_MEDIA_UID,
            PROFILE_MEDIA_OWNER_UID,
            PROFILE_MEDIA_THUMBNAIL,
            PROFILE_MEDIA_URL,
            PROFILE_MEDIA_TYPE,
            PROFILE_MEDIA_TOKENS,
            PROFILE_MEDIA_TIPS_COUNT,
            PROFILE_MEDIA_TIPS_AMOUNT,
            PROFILE_MEDIA_BOUGHT,
            PROFILE_MEDIA_DESCRIPTION,
            CREATE_DATE
    };

    /**
     * Broadcast projection used by getBroadcasting; position 7 is the title, 8 the state, 9 the
     * token count parsed as long and 11 the committed flag parsed as boolean.
     */
    private final String[] COLUMNS_BROADCASTING = {
            _ID,
            BROADCASTING_UID,
            BROADCASTING_SESSION_ID,
            BROADCASTING_TOKEN_ID,
            BROADCASTING_VIEWERS,
            BROADCASTING_IMAGE_URL,
            BROADCASTING_IMAGE_PATH,
            BROADCASTING_TITLE,
            BROADCASTING_STATE,
            BROADCASTING_TOKENS,
            BROADCASTING_FROM,
            BROADCASTING_COMMITED,
            BROADCASTING_DATE
    };


    /**************************************/
    /**************** names ***************/
    /**************************************/
    private static final int DATABASE_VERSION = 12;
    /**
     * File name of the database. Together with DATABASE_VERSION it is passed to the helper
     * constructor; raising the version makes onUpgrade drop and rebuild every table, and changing
     * the name opens a fresh, empty file instead.
     */
    private static final String DATABASE_NAME = "tipOnBD.db";

    /**
     * Table names are built into the CREATE, DROP and DELETE strings below; renaming one without
     * raising the version leaves the old table on disk and the new name missing on installed
     * copies.
     */
    private static final String TABLE_NAME_MESSAGES = "message_table";
    private static final String TABLE_NAME_CHAT = "chat_list";
    private static final String TABLE_NAME_PROFILE = "profile_table";
    private static final String TABLE_NAME_WALLET = "wallet_table";
    private static final String TABLE_NAME_FRIENDS = "friends_table";
    private static final String TABLE_NAME_SETTINGS = "settings_table";
    private static final String TABLE_NAME_MANAGE = "manage_table";
    private static final String TABLE_NAME_PERSONAL_INFO = "personal_info_table";
    private static final String TABLE_NAME_CARD = "card_table";
    private static final String TABLE_NAME_STATISTICS = "statistics_table";
    private static final String TABLE_NAME_PROFILE_MEDIA = "profile_media_table";
    private static final String TABLE_NAME_BROADCASTING = "broadcasting_table";
    /**************************************/
    /**************************************/
    /**************************************/

    /**************************************/
    /********* columns for tables *********/
    /**************************************/

    //common column
    private static final String _ID = "_id";
    /**
     * Creation-date column shared by several tables. Values are written with "" + value and
     * compared as text in ORDER BY, so text order matches numeric order only while all stored
     * values have the same number of digits.
     */
    private static final String CREATE_DATE = "date_create";
    private static final String STATUS = "status";
    private static final String TOKENS = "tokens";
    private static final String TYPE = "type";
    private static final String TRANSACTION_COMMITTED = "transaction_committed";
    private static final String DESTROY = "destroy";
    /**
     * Chat-only columns. CHAT_MEDIA_NAME and CHAT_MEDIA_URL hold the same text as MEDIA_NAME and
     * MEDIA_URL, so either constant addresses the same column in the chat table.
     */
    private static final String CHAT_TOKENS_COUNT = "tokens_count";
    private static final String CHAT_MEDIA_NAME = "media_name";
    private static final String CHAT_MEDIA_URL = "media_url";
    /**
     * The chat's media path column is named path_phone, distinct from media_path in the message
     * table.
     */
    private static final String CHAT_MEDIA_PATH = "path_phone";
    private static final String MEDIA_CAPTION = "media_caption";
    private static final String MEDIA_SIZE = "media_size";
    private static final String MEDIA_DURATION = "media_duration";
    /**
     * Stored as the text "true" or "false" from "" + boolean and read back with
     * Boolean.parseBoolean, which gives false for anything but a case-insensitive "true".
     */
    private static final String NEED_PUSH = "need_push";

    //friend table column
    private static final String FRIEND_UID = "contact_uid";

    //colum of message table

    private static final String MESSAGE_UID = "uid_message";
    /**
     * Earlier uid of a message, searched by getMessageByOldUid and updateUpload to find a row
     * after its uid has been replaced; it is not unique, so the first matching row wins.
     */
    private static final String MESSAGE_OLD_UID = "old_uid_message";
    private static final String MESSAGE_RECEIVER = "uid_receiver";
    private static final String MESSAGE_SENDER = "uid_sender";
    /**
     * Links a message row to CHAT_UID in the chat table; deleteChat, deleteConversation and every
     * per-chat count key on it.
     */
    private static final String MESSAGE_CHAT_UID = "chat_uid";
    private static final String MESSAGE_MESSAGE = "message";

    //chat columns
    private static final String CHAT_UID = "uid_user_conversation";
    private static final String CHAT_NAME_CHAT = "name_chat";
    private static final String CHAT_LAST_MESSAGE = "last_message";
    private static final String CHAT_LAST_MSG_STATUS = "last_msg_status";
    /**
     * Unread count stored as text and recomputed from the message table by getChatsUnRead on every
     * message write rather than incremented.
     */
    private static final String CHAT_UN_READ_MESSAGES = "un_read_messages";

    //Media colum shared between message and chat
    private static final String MEDIA_UID = "media_uid";
    private static final String MEDIA_NAME = "media_name";
    private static final String MEDIA_URL = "media_url";
    private static final String MEDIA_PATH = "media_path";
    private static final String MEDIA_THUMBNAIL = "thumbnail_path";
    /**
     * Download or upload status of a message's media. updateUpload writes 94, 92 or 93 here, and
     * the destroy queries filter on 93 and 97.
     */
    private static final String MEDIA_DOWNLOAD_STATUS = "media_download_status";
    private static final String RECEIVE_TIMESTAMP = "receive_timestamp";
    private static final String READ_TIMESTAMP = "read_timestamp";

    //colum of profile
    private static final String PROFILE_UID = "profile_uid";
    private static final String PROFILE_NAME = "name";
    private static final String PROFILE_USERNAME = "username";
    private static final String PROFILE_URL_IMAGE = "url_image";
    private static final String PROFILE_PATH_IMAGE = "path_image";
    private static final String PROFILE_FOLLOWERS = "followers";
    private static final String PROFILE_FOLLOWING = "following";
    private static final String PROFILE_EMAIL = "email";
    /**
     * Same column text as STATUS, but it lives in the profile table, so the two never collide.
     */
    private static final String PROFILE_STATUS = "status";
    private static final String PROFILE_STATE = "state";
    private static final String PROFILE_DESCRIPTION = "description";
    /**
     * Written with "" + the model value and read back by comparing with "true", so any other text
     * reads as false.
     */
    private static final String PROFILE_USERNAME_CHANGED = "username_changed";
    private static final String PROFILE_PRIVATE_KEY = "private_key";
    private static final String PROFILE_PRICE = "price";

    //wallet table
    private static final String WALLET_UID = "wallet_uid";
    /**
     * The WALLET_EARNED column is preceded by two extra spaces in its CREATE string, which SQLite
     * ignores.
     */
    private static final String WALLET_EARNED = "earned";
    private static final String WALLET_SPENT = "spent";
    /**
     * Besides naming the column, this text is also the JSON key parseEarned reads from the server
     * answer, so renaming it changes both.
     */
    private static final String WALLET_AMOUNT = "amount";
    /**
     * Also used as the JSON key for the dollar value in parseEarned; stored as a whole number
     * after truncation there.
     */
    private static final String WALLET_USD = "usd";
    private static final String WALLET_BOUGHT = "bought";


    //setting tabs
    private static final String SETTINGS_UID = "settings_uid";
    private static final String SETTINGS_USERNAME = "username";
    private static final String SETTINGS_CHAT = "chat";
    private static final String SETTINGS_WALLET = "wallet";
    private static final String SETTINGS_CONTACTS = "contacts";
    private static final String SETTINGS_NOTIFICATION = "notification";
    private static final String SETTINGS_LOGIN = "login";


    //friends table
    private static final String FRIENDS_USERNAME = "username";
    private static final String FRIENDS_IMAGE_PATH = "path_image";
    private static final String FRIENDS_IMAGE_URL = "url_image";
    /**
     * Friend status stored as given by Friend.getStatus and copied back as text; getFriendsLike
     * also copies it, the request readers do not.
     */
    private static final String FRIENDS_FRIEND_STATUS = "friend_status";
    /**
     * Declared wider than the other columns, though SQLite does not enforce VARCHAR lengths on any
     * of them.
     */
    private static final String FRIENDS_PUBLIC_KEY = "public_key";

    //manage table
    private static final String MANAGE_FRIEND_UID = "friend_uid";
    private static final String MANAGE_FRIEND_USERNAME = "friend_username";
    private static final String MANAGE_FRIEND_STATUS = "status";
    private static final String MANAGE_IMAGE_PATH = "image_path";
    /**
     * Written as "" + the invitation value, so a null invitation is stored as the text "null".
     */
    private static final String MANAGE_MESSAGE = "message_invite";

    //personal info table
    private static final String PERSONAL_INFO_UID = "personal_info_uid";
    private static final String PERSONAL_INFO_CONTINENT_NAME = "continent_name";
    private static final String PERSONAL_INFO_COUNTRY_NAME = "country_name";
    private static final String PERSONAL_INFO_COUNTRY_CODE = "country_code";
    private static final String PERSONAL_INFO_STATE_NAME = "state_name";
    private static final String PERSONAL_INFO_CITY_NAME = "city_name";
    private static final String PERSONAL_INFO_CONTINENT_ID = "continent_id";
    private static final String PERSONAL_INFO_COUNTRY_ID = "country_id";
    private static final String PERSONAL_INFO_STATE_ID = "state_id";
    private static final String PERSONAL_INFO_CITY_ID = "city_id";
    private static final String PERSONAL_INFO_FULL_NAME = "full_name";
    private static final String PERSONAL_INFO_ADDRESS = "address";
    private static final String PERSONAL_INFO_POSTAL_CODE = "postal_code";
    private static final String PERSONAL_INFO_PHONE = "phone";
    private static final String PERSONAL_INFO_EMAIL = "email";
    /**
     * Holds the value of PersonalInfo.getBirthDate despite its column text; that text is part of
     * the on-disk schema and changing it needs a version bump.
     */
    private static final String PERSONAL_INFO_BIRTH_NAME = "bird_name";
    /**
     * Written as "" + boolean and read back with Boolean.parseBoolean.
     */
    private static final String PERSONAL_INFO_IAM_OVER = "iam_over";


    //card table

    private static final String CARD_UID = "card_uid";
    private static final String CARD_HOLDER_NAME = "card_holder_name";
    private static final String CARD_NUMBER = "card_number";
    private static final String CARD_EXPIRATION = "card_expiration";
    private static final String CARD_CCV = "card_ccv";
    /**
     * Holds the Card type number; getCardByType matches it against the text of Card.TYPE_REDEEM or
     * Card.TYPE_PAYMENT.
     */
    private static final String CARD_TYPE = "card_type";
    private static final String CARD_PAYONEER_NAME = "card_payoneer_name";
    private static final String CARD_PAYONEER_LASTNAME = "card_payoneer_lastname";
    private static final String CARD_PAYONEER_ID = "card_payoneer_id";


    //statistics table

    private static final String STATISTICS_UID = "statistics_uid";
    private static final String STATISTICS_TYPE = "statistics_type";
    private static final String STATISTICS_TOKEN = "statistics_token";
    /**
     * Date of a statistics row, read back by getStatisticLasTimeStamp and ordered as text there.
     */
    private static final String STATISTICS_DATE = "statistics_date";
    private static final String STATISTICS_USERNAME = "statistics_username";
    /**
     * Filled from a Java boolean, which ContentValues binds as 1 or 0, so getAllStatistics parses
     * it as an int and treats non-zero as true.
     */
    private static final String STATISTICS_OUT = "statistics_out";


    //Profile Media table

    private static final String PROFILE_MEDIA_UID = "profile_media_uid";
    /**
     * Owner of a profile media row; since the media uid is not unique, the pair of media uid and
     * owner uid identifies a row.
     */
    private static final String PROFILE_MEDIA_OWNER_UID = "profile_owner_uid";
    /**
     * Thumbnail column whose text is profile_media_path; the constant name and the column text
     * differ.
     */
    private static final String PROFILE_MEDIA_THUMBNAIL = "profile_media_path";
    private static final String PROFILE_MEDIA_URL = "profile_media_url";
    /**
     * Media kind number; getProfileImages passes 1 and getProfileVideos passes 2.
     */
    private static final String PROFILE_MEDIA_TYPE = "profile_media_type";
    private static final String PROFILE_MEDIA_TOKENS = "profile_media_tokens";
    private static final String PROFILE_MEDIA_TIPS_COUNT = "profile_media_tips_count";
    private static final String PROFILE_MEDIA_TIPS_AMOUNT = "profile_media_tips_amount";
    private static final String PROFILE_MEDIA_BOUGHT = "profile_media_bought";
    private static final String PROFILE_MEDIA_DESCRIPTION = "profile_media_description";

    /**
     * Unique key of the broadcast table, but insertOrUpdateBroadcasting first clears rows by
     * sender, so a sender keeps at most one row.
     */
    private static final String BROADCASTING_UID = "broadcasting_uid";
    private static final String BROADCASTING_SESSION_ID = "broadcasting_session";
    private static final String BROADCASTING_TOKEN_ID = "broadcasting_token";
    private static final String BROADCASTING_VIEWERS = "broadcasting_viewers";
    private static final String BROADCASTING_IMAGE_URL = "broadcasting_image_url";
    private static final String BROADCASTING_IMAGE_PATH = "broadcasting_image_path";
    private static final String BROADCASTING_TITLE = "broadcasting_title";
    /**
     * Rows whose state is the text OFF are left out of getAllUIDBroadcasting and
     * getAllBroadcasting.
     */
    private static final String BROADCASTING_STATE = "broadcasting_state";
    private static final String BROADCASTING_TOKENS = "broadcasting_tokens";
    /**
     * Sender of a broadcast; insertOrUpdateBroadcasting and deleteBroadCastingByUsername key on
     * it.
     */
    private static final String BROADCASTING_FROM = "broadcasting_from";
    /**
     * Written as "" + boolean and read with Boolean.parseBoolean.
     */
    private static final String BROADCASTING_COMMITED = "broadcasting_commited";
    /**
     * Stored as FeedBroadcasting.getDate returns it, without the "" + conversion used for most
     * other columns.
     */
    private static final String BROADCASTING_DATE = "broadcasting_date";
    /**************************************/
    /**************************************/
    /**************************************/

    /**************************************/
    /******** create table string ********/
    /**************************************/
    private static final String TABLE_MESSAGE_CREATE =
            "CREATE TABLE " + TABLE_NAME_MESSAGES + " (" +
                    _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    MESSAGE_UID + " VARCHAR(25) NOT NULL UNIQUE, " +
                    MESSAGE_OLD_UID + " VARCHAR(25), " +
                    MESSAGE_RECEIVER + " VARCHAR(25), " +
                    MESSAGE_SENDER + " VARCHAR(25), " +
                    MESSAGE_CHAT_UID + " VARCHAR(25), " +
                    MESSAGE_MESSAGE + " VARCHAR(255), " +
                    TYPE + " VARCHAR(25), " +
                    STATUS + " VARCHAR(25), " +
                    TOKENS + " VARCHAR(25), " +
                    TRANSACTION_COMMITTED + " VARCHAR(25), " +
                    MEDIA_UID + " VARCHAR(25), " +
                    MEDIA_NAME + " VARCHAR(25), " +
                    MEDIA_URL + " VARCHAR(25), " +
                    MEDIA_PATH + " VARCHAR(25), " +
                    MEDIA_THUMBNAIL + " VARCHAR(25), " +
                    MEDIA_CAPTION + " VARCHAR(25), " +
                    MEDIA_DURATION + " VARCHAR(25), " +
                    MEDIA_SIZE + " VARCHAR(25), " +
                    MEDIA_DOWNLOAD_STATUS + " VARCHAR(25), " +
                    DESTROY + " VARCHAR(25), " +
                    NEED_PUSH + " VARCHAR(25), " +
                    RECEIVE_TIMESTAMP + " VARCHAR(25), " +
                    READ_TIMESTAMP + " VARCHAR(25), " +
                    CREATE_DATE + " VARCHAR(25));";

    /**
     * Chat uid is UNIQUE, so a second insert for the same uid fails and db.insert returns -1;
     * insertOrUpdateChat checks first to avoid that.
     */
    private static final String TABLE_CHAT_CREATE =
            "CREATE TABLE " + TABLE_NAME_CHAT + " (" +
                    _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    CHAT_UID + " VARCHAR(25) NOT NULL UNIQUE, " +
                    CHAT_NAME_CHAT + " VARCHAR(25), " +
                    CHAT_LAST_MESSAGE + " VARCHAR(25), " +
                    CHAT_LAST_MSG_STATUS + " VARCHAR(25), " +
                    CHAT_UN_READ_MESSAGES + " VARCHAR(25), " +
                    CHAT_TOKENS_COUNT + " VARCHAR(25), " +
                    CHAT_MEDIA_NAME + " VARCHAR(25), " +
                    CHAT_MEDIA_URL + " VARCHAR(25), " +
                    CHAT_MEDIA_PATH + " VARCHAR(25), " +
                    CREATE_DATE + " VARCHAR(25));";

    /**
     * Profile columns in the order getProfile reads them: after CREATE_DATE at 12 come
     * username_changed at 13, private key at 14 and price at 15.
     */
    private static final String TABLE_PROFILE_CREATE =
            "CREATE TABLE " + TABLE_NAME_PROFILE + " (" +
                    _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    PROFILE_UID + " VARCHAR(25) NOT NULL UNIQUE, " +
                    PROFILE_NAME + " VARCHAR(25), " +
                    PROFILE_USERNAME + " VARCHAR(25), " +
                    PROFILE_URL_IMAGE + " VARCHAR(25), " +
                    PROFILE_PATH_IMAGE + " VARCHAR(25), " +
                    PROFILE_FOLLOWERS + " VARCHAR(25), " +
                    PROFILE_FOLLOWING + " VARCHAR(25), " +
                    PROFILE_EMAIL + " VARCHAR(25), " +
                    PROFILE_STATUS + " VARCHAR(25), " +
                    PROFILE_STATE + " VARCHAR(25), " +
                    PROFILE_DESCRIPTION + " VARCHAR(25), " +
                    CREATE_DATE + " VARCHAR(25), " +
                    PROFILE_USERNAME_CHANGED + " VARCHAR(25), " +
                    PROFILE_PRIVATE_KEY + " VARCHAR(200)," +
                    PROFILE_PRICE + " VARCHAR(25)); ";

    /**
     * Wallet columns 1 to 6 are the uid and five amounts that getWallet parses as long, in this
     * order.
     */
    private static final String TABLE_WALLET_CREATE =
            "CREATE TABLE " + TABLE_NAME_WALLET + " (" +
                    _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    WALLET_UID + " VARCHAR(25) NOT NULL UNIQUE, " +
                    "  " + WALLET_EARNED + " VARCHAR(25), " +
                    WALLET_SPENT + " VARCHAR(25), " +
                    WALLET_AMOUNT + " VARCHAR(25), " +
                    WALLET_USD + " VARCHAR(25)," +
                    WALLET_BOUGHT + " VARCHAR(25));";

    /**
     * Friend columns in the order of COLUMNS_FRIENDS; contact uid is UNIQUE.
     */
    private static final String TABLE_FRIENDS_CREATE =
            "CREATE TABLE " + TABLE_NAME_FRIENDS + " (" +
                    _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    FRIEND_UID + " VARCHAR(25) NOT NULL UNIQUE, " +
                    FRIENDS_USERNAME + " VARCHAR(25), " +
                    FRIENDS_FRIEND_STATUS + " VARCHAR(25), " +
                    FRIENDS_IMAGE_PATH + " VARCHAR(25), " +
                    FRIENDS_IMAGE_URL + " VARCHAR(25), " +
                    CREATE_DATE + " VARCHAR(25), " +
                    FRIENDS_PUBLIC_KEY + " VARCHAR(200));";

    /**
     * Settings table with a UNIQUE settings uid; created, dropped and cleared with the others.
     */
    private static final String TABLE_SETTINGS_CREATE =
            "CREATE TABLE " + TABLE_NAME_SETTINGS + " (" +
                    _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    SETTINGS_UID + " VARCHAR(25) NOT NULL UNIQUE, " +
                    SETTINGS_USERNAME + " VARCHAR(25), " +
                    SETTINGS_CHAT + " VARCHAR(25), " +
                    SETTINGS_WALLET + " VARCHAR(25), " +
                    SETTINGS_CONTACTS + " VARCHAR(25), " +
                    SETTINGS_NOTIFICATION + " VARCHAR(25), " +
                    SETTINGS_LOGIN + " VARCHAR(25), " +
                    CREATE_DATE + " VARCHAR(25));";

    /**
     * Friend-request table. getListManage reads position 4 (image path), 5 (invitation) and 6
     * (creation date) by index, so this order must stay fixed.
     */
    private static final String TABLE_MANAGE_CREATE =
            "CREATE TABLE " + TABLE_NAME_MANAGE + " (" +
                    _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    MANAGE_FRIEND_UID + " VARCHAR(25) NOT NULL UNIQUE, " +
                    MANAGE_FRIEND_USERNAME + " VARCHAR(25), " +
                    MANAGE_FRIEND_STATUS + " VARCHAR(25), " +
                    MANAGE_IMAGE_PATH + " VARCHAR(25), " +
                    MANAGE_MESSAGE + " VARCHAR(25), " +
                    CREATE_DATE + " VARCHAR(25));";

    /**
     * Eighteen columns in the order of COLUMNS_PERSONAL_INFO and the PersonalInfo constructor
     * arguments.
     */
    private static final String TABLE_PERSONAL_INFO_CREATE =
            "CREATE TABLE " + TABLE_NAME_PERSONAL_INFO + " (" +
                    _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    PERSONAL_INFO_UID + " VARCHAR(25) NOT NULL UNIQUE, " +
                    PERSONAL_INFO_CONTINENT_NAME + " VARCHAR(25), " +
                    PERSONAL_INFO_COUNTRY_NAME + " VARCHAR(25), " +
                    PERSONAL_INFO_COUNTRY_CODE + " VARCHAR(25), " +
                    PERSONAL_INFO_STATE_NAME + " VARCHAR(25), " +
                    PERSONAL_INFO_CITY_NAME + " VARCHAR(25), " +
                    PERSONAL_INFO_CONTINENT_ID + " VARCHAR(25), " +
                    PERSONAL_INFO_COUNTRY_ID + " VARCHAR(25), " +
                    PERSONAL_INFO_STATE_ID + " VARCHAR(25), " +
                    PERSONAL_INFO_CITY_ID + " VARCHAR(25), " +
                    PERSONAL_INFO_FULL_NAME + " VARCHAR(25), " +
                    PERSONAL_INFO_ADDRESS + " VARCHAR(25), " +
                    PERSONAL_INFO_POSTAL_CODE + " VARCHAR(25), " +
                    PERSONAL_INFO_PHONE + " VARCHAR(25), " +
                    PERSONAL_INFO_EMAIL + " VARCHAR(25), " +
                    PERSONAL_INFO_BIRTH_NAME + " VARCHAR(25), " +
                    PERSONAL_INFO_IAM_OVER + " VARCHAR(25));";

    /**
     * Card columns in the order of COLUMNS_CARD; the readers parse position 6 as int.
     */
    private static final String TABLE_CARD_CREATE =
            "CREATE TABLE " + TABLE_NAME_CARD + " (" +
                    _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    CARD_UID + " VARCHAR(25) NOT NULL UNIQUE, " +
                    CARD_HOLDER_NAME + " VARCHAR(25), " +
                    CARD_NUMBER + " VARCHAR(25), " +
                    CARD_EXPIRATION + " VARCHAR(25), " +
                    CARD_CCV + " VARCHAR(25), " +
                    CARD_TYPE + " VARCHAR(25), " +
                    CARD_PAYONEER_NAME + " VARCHAR(25), " +
                    CARD_PAYONEER_LASTNAME + " VARCHAR(25), " +
                    CARD_PAYONEER_ID + " VARCHAR(25));";

    /**
     * Statistics columns 0 to 6; getAllStatistics parses 2 as int, 3 and 4 as long and 6 as an int
     * flag.
     */
    private static final String TABLE_STATISTICS_CREATE =
            "CREATE TABLE " + TABLE_NAME_STATISTICS + " (" +
                    _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    STATISTICS_UID + " VARCHAR(25) NOT NULL UNIQUE, " +
                    STATISTICS_TYPE + " VARCHAR(25), " +
                    STATISTICS_TOKEN + " VARCHAR(25), " +
                    STATISTICS_DATE + " VARCHAR(25), " +
                    STATISTICS_USERNAME + " VARCHAR(25), " +
                    STATISTICS_OUT + " VARCHAR(25));";

    /**
     * Unlike the other tables the media uid has no UNIQUE constraint, so the same uid may exist
     * under several owners.
     */
    private static final String TABLE_NAME_PROFILE_MEDIA_CREATE =
            "CREATE TABLE " + TABLE_NAME_PROFILE_MEDIA + " (" +
                    _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    PROFILE_MEDIA_UID + " VARCHAR(25), " +
                    PROFILE_MEDIA_OWNER_UID + " VARCHAR(25), " +
                    PROFILE_MEDIA_THUMBNAIL + " VARCHAR(25), " +
                    PROFILE_MEDIA_URL + " VARCHAR(25), " +
                    PROFILE_MEDIA_TYPE + " VARCHAR(25), " +
                    PROFILE_MEDIA_TOKENS + " VARCHAR(25), " +
                    PROFILE_MEDIA_TIPS_COUNT + " VARCHAR(25), " +
                    PROFILE_MEDIA_TIPS_AMOUNT + " VARCHAR(25), " +
                    PROFILE_MEDIA_BOUGHT + " VARCHAR(25), " +
                    PROFILE_MEDIA_DESCRIPTION + " VARCHAR(100), " +
                    CREATE_DATE + " VARCHAR(25));";

    /**
     * Broadcast columns 0 to 12 in the order the FeedBroadcasting constructor calls read them.
     */
    private static final String TABLE_BROADCASTING_CREATE =
            "CREATE TABLE " + TABLE_NAME_BROADCASTING + " (" +
                    _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    BROADCASTING_UID + " VARCHAR(25) NOT NULL UNIQUE, " +
                    BROADCASTING_SESSION_ID + " VARCHAR(25), " +
                    BROADCASTING_TOKEN_ID + " VARCHAR(25), " +
                    BROADCASTING_VIEWERS + " VARCHAR(25), " +
                    BROADCASTING_IMAGE_URL + " VARCHAR(25), " +
                    BROADCASTING_IMAGE_PATH + " VARCHAR(25), " +
                    BROADCASTING_TITLE + " VARCHAR(25), " +
                    BROADCASTING_STATE + " VARCHAR(25), " +
                    BROADCASTING_TOKENS + " VARCHAR(25), " +
                    BROADCASTING_FROM + " VARCHAR(25), " +
                    BROADCASTING_COMMITED + " VARCHAR(25), " +
                    BROADCASTING_DATE + " VARCHAR(25));";
    /**************************************/
    /**************************************/
    /**************************************/


    /**************************************/
    /******** delete table string *********/
    /**************************************/
    private static final String TABLE_MESSAGE_DROP =
            "DROP TABLE IF EXISTS '" + TABLE_NAME_MESSAGES + "'";

    /**
     * DROP strings used only by onUpgrade; IF EXISTS lets the upgrade run even when a table was
     * never created on that install.
     */
    private static final String TABLE_CHAT_DROP =
            "DROP TABLE IF EXISTS '" + TABLE_NAME_CHAT + "'";

    private static final String TABLE_PROFILE_DROP =
            "DROP TABLE IF EXISTS '" + TABLE_NAME_PROFILE + "'";

    private static final String TABLE_WALLET_DROP =
            "DROP TABLE IF EXISTS '" + TABLE_NAME_WALLET + "'";

    private static final String TABLE_FRIENDS_DROP =
            "DROP TABLE IF EXISTS '" + TABLE_NAME_FRIENDS + "'";

    private static final String TABLE_SETTINGS_DROP =
            "DROP TABLE IF EXISTS '" + TABLE_NAME_SETTINGS + "'";

    private static final String TABLE_MANAGE_DROP =
            "DROP TABLE IF EXISTS '" + TABLE_NAME_MANAGE + "'";

    private static final String TABLE_PERSONAL_INFO_DROP =
            "DROP TABLE IF EXISTS '" + TABLE_NAME_PERSONAL_INFO + "'";

    private static final String TABLE_CARD_DROP =
            "DROP TABLE IF EXISTS '" + TABLE_NAME_CARD + "'";

    private static final String TABLE_STATISTICS_DROP =
            "DROP TABLE IF EXISTS '" + TABLE_NAME_STATISTICS + "'";

    private static final String TABLE_NAME_PROFILE_MEDIA_DROP =
            "DROP TABLE IF EXISTS '" + TABLE_NAME_PROFILE_MEDIA + "'";


    private static final String TABLE_BROADCASTING_DROP =
            "DROP TABLE IF EXISTS '" + TABLE_NAME_BROADCASTING + "'";

    /**************************************/
    /**************************************/
    /**************************************/

    private static SQLite sInstance;
    private static final String TAG = SQLite.class.getSimpleName();

    /**
     * Private so the helper is built only through getInstance; it uses the application-wide
     * context from GlobalApplication, so it is not tied to any screen.
     */
    private SQLite() {
        super(GlobalApplication.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Lazy singleton: the synchronized method makes concurrent first callers share one helper
     * instead of each creating its own.
     */
    public static synchronized SQLite getInstance() {
        if (sInstance == null) sInstance = new SQLite();
        return sInstance;
    }

    /**
     * Creates all the tables needed by the data base.
     *
     * @param sqLiteDatabase SQLite data base object used to store and return records.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // No table declares a foreign key, so the order of these CREATE statements does not
        // matter.
        sqLiteDatabase.execSQL(TABLE_MESSAGE_CREATE);
        sqLiteDatabase.execSQL(TABLE_CHAT_CREATE);
        sqLiteDatabase.execSQL(TABLE_PROFILE_CREATE);
        sqLiteDatabase.execSQL(TABLE_WALLET_CREATE);
        sqLiteDatabase.execSQL(TABLE_FRIENDS_CREATE);
        sqLiteDatabase.execSQL(TABLE_SETTINGS_CREATE);
        sqLiteDatabase.execSQL(TABLE_MANAGE_CREATE);
        sqLiteDatabase.execSQL(TABLE_PERSONAL_INFO_CREATE);
        sqLiteDatabase.execSQL(TABLE_CARD_CREATE);
        sqLiteDatabase.execSQL(TABLE_STATISTICS_CREATE);
        sqLiteDatabase.execSQL(TABLE_NAME_PROFILE_MEDIA_CREATE);
        sqLiteDatabase.execSQL(TABLE_BROADCASTING_CREATE);
    }

    /**
     * Updates the table to new data base version
     * Remove last version and add all the models starting from zero.
     *
     * @param db         SQLite data base object used to store and return records.
     * @param oldVersion Number with last data base version.
     * @param newVersion Number with new data base version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change reaches this method regardless of oldVersion and newVersion; for
        // example going from 11 to 12 clears preferences and drops every table, so all local
        // messages, chats and wallet data are lost.
        PreferencesManager p = new PreferencesManager();
        p.clear();
        db.execSQL(TABLE_MESSAGE_DROP);
        db.execSQL(TABLE_CHAT_DROP);
        db.execSQL(TABLE_PROFILE_DROP);
        db.execSQL(TABLE_WALLET_DROP);
        db.execSQL(TABLE_FRIENDS_DROP);
        db.execSQL(TABLE_SETTINGS_DROP);
        db.execSQL(TABLE_MANAGE_DROP);
        db.execSQL(TABLE_PERSONAL_INFO_DROP);
        db.execSQL(TABLE_CARD_DROP);
        db.execSQL(TABLE_STATISTICS_DROP);
        db.execSQL(TABLE_NAME_PROFILE_MEDIA_DROP);
        db.execSQL(TABLE_BROADCASTING_DROP);
        // Reuses onCreate so the rebuilt schema is exactly the fresh-install schema.
        onCreate(db);
    }

    /**
     * Numeric and boolean fields are turned into text with "" + value so they fit the VARCHAR
     * columns; getProfile parses them back in column order.
     */
    private ContentValues createContent(Profile profile) {
        ContentValues values = new ContentValues();
        values.put(PROFILE_UID, profile.getUid());
        values.put(PROFILE_NAME, profile.getName());
        values.put(PROFILE_USERNAME, profile.getUsername());
        values.put(PROFILE_URL_IMAGE, profile.getUrlImage());
        values.put(PROFILE_PATH_IMAGE, profile.getPathImage());
        values.put(PROFILE_FOLLOWERS, "" + profile.getFollowers());
        values.put(PROFILE_FOLLOWING, "" + profile.getFollowing());
        values.put(PROFILE_EMAIL, profile.getEmail());
        values.put(PROFILE_STATUS, "" + profile.getStatus());
        values.put(PROFILE_STATE, profile.getState());
        values.put(PROFILE_DESCRIPTION, profile.getDescription());
        values.put(CREATE_DATE, "" + profile.getDataCreate());
        values.put(PROFILE_USERNAME_CHANGED, "" + profile.getUserNameChanged());
        values.put(PROFILE_PRIVATE_KEY, profile.getPrivateKey());
        values.put(PROFILE_PRICE, "" + profile.getPrice());
        return values;
    }

    /**
     * Returns true only when db.insert gives a row id; a duplicate profile uid breaks the UNIQUE
     * constraint, and db.insert then returns -1 instead of throwing.
     */
    private boolean insertProfile(Profile profile) {
        long rowInsertId = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            //create insert content to include in the DB
            ContentValues values = createContent(profile);
            // try to insert the content
            rowInsertId = db.insert(TABLE_NAME_PROFILE, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowInsertId != -1;
    }

    /**
     * Rewrites every column of the row whose profile uid matches; true only if at least one row
     * changed.
     */
    private boolean updateProfile(Profile profile) {
        int rowsAffected = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            //create insert content to include in the DB
            ContentValues values = createContent(profile);
            rowsAffected = db.update(TABLE_NAME_PROFILE, values, PROFILE_UID + "=?", new String[]{profile.getUid()});

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsAffected > 0;
    }

    /**
     * Picks update when a row with this uid exists, otherwise insert.
     */
    public boolean insertOrUpdateProfile(Profile profile) {
        return checkProfile(profile.getUid()) ? updateProfile(profile) : insertProfile(profile);
    }

    /**
     * Reads the first row of an unordered SELECT, so when several profiles are stored which one
     * returns is not fixed; returns null when the table is empty or any parse fails.
     */
    public Profile getProfile() {
        Profile profile = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME_PROFILE, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Positions 6, 7, 9 and 15 parse as int and 12 as long, and 13 is true only for
                // the text "true"; a non-numeric value throws, and the catch leaves profile null.
                profile = new Profile(
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5),
                        Integer.parseInt(cursor.getString(6)),
                        Integer.parseInt(cursor.getString(7)),
                        cursor.getString(8),
                        Integer.parseInt(cursor.getString(9)),
                        cursor.getString(10),
                        cursor.getString(11),
                        Long.parseLong(cursor.getString(12)),
                        cursor.getString(13).equals("true"),
                        cursor.getString(14),
                        Integer.parseInt(cursor.getString(15)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return profile;
    }

    /**
     * True when at least one profile row has this uid; on error it reports false.
     */
    private boolean checkProfile(String profileUid) {
        boolean isProfile = false;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            String SELECT_QUERY = "SELECT * FROM " + TABLE_NAME_PROFILE + " WHERE " + PROFILE_UID + " = ?";
            cursor = db.rawQuery(SELECT_QUERY, new String[]{profileUid});
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.getCount() > 0) {
                    isProfile = true;
                } else {
                    isProfile = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return isProfile;
    }

    /**
     * All five amounts are stored as text and read back by getWallet with Long.parseLong.
     */
    private ContentValues createContent(Wallet wallet) {
        ContentValues values = new ContentValues();
        values.put(WALLET_UID, wallet.getUid());
        values.put(WALLET_EARNED, "" + wallet.getEarned());
        values.put(WALLET_SPENT, "" + wallet.getSpent());
        values.put(WALLET_AMOUNT, "" + wallet.getAmount());
        values.put(WALLET_USD, "" + wallet.getUsd());
        values.put(WALLET_BOUGHT, "" + wallet.getBought());
        return values;
    }

    /**
     * The insert runs in a non-exclusive transaction, which other connections may still read
     * during.
     */
    private boolean insertWallet(Wallet wallet) {
        long rowInsertId = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            //create insert content to include in the DB
            ContentValues values = createContent(wallet);
            // try to insert the content
            rowInsertId = db.insert(TABLE_NAME_WALLET, null, values);
            // Marking the transaction successful before ending it is what commits the insert.
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowInsertId != -1;
    }

    /**
     * Same transaction pattern as insertWallet, updating the row whose wallet uid matches.
     */
    private boolean updateWallet(Wallet wallet) {
        int rowsAffected = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            //create insert content to include in the DB
            ContentValues values = createContent(wallet);
            rowsAffected = db.update(TABLE_NAME_WALLET, values, WALLET_UID + "=?", new String[]{wallet.getUid()});
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsAffected > 0;
    }

    /**
     * Keyed on the wallet's uid, so a wallet carrying a different uid than the stored row inserts
     * a second row.
     */
    public boolean insertOrUpdateWallet(Wallet wallet) {
        return checkWallet(wallet.getUid()) ? updateWallet(wallet) : insertWallet(wallet);
    }

    /**
     * Like getProfile, reads the first row of an unordered SELECT; any non-numeric amount makes it
     * return null.
     */
    public Wallet getWallet() {
        Wallet wallet = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME_WALLET, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                wallet = new Wallet(
                        cursor.getString(1),
                        Long.parseLong(cursor.getString(2)),
                        Long.parseLong(cursor.getString(3)),
                        Long.parseLong(cursor.getString(4)),
                        Long.parseLong(cursor.getString(5)),
                        Long.parseLong(cursor.getString(6)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        return wallet;
    }

    private boolean checkWallet(String walletUid) {
        boolean isWallet = false;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            String SELECT_QUERY = "SELECT * FROM " + TABLE_NAME_WALLET + " WHERE " + WALLET_UID + " = ?";
            cursor = db.rawQuery(SELECT_QUERY, new String[]{walletUid});
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.getCount() > 0) {
                    isWallet = true;
                } else {
                    isWallet = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return isWallet;
    }

    private ContentValues createContent(Settings settings) {
        ContentValues values = new ContentValues();
        values.put(SETTINGS_UID, settings.getUid());
        values.put(SETTINGS_USERNAME, settings.getUsername());
        values.put(SETTINGS_CHAT, settings.getChat());
        values.put(SETTINGS_WALLET, settings.getWallet());
        values.put(SETTINGS_CONTACTS, settings.getContacts());
        values.put(SETTINGS_NOTIFICATION, settings.getNotification());
        values.put(SETTINGS_LOGIN, settings.getLogin());
        values.put(CREATE_DATE, "" + settings.getDataCreate());
        return values;
    }

    private boolean insertSettings(Settings settings) {
        long rowInsertId = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            //create insert content to include in the DB
            ContentValues values = createContent(settings);
            // try to insert the content
            rowInsertId = db.insert(TABLE_NAME_SETTINGS, null, values);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowInsertId != -1;
    }

    private boolean updateSettings(Settings settings) {
        int rowsAffected = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            //create insert content to include in the DB
            ContentValues values = createContent(settings);
            rowsAffected = db.update(TABLE_NAME_SETTINGS, values, SETTINGS_UID + "=?", new String[]{settings.getUid()});

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsAffected > 0;
    }

    /**
     * Numbers are stored as text; MEDIA_NAME and MEDIA_URL carry the same text as the chat's
     * media_name and media_url columns, so they land in the chat table's columns.
     */
    private ContentValues createContent(Chat chat) {
        ContentValues values = new ContentValues();
        values.put(CHAT_UID, chat.getUid());
        values.put(CHAT_NAME_CHAT, chat.getNameChat());
        values.put(CHAT_LAST_MESSAGE, chat.getLastMessage());
        values.put(CHAT_LAST_MSG_STATUS, "" + chat.getLastMessageStatus());
        values.put(CHAT_UN_READ_MESSAGES, "" + chat.getUnReadMessages());
        values.put(CHAT_TOKENS_COUNT, "" + chat.getTokensCount());
        values.put(MEDIA_NAME, chat.getNameChat());
        values.put(MEDIA_URL, chat.getMediaUrl());
        values.put(CHAT_MEDIA_PATH, chat.getMediaPath());
        values.put(CREATE_DATE, "" + chat.getDate());
        return values;
    }

    /**
     * Fails with -1 when the chat uid already exists because of the UNIQUE constraint.
     */
    private boolean insertChat(Chat chat) {
        long rowInsertId = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            //create insert content to include in the DB
            ContentValues values = createContent(chat);
            // try to insert the content
            rowInsertId = db.insert(TABLE_NAME_CHAT, null, values);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowInsertId != -1;
    }

    /**
     * Rewrites the chat row with the same uid; true when a row changed.
     */
    private boolean updateChat(Chat chat) {
        int rowsAffected = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            //create insert content to include in the DB
            ContentValues values = createContent(chat);
            rowsAffected = db.update(TABLE_NAME_CHAT, values, CHAT_UID + "=?", new String[]{chat.getUid()});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsAffected > 0;
    }

    /**
     * Removes the chat's messages before the chat row; the return value reflects only the chat
     * row, so a chat with no stored row reports false even if messages were removed.
     */
    public boolean deleteChat(String uid) {
        int rowsAffected = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.delete(TABLE_NAME_MESSAGES, MESSAGE_CHAT_UID + "=?", new String[]{uid});
            rowsAffected = db.delete(TABLE_NAME_CHAT, CHAT_UID + "=?", new String[]{uid});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsAffected > 0;
    }

    /**
     * Used by every message write to store the recomputed chat.
     */
    public boolean insertOrUpdateChat(Chat chat) {
        return checkChat(chat.getUid()) ? updateChat(chat) : insertChat(chat);
    }

    /**
     * Returns null when the chat does not exist or a numeric column fails to parse; the message
     * methods in this class call setters on the result directly.
     */
    public Chat getChat(String uid) {
        Chat chat = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME_CHAT, COLUMNS_CHAT, CHAT_UID + "=?", new String[]{uid}, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                chat = new Chat(
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        Integer.parseInt(cursor.getString(4)),
                        Integer.parseInt(cursor.getString(5)),
                        Long.parseLong(cursor.getString(6)),
                        cursor.getString(7),
                        cursor.getString(8),
                        cursor.getString(9),
                        Long.parseLong(cursor.getString(10)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return chat;
    }

    /**
     * Newest first by creation date text; if one row fails to parse, the rows built before it are
     * still returned.
     */
    public ArrayList<Chat> getAllChat() {
        ArrayList<Chat> arrayList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME_CHAT + " ORDER BY " + CREATE_DATE + " DESC", null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    Chat chat = new Chat(
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            Integer.parseInt(cursor.getString(4)),
                            Integer.parseInt(cursor.getString(5)),
                            Long.parseLong(cursor.getString(6)),
                            cursor.getString(7),
                            cursor.getString(8),
                            cursor.getString(9),
                            Long.parseLong(cursor.getString(10)));
                    arrayList.add(chat);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return arrayList;
    }

    /**
     * Counts messages in every chat whose status equals EVENT_ARRIVE's value.
     * SQLiteDatabase.releaseMemory is static and asks SQLite to free memory it does not need
     * before the query.
     */
    public int getChatListUnRead() {
        int tokens = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        SQLiteDatabase.releaseMemory();
        Cursor cursor = null;
        try {
            // The status value is concatenated into the SQL rather than bound, so it must be plain
            // text with no quotes.
            cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME_MESSAGES + " WHERE " + STATUS + " = '" + MessageStatus.EVENT_ARRIVE.getValue() + "'", null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                tokens = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return tokens;
    }

    /**
     * Same count limited to one chat via a bound chat uid; stored on the chat as its unread count.
     */
    public int getChatsUnRead(String chatUid) {
        int totalUnRead = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME_MESSAGES + " WHERE " + MESSAGE_CHAT_UID + " = ? and " + STATUS + " = '" + MessageStatus.EVENT_ARRIVE.getValue() + "'", new String[]{chatUid});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                totalUnRead = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return totalUnRead;
    }

    /**
     * Sums tokens over all messages with no status filter; SQLite converts numeric text, so rows
     * holding "5" and "3" give 8.
     */
    public int getChatListUnTokens() {
        int tokens = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT SUM(" + TOKENS + ") FROM " + TABLE_NAME_MESSAGES, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                tokens = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return tokens;
    }

    /**
     * Unlike the all-chats sum this one counts only messages of this chat still in the
     * EVENT_ARRIVE status.
     */
    public int getChatsUnTokens(String chatUid) {
        int totalUnTokens = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT SUM(" + TOKENS + ") FROM " + TABLE_NAME_MESSAGES + " WHERE " + MESSAGE_CHAT_UID + " = ? and " + STATUS + " = '" + MessageStatus.EVENT_ARRIVE.getValue() + "'", new String[]{chatUid});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                totalUnTokens = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return totalUnTokens;
    }

    /**
     * True when a chat row with this uid exists; decides update or insert in insertOrUpdateChat.
     */
    public boolean checkChat(String chat) {
        boolean isChat = false;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            String SELECT_QUERY = "SELECT * FROM " + TABLE_NAME_CHAT + " WHERE " + CHAT_UID + " = ?";
            cursor = db.rawQuery(SELECT_QUERY, new String[]{chat});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    isChat = true;
                } else {
                    isChat = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return isChat;
    }

    /**
     * Every non-string field is stored as text via "" + value, which writes the text "null" for a
     * null reference; the readers parse positions 7 to 9 and 17 to 24 back into numbers and
     * booleans.
     */
    private ContentValues createContent(Message message) {
        ContentValues values = new ContentValues();
        values.put(MESSAGE_UID, message.getUid());
        values.put(MESSAGE_OLD_UID, message.getOldUid());
        values.put(MESSAGE_RECEIVER, message.getUidReceiver());
        values.put(MESSAGE_SENDER, message.getUidSender());
        values.put(MESSAGE_CHAT_UID, message.getUidChat());
        values.put(MESSAGE_MESSAGE, message.getMessage());
        values.put(TYPE, "" + message.getType());
        values.put(STATUS, "" + message.getStatus());
        values.put(TOKENS, "" + message.getTokens());
        values.put(TRANSACTION_COMMITTED, "" + message.getTransactionCommitted());
        values.put(MEDIA_UID, "" + message.getMediaUid());
        values.put(MEDIA_NAME, message.getMediaName());
        values.put(MEDIA_URL, message.getMediaUrl());
        values.put(MEDIA_PATH, message.getMediaPath());
        values.put(MEDIA_THUMBNAIL, message.getMediaThumbnail());
        values.put(MEDIA_CAPTION, message.getMediaCaption());
        values.put(MEDIA_DURATION, "" + message.getMediaDuration());
        values.put(MEDIA_SIZE, "" + message.getMediaSize());
        values.put(MEDIA_DOWNLOAD_STATUS, "" + message.getDownloadStatus());
        values.put(DESTROY, "" + message.getDestroy());
        values.put(NEED_PUSH, "" + message.isNeedPush());
        values.put(RECEIVE_TIMESTAMP, "" + message.getReceiveTimestamp());
        values.put(READ_TIMESTAMP, "" + message.getReadTimestamp());
        values.put(CREATE_DATE, "" + message.getCreateDate());
        return values;
    }

    /**
     * Counts rows where the given user is receiver with destroy above zero, or is sender with
     * destroy above zero and download status 97; any status on the receiver side qualifies.
     */
    public int countDestroyableMessages(String sender) {
        int destroyableMessages = 0;
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME_MESSAGES + " WHERE (" + MESSAGE_RECEIVER + " =? AND " + DESTROY + " > 0) OR (" + MESSAGE_SENDER + " =? AND " + DESTROY + " > 0 AND " + MEDIA_DOWNLOAD_STATUS + " =?)", new String[]{sender, sender, "97"});
            if (cursor != null) {
                destroyableMessages = cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return destroyableMessages;
    }

    /**
     * Works in three steps: delete the media files of the matching rows, delete the rows, then
     * refresh or remove the chat. The file step must come first because the paths are read from
     * the rows being deleted.
     */
    public boolean destroyDestroyableMessages(String sender) {
        int destroyedMessages = 0;
        Cursor cursor = null;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // Selects receiver rows only when their download status is 93, the value
            // updateUploadCompleted writes, and sender rows at status 97.
            cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME_MESSAGES + " WHERE (" + MESSAGE_RECEIVER + " =? AND " + DESTROY + " > 0 AND " + MEDIA_DOWNLOAD_STATUS + "=?) OR (" + MESSAGE_SENDER + " =? AND " + DESTROY + " > 0 AND " + MEDIA_DOWNLOAD_STATUS + " =?)", new String[]{sender, "93", sender, "97"});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    // Position 14 is the media path column in SELECT * order.
                    String mediaPath = cursor.getString(14);
                    Utils.deleteExternalStorageFile(mediaPath);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }

        try {
            // The row delete matches receiver rows by message type 6 or 7 rather than by download
            // status, so the set of deleted rows can differ from the set whose files were removed.
            destroyedMessages = db.delete(TABLE_NAME_MESSAGES,
                    "(" + MESSAGE_RECEIVER + " =? AND " + DESTROY + " > 0 AND (" + TYPE + " =? OR " + TYPE + " =?)) OR (" + MESSAGE_SENDER + " =? AND " + DESTROY + " > 0 AND " + MEDIA_DOWNLOAD_STATUS + " =?)",
                    new String[]{
                            sender,
                            "6",
                            "7",
                            sender,
                            "97",
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Chat bookkeeping runs only when something was actually deleted.
        if (destroyedMessages > 0) {
            // The sender argument is used as the chat uid to look up the chat here.
            Chat c = getChat(sender);
            NewStructure listMessages = getConversation(c.getUid());
            // An empty conversation has no date headers either, so size 0 means no messages remain
            // and the chat row is removed.
            if (listMessages.size() == 0) {
                deleteChat(c.getUid());
            } else {
                // Each date header is followed by the row that produced it, so the last entry of
                // the conversation is always a real message.
                int lastPosition = listMessages.size() - 1;
                Message lastMessage = listMessages.get(lastPosition);
                c.setLastMessage(lastMessage.getUid());
                c.setLastMessageStatus(lastMessage.getStatus());
                c.setUnReadMessages(getChatsUnRead(c.getUid()));
                c.setTokensCount(getChatsUnTokens(c.getUid()));
                insertOrUpdateChat(c);
            }
        }
        return destroyedMessages > 0;
    }

    /**
     * Inserts the row, then recomputes the owning chat and finally triggers a wallet refresh for
     * token-related messages. A duplicate message uid makes db.insert return -1 and skips the chat
     * step.
     */
    private boolean insertMessage(Message message) {
        long rowInsertId = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            //create insert content to include in the DB
            ContentValues values = createContent(message);
            // try to insert the content
            rowInsertId = db.insert(TABLE_NAME_MESSAGES, null, values);
            // Only a real new row updates the chat; a failed insert leaves the chat untouched.
            if (rowInsertId > 0) {
                Chat c = getChat(message.getUidChat());
                // No chat yet: the other party is the receiver unless the receiver is the stored
                // profile, in which case it is the sender; a chat is then built from that stored
                // friend.
                if (c == null) {
                    String who = message.getUidReceiver();
                    if (who.equals(getProfile().getUid())) {
                        who = message.getUidSender();
                    }
                    Friend f = getFriend(who);

                    if (f != null) {
                        c = f.friendToChat();
                    }
                }
                // The chat takes this message's date, uid and status as its latest, and both
                // counters are recomputed from the message table, which already contains the new
                // row.
                c.setDate(message.getCreateDate());
                c.setLastMessage(message.getUid());
                c.setLastMessageStatus(message.getStatus());
                c.setUnReadMessages(getChatsUnRead(c.getUid()));
                c.setTokensCount(getChatsUnTokens(c.getUid()));
                insertOrUpdateChat(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Kept in its own try so an exception in the chat step above does not skip the wallet
        // refresh.
        try {
            // token messages refresh the wallet from the server
            if (message.getType() == 8
                    || message.getType() == 9
                    || message.getTokens() > 0) {
                getWalletData();
            }
        } catch (Exception ignore) {

        }
        return rowInsertId != -1;
    }

    /**
     * Returns null when no row has this uid or a numeric column fails to parse.
     */
    public Message getMessage(String uid) {
        Message message = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME_MESSAGES, COLUMNS_MESSAGES, MESSAGE_UID + "=?", new String[]{uid}, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // The status column is parsed as an index into MessageStatus.values(), so stored
                // statuses must be valid positions in that enum.
                Message.BuilderMessage builder = new Message.BuilderMessage(Message.MESSAGE_IN)
                        .setUIDMessage(cursor.getString(1))
                        .setOldUIDMessage(cursor.getString(2))
                        .setUIDReceiver(cursor.getString(3))
                        .setUIDSender(cursor.getString(4))
                        .setUIDChat(cursor.getString(5))
                        .setMessage(cursor.getString(6))
                        .setType(Integer.parseInt(cursor.getString(7)))
                        .setStatus(MessageStatus.values()[Integer.parseInt(cursor.getString(8))])
                        .setTokens(Integer.parseInt(cursor.getString(9)))
                        .setTransactionCommitted(cursor.getString(10).equals("true"))
                        .setMediaUid(cursor.getString(11))
                        .setMediaName(cursor.getString(12))
                        .setMediaUrl(cursor.getString(13))
                        .setMediaPath(cursor.getString(14))
                        .setMediaThumbnail(cursor.getString(15))
                        .setMediaCaption(cursor.getString(16))
                        .setMediaDuration(Integer.parseInt(cursor.getString(17)))
                        .setMediaSize(Integer.parseInt(cursor.getString(18)))
                        .setMediaDownloadStatus(Integer.parseInt(cursor.getString(19)))
                        .setDestroy(Integer.parseInt(cursor.getString(20)))
                        .setPush(Boolean.parseBoolean(cursor.getString(21)))
                        .setReceiveTimestamp(Long.parseLong(cursor.getString(22)))
                        .setReadTimestamp(Long.parseLong(cursor.getString(23)))
                        .setDate(Long.parseLong(cursor.getString(24)));
                message = builder.build();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return message;
    }

    /**
     * Same mapping as getMessage but matched on the earlier uid; with several matches the first
     * row returned is used.
     */
    public Message getMessageByOldUid(String oldUUID) {
        Message message = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME_MESSAGES, COLUMNS_MESSAGES, MESSAGE_OLD_UID + "=?", new String[]{oldUUID}, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                Message.BuilderMessage builder = new Message.BuilderMessage(Message.MESSAGE_IN)
                        .setUIDMessage(cursor.getString(1))
                        .setOldUIDMessage(cursor.getString(2))
                        .setUIDReceiver(cursor.getString(3))
                        .setUIDSender(cursor.getString(4))
                        .setUIDChat(cursor.getString(5))
                        .setMessage(cursor.getString(6))
                        .setType(Integer.parseInt(cursor.getString(7)))
                        .setStatus(MessageStatus.values()[Integer.parseInt(cursor.getString(8))])
                        .setTokens(Integer.parseInt(cursor.getString(9)))
                        .setTransactionCommitted(cursor.getString(10).equals("true"))
                        .setMediaUid(cursor.getString(11))
                        .setMediaName(cursor.getString(12))
                        .setMediaUrl(cursor.getString(13))
                        .setMediaPath(cursor.getString(14))
                        .setMediaThumbnail(cursor.getString(15))
                        .setMediaCaption(cursor.getString(16))
                        .setMediaDuration(Integer.parseInt(cursor.getString(17)))
                        .setMediaSize(Integer.parseInt(cursor.getString(18)))
                        .setMediaDownloadStatus(Integer.parseInt(cursor.getString(19)))
                        .setDestroy(Integer.parseInt(cursor.getString(20)))
                        .setPush(Boolean.parseBoolean(cursor.getString(21)))
                        .setReceiveTimestamp(Long.parseLong(cursor.getString(22)))
                        .setReadTimestamp(Long.parseLong(cursor.getString(23)))
                        .setDate(Long.parseLong(cursor.getString(24)));
                message = builder.build();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return message;
    }

    /**
     * Newest message among types 0, 2, 4, 6, 8 and 9 across all chats, ordered by creation date
     * text; null when none match.
     */
    public Message getLastMessage() {
        Message message = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            String typeMessageIN = "0";
            String typeImageIN = "2";
            String typeVideoIN = "4";
            String typeSoundIN = "6";
            String typeTokenIN = "8";
            String typeTokenCOMMITED = "9";

            // The type numbers are concatenated into the selection with no bound arguments, hence
            // the null argument array.
            cursor = db.query(TABLE_NAME_MESSAGES, COLUMNS_MESSAGES, TYPE + " = " + typeMessageIN
                            + " OR " + TYPE + " = " + typeImageIN
                            + " OR " + TYPE + " = " + typeVideoIN
                            + " OR " + TYPE + " = " + typeSoundIN
                            + " OR " + TYPE + " = " + typeTokenIN
                            + " OR " + TYPE + " = " + typeTokenCOMMITED
                    , null, null, null, CREATE_DATE + " DESC");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                Message.BuilderMessage builder = new Message.BuilderMessage(Message.MESSAGE_IN)
                        .setUIDMessage(cursor.getString(1))
                        .setOldUIDMessage(cursor.getString(2))
                        .setUIDReceiver(cursor.getString(3))
                        .setUIDSender(cursor.getString(4))
                        .setUIDChat(cursor.getString(5))
                        .setMessage(cursor.getString(6))
                        .setType(Integer.parseInt(cursor.getString(7)))
                        .setStatus(MessageStatus.values()[Integer.parseInt(cursor.getString(8))])
                        .setTokens(Integer.parseInt(cursor.getString(9)))
                        .setTransactionCommitted(cursor.getString(10).equals("true"))
                        .setMediaUid(cursor.getString(11))
                        .setMediaName(cursor.getString(12))
                        .setMediaUrl(cursor.getString(13))
                        .setMediaPath(cursor.getString(14))
                        .setMediaThumbnail(cursor.getString(15))
                        .setMediaCaption(cursor.getString(16))
                        .setMediaDuration(Integer.parseInt(cursor.getString(17)))
                        .setMediaSize(Integer.parseInt(cursor.getString(18)))
                        .setMediaDownloadStatus(Integer.parseInt(cursor.getString(19)))
                        .setDestroy(Integer.parseInt(cursor.getString(20)))
                        .setPush(Boolean.parseBoolean(cursor.getString(21)))
                        .setReceiveTimestamp(Long.parseLong(cursor.getString(22)))
                        .setReadTimestamp(Long.parseLong(cursor.getString(23)))
                        .setDate(Long.parseLong(cursor.getString(24)));
                message = builder.build();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return message;
    }

    /**
     * Updates by uid and then makes this message the chat's latest, with its date, even when it is
     * older than other messages in the chat.
     */
    private boolean updateMessage(Message message) {
        int rowsAffected = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            //create insert content to include in the DB
            ContentValues values = createContent(message);
            rowsAffected = db.update(TABLE_NAME_MESSAGES, values, MESSAGE_UID + "=?", new String[]{message.getUid()});
            // The counters are recomputed after the update, so a status change away from
            // EVENT_ARRIVE lowers the unread count right away.
            if (rowsAffected > 0) {
                Chat c = getChat(message.getUidChat());
                c.setDate(message.getCreateDate());
                c.setLastMessage(message.getUid());
                c.setLastMessageStatus(message.getStatus());
                c.setUnReadMessages(getChatsUnRead(c.getUid()));
                c.setTokensCount(getChatsUnTokens(c.getUid()));
                insertOrUpdateChat(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // token messages refresh the wallet from the server
            if (message.getType() == 8
                    || message.getType() == 9
                    || message.getTokens() > 0) {
                getWalletData();
            }
        } catch (Exception ignore) {

        }

        return rowsAffected > 0;
    }

    /**
     * Rewrites the row currently stored under oldUID with newMessage, including its uid, so the
     * message changes identity; unlike the single-argument update, it does not trigger a wallet
     * refresh.
     */
    public boolean updateMessage(Message newMessage, String oldUID) {
        int rowsAffected = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            //create insert content to include in the DB
            ContentValues values = createContent(newMessage);
            // Matching on oldUID is what lets the new uid be written into the same row.
            rowsAffected = db.update(TABLE_NAME_MESSAGES, values, MESSAGE_UID + "=?", new String[]{oldUID});
            if (rowsAffected > 0) {
                Chat c = getChat(newMessage.getUidChat());
                c.setDate(newMessage.getCreateDate());
                c.setLastMessage(newMessage.getUid());
                c.setLastMessageStatus(newMessage.getStatus());
                c.setUnReadMessages(getChatsUnRead(c.getUid()));
                c.setTokensCount(getChatsUnTokens(c.getUid()));
                insertOrUpdateChat(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsAffected > 0;
    }

    /**
     * Deletes one message and then either refreshes or removes its chat.
     */
    public boolean deleteMessage(String uid) {
        int rowsAffected = -1;
        // Read before the delete because the chat uid can no longer be looked up afterwards.
        Message message = getMessage(uid);
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            rowsAffected = db.delete(TABLE_NAME_MESSAGES, MESSAGE_UID + "=?", new String[]{uid});
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (rowsAffected > 0) {
            // A positive row count means the row existed before the delete.
            Chat c = getChat(message.getUidChat());
            NewStructure listMessages = getConversation(c.getUid());
            if (listMessages.size() == 0) {
                deleteChat(c.getUid());
            } else {
                int lastPosition = listMessages.size() - 1;
                Message lastMessage = listMessages.get(lastPosition);
                c.setLastMessage(lastMessage.getUid());
                c.setLastMessageStatus(lastMessage.getStatus());
                c.setUnReadMessages(getChatsUnRead(c.getUid()));
                c.setTokensCount(getChatsUnTokens(c.getUid()));
                insertOrUpdateChat(c);
            }
        }
        return rowsAffected > 0;
    }

    /**
     * Update when the uid is already stored, insert otherwise; both paths refresh the chat.
     */
    public boolean insertOrUpdateMessage(Message message) {
        return checkMessage(message.getUid()) ? updateMessage(message) : insertMessage(message);
    }

    /**
     * Total number of stored messages across all chats; 0 when empty or on error.
     */
    public int getConversation() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME_MESSAGES, null);
            if (cursor == null || cursor.getCount() <= 0) {
                return 0;
            }
            return cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return 0;
    }

    /**
     * Count of one chat's messages; date headers are not included, unlike the size of
     * getConversation.
     */
    public int getConversationCount(String chatUid) {
        int contador = 0;
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME_MESSAGES + " WHERE " + MESSAGE_CHAT_UID + " = ? ORDER BY " + CREATE_DATE + " ASC", new String[]{chatUid});
            if (cursor != null && cursor.getCount() > 0) {
                contador = cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return contador;
    }

    /**
     * Builds one chat's list oldest first with a date-header entry before the first message of
     * each day. For messages on day A, A and B the list is header A, m1, m2, header B, m3.
     */
    public NewStructure getConversation(String chatUid) {
        NewStructure list = new NewStructure();
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME_MESSAGES + " WHERE " + MESSAGE_CHAT_UID + " = ? ORDER BY " + CREATE_DATE + " ASC", new String[]{chatUid});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                // cal1 holds the day of the last header written, cal2 the current row's day; both
                // use the device's default time zone.
                Calendar cal1 = Calendar.getInstance();
                Calendar cal2 = Calendar.getInstance();
                Long timeStamp = Long.parseLong(cursor.getString(24));
                Timestamp stamp = new Timestamp(timeStamp);
                Date date = new Date(stamp.getTime());
                cal1.setTime(date);
                cal2.setTime(date);

                // The first row always gets a header, so a non-empty list starts with a date
                // entry.
                Message firstDate = new Message.BuilderMessage(Message.MESSAGE_DATE)
                        .setUIDReceiver(cursor.getString(3))
                        .setUIDSender(cursor.getString(4))
                        .setUIDChat(cursor.getString(5))
                        .setDate(Long.parseLong(cursor.getString(24)))
                        .build();
                list.add(firstDate);

                do {
                    Long timeStampActual = Long.parseLong(cursor.getString(24));
                    Timestamp stampActual = new Timestamp(timeStampActual);
                    Date dateActual = new Date(stampActual.getTime());
                    cal2.setTime(dateActual);
                    // Two timestamps share a day only when both year and day of year match, so 31
                    // December and 1 January count as different days.
                    boolean sameDay = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                            cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
                    // On a new day a header is added and cal1 moves to that day, so the next
                    // header appears only at the following day change.
                    if (!sameDay) {
                        Message dateMessage = new Message.BuilderMessage(Message.MESSAGE_DATE)
                                .setUIDReceiver(cursor.getString(3))
                                .setUIDSender(cursor.getString(4))
                                .setUIDChat(cursor.getString(5))
                                .setDate(Long.parseLong(cursor.getString(24)))
                                .build();
                        list.add(dateMessage);
                        cal1.setTime(dateActual);
                    }

                    Message.BuilderMessage builder = new Message.BuilderMessage(Message.MESSAGE_IN)
                            .setUIDMessage(cursor.getString(1))
                            .setOldUIDMessage(cursor.getString(2))
                            .setUIDReceiver(cursor.getString(3))
                            .setUIDSender(cursor.getString(4))
                            .setUIDChat(cursor.getString(5))
                            .setMessage(cursor.getString(6))
                            .setType(Integer.parseInt(cursor.getString(7)))
                            .setStatus(MessageStatus.values()[Integer.parseInt(cursor.getString(8))])
                            .setTokens(Integer.parseInt(cursor.getString(9)))
                            .setTransactionCommitted(cursor.getString(10).equals("true"))
                            .setMediaUid(cursor.getString(11))
                            .setMediaName(cursor.getString(12))
                            .setMediaUrl(cursor.getString(13))
                            .setMediaPath(cursor.getString(14))
                            .setMediaThumbnail(cursor.getString(15))
                            .setMediaCaption(cursor.getString(16))
                            .setMediaDuration(Integer.parseInt(cursor.getString(17)))
                            .setMediaSize(Integer.parseInt(cursor.getString(18)))
                            .setMediaDownloadStatus(Integer.parseInt(cursor.getString(19)))
                            .setDestroy(Integer.parseInt(cursor.getString(20)))
                            .setPush(Boolean.parseBoolean(cursor.getString(21)))
                            .setReceiveTimestamp(Long.parseLong(cursor.getString(22)))
                            .setReadTimestamp(Long.parseLong(cursor.getString(23)))
                            .setDate(Long.parseLong(cursor.getString(24)));
                    Message message = builder.build();
                    list.add(message);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    /**
     * Returns one page of 50 messages counted back from the newest, in oldest-first order, with
     * the same day headers as getConversation. An offset of "0" gives the newest 50 and "50" the
     * 50 before them.
     */
    public NewStructure getConversationLimiteTo(String chatUid, String offsetNumber) {
        NewStructure list = new NewStructure();
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            // offsetNumber is concatenated into the SQL, so it must be the text of a whole number.
            cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME_MESSAGES + " WHERE " + MESSAGE_CHAT_UID + " = ? ORDER BY " + CREATE_DATE + " DESC LIMIT 50  OFFSET " + offsetNumber, new String[]{chatUid});
            if (cursor != null && cursor.getCount() > 0) {
                // The query runs newest first, so moving to the last row and walking backwards
                // yields the page oldest first.
                cursor.moveToLast();
                // A full page of 50 is taken to mean older messages may exist and starts the list
                // with a load-earlier entry instead of a date header; a chat of exactly 50
                // messages also gets this entry.
                if (cursor.getCount() == 50) {
                    Message messageLoadLast = new Message.BuilderMessage(Message.LOAD_EARLIER_MESSAGE)
                            .setUIDReceiver(cursor.getString(3))
                            .setUIDSender(cursor.getString(4))
                            .setUIDChat(cursor.getString(5))
                            .build();
                    list.add(messageLoadLast);
                } else {
                    Message firstDate = new Message.BuilderMessage(Message.MESSAGE_DATE)
                            .setUIDReceiver(cursor.getString(3))
                            .setUIDSender(cursor.getString(4))
                            .setUIDChat(cursor.getString(5))
                            .setDate(Long.parseLong(cursor.getString(24)))
                            .build();
                    list.add(firstDate);
                }

                // Starting cal1 at the oldest row of the page means a header appears only when the
                // day changes within the page.
                Calendar cal1 = Calendar.getInstance();
                Calendar cal2 = Calendar.getInstance();
                Long timeStamp = Long.parseLong(cursor.getString(24));
                Timestamp stamp = new Timestamp(timeStamp);
                Date date = new Date(stamp.getTime());
                cal1.setTime(date);
                cal2.setTime(date);

                // Walks toward newer rows until moveToPrevious passes the first row.
                do {
                    Long timeStampActual = Long.parseLong(cursor.getString(24));
                    Timestamp stampActual = new Timestamp(timeStampActual);
                    Date dateActual = new Date(stampActual.getTime());
                    cal2.setTime(dateActual);
                    boolean sameDay = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                            cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
                    if (!sameDay) {
                        Message dateMessage = new Message.BuilderMessage(Message.MESSAGE_DATE)
                                .setUIDReceiver(cursor.getString(3))
                                .setUIDSender(cursor.getString(4))
                                .setUIDChat(cursor.getString(5))
                                .setDate(Long.parseLong(cursor.getString(24)))
                                .build();
                        list.add(dateMessage);
                        cal1.setTime(dateActual);
                    }

                    Message.BuilderMessage builder = new Message.BuilderMessage(Message.MESSAGE_IN)
                            .setUIDMessage(cursor.getString(1))
                            .setOldUIDMessage(cursor.getString(2))
                            .setUIDReceiver(cursor.getString(3))
                            .setUIDSender(cursor.getString(4))
                            .setUIDChat(cursor.getString(5))
                            .setMessage(cursor.getString(6))
                            .setType(Integer.parseInt(cursor.getString(7)))
                            .setStatus(MessageStatus.values()[Integer.parseInt(cursor.getString(8))])
                            .setTokens(Integer.parseInt(cursor.getString(9)))
                            .setTransactionCommitted(cursor.getString(10).equals("true"))
                            .setMediaUid(cursor.getString(11))
                            .setMediaName(cursor.getString(12))
                            .setMediaUrl(cursor.getString(13))
                            .setMediaPath(cursor.getString(14))
                            .setMediaThumbnail(cursor.getString(15))
                            .setMediaCaption(cursor.getString(16))
                            .setMediaDuration(Integer.parseInt(cursor.getString(17)))
                            .setMediaSize(Integer.parseInt(cursor.getString(18)))
                            .setMediaDownloadStatus(Integer.parseInt(cursor.getString(19)))
                            .setDestroy(Integer.parseInt(cursor.getString(20)))
                            .setPush(Boolean.parseBoolean(cursor.getString(21)))
                            .setReceiveTimestamp(Long.parseLong(cursor.getString(22)))
                            .setReadTimestamp(Long.parseLong(cursor.getString(23)))
                            .setDate(Long.parseLong(cursor.getString(24)));
                    Message message = builder.build();
                    list.add(message);
                } while (cursor.moveToPrevious());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    /**
     * Counts this chat's messages created before the given message, which is its index among
     * messages in ascending date order, ignoring date headers; -1 on error.
     */
    public int getMessagePosition(Message message) {
        int position = -1;
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            cursor = db.rawQuery("SELECT COUNT(*) as messages_before FROM " + TABLE_NAME_MESSAGES + " WHERE " + MESSAGE_CHAT_UID + " = ? AND " + CREATE_DATE + " < " + message.getCreateDate() + " ORDER BY " + CREATE_DATE + " ASC", new String[]{String.valueOf(message.getUidChat())});
            cursor.moveToFirst();
            position = cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return position;
    }

    /**
     * Deletes only the messages of the chat; the chat row and its counters are left as they are.
     */
    public boolean deleteConversation(String uid) {
        int rowsAffected = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            rowsAffected = db.delete(TABLE_NAME_MESSAGES, MESSAGE_CHAT_UID + "=?", new String[]{uid});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsAffected > 0;
    }


    /**
     * True when a message row with this uid exists.
     */
    public boolean checkMessage(String uid) {
        boolean isMessage = false;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            String SELECT_QUERY = "SELECT * FROM " + TABLE_NAME_MESSAGES + " WHERE " + MESSAGE_UID + " = ?";
            cursor = db.rawQuery(SELECT_QUERY, new String[]{uid});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    isMessage = true;
                } else {
                    isMessage = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return isMessage;
    }

    /**
     * Finds the message by its earlier uid, rebuilds it with the given download status and stores
     * it through updateMessage, which also refreshes the chat; nothing happens when no row
     * matches.
     */
    private void updateUpload(String oldMessageUID, int uploadStatus) {
        Message auxiliar = getMessageByOldUid(oldMessageUID);
        if (auxiliar != null) {
            Message.BuilderMessage builder = auxiliar.bm;
            builder.downloadStatus = uploadStatus;
            auxiliar = builder.build();
            updateMessage(auxiliar);
        }
    }

    /**
     * Marks the upload as running with status 94.
     */
    public void updateUploadInProgress(String oldMessageUID) {
        updateUpload(oldMessageUID, 94);
    }

    /**
     * Marks the upload as failed with status 92.
     */
    public void updateUploadFailed(String oldMessageUID) {
        updateUpload(oldMessageUID, 92);
    }

    /**
     * Status 93 is the value destroyDestroyableMessages requires before deleting a receiver-side
     * media file.
     */
    public void updateUploadCompleted(String oldMessageUID) {
        updateUpload(oldMessageUID, 93);
    }

    /**
     * Only the creation date is converted with "" +; the other fields go in as the model returns
     * them.
     */
    private ContentValues createContent(Friend friend) {
        ContentValues values = new ContentValues();
        values.put(FRIEND_UID, friend.getUid());
        values.put(FRIENDS_USERNAME, friend.getUsername());
        values.put(FRIENDS_FRIEND_STATUS, friend.getStatus());
        values.put(FRIENDS_IMAGE_PATH, friend.getPhotoPath());
        values.put(FRIENDS_IMAGE_URL, friend.getPhotoUrl());
        values.put(CREATE_DATE, "" + friend.getCreateDate());
        values.put(FRIENDS_PUBLIC_KEY, friend.getPublicKey());
        return values;
    }

    /**
     * Unlike insertWallet this uses an exclusive transaction and ends it in finally, so if
     * setTransactionSuccessful is not reached the insert is rolled back.
     */
    private boolean insertFriend(Friend friend) {
        long rowInsertId = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            //create insert content to include in the DB
            ContentValues values = createContent(friend);
            // try to insert the content
            rowInsertId = db.insert(TABLE_NAME_FRIENDS, null, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return rowInsertId != -1;
    }

    /**
     * Exceptions are dropped without printing; the result is true only if a row changed.
     */
    private boolean updateFriend(Friend friend) {
        int rowsAffected = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            //create insert content to include in the DB
            ContentValues values = createContent(friend);
            rowsAffected = db.update(TABLE_NAME_FRIENDS, values, FRIEND_UID + "=?", new String[]{friend.getUid()});
        } catch (Exception ignore) {
        }
        return rowsAffected > 0;
    }

    /**
     * Removes the friend row only; chats and messages with that friend stay.
     */
    public boolean deleteFriend(String uid) {
        int rowsAffected = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            rowsAffected = db.delete(TABLE_NAME_FRIENDS, FRIEND_UID + "=?", new String[]{uid});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsAffected > 0;
    }


    /**
     * The write result is discarded, so callers cannot tell whether it succeeded.
     */
    public void insertOrUpdateFriend(Friend friend) {
        if (checkFriend(friend.getUid())) {
            updateFriend(friend);
        } else {
            insertFriend(friend);
        }
    }

    /**
     * Null when absent or when the creation date fails to parse.
     */
    public Friend getFriend(String uid) {
        Friend friend = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME_FRIENDS, COLUMNS_FRIENDS, FRIEND_UID + "=?", new String[]{uid}, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                friend = new Friend(
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5),
                        Long.parseLong(cursor.getString(6)),
                        cursor.getString(7)
                );

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return friend;
    }

    /**
     * Sorted by username ignoring case; with withSupport false the row whose uid is the literal
     * below is skipped, every other row is kept.
     */
    public ArrayList<Friend> getAllFriend(boolean withSupport) {
        ArrayList<Friend> arrayList = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME_FRIENDS + " ORDER BY " + FRIENDS_USERNAME + " COLLATE NOCASE ASC ", null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    if (withSupport) {
                        arrayList.add(new Friend(
                                cursor.getString(1),
                                cursor.getString(2),
                                cursor.getString(3),
                                cursor.getString(4),
                                cursor.getString(5),
                                Long.parseLong(cursor.getString(6)),
                                cursor.getString(7)
                        ));
                    } else {
                        // Exact, case-sensitive comparison with the uid column.
                        if (!cursor.getString(1).equals("ThisIsTheTiponSupport0")) {
                            arrayList.add(new Friend(
                                    cursor.getString(1),
                                    cursor.getString(2),
                                    cursor.getString(3),
                                    cursor.getString(4),
                                    cursor.getString(5),
                                    Long.parseLong(cursor.getString(6)),
                                    cursor.getString(7)
                            ));
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return arrayList;
    }


    /**
     * Prefix search on username: the parameter gets a trailing %, so "an" matches "anna" and,
     * since SQLite LIKE ignores ASCII case by default, "Andrew"; % or _ inside the parameter also
     * act as wildcards. The public key is not copied.
     */
    public ArrayList<Friend> getFriendsLike(String param) {
        ArrayList<Friend> contactList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        String SELECT_QUERY = "SELECT * FROM " + TABLE_NAME_FRIENDS + " WHERE " + FRIENDS_USERNAME + " LIKE ?";
        dbCursor = db.rawQuery(SELECT_QUERY, new String[]{param + "%"});
        int noOfScorer = 0;
        try {
            if (dbCursor.getCount() > 0) {
                dbCursor.moveToFirst();
                // The counter stops the loop after getCount rows even if isAfterLast were never
                // reached.
                while (!dbCursor.isAfterLast() && noOfScorer < dbCursor.getCount()) {
                    noOfScorer++;
                    Friend tempFriend = new Friend();
                    tempFriend.setUid(dbCursor.getString(1));
                    tempFriend.setUsername(dbCursor.getString(2));
                    tempFriend.setStatus(dbCursor.getString(3));
                    tempFriend.setPhotoPath(dbCursor.getString(4));
                    tempFriend.setPhotoUrl(dbCursor.getString(5));
                    tempFriend.setCreateDate(Long.parseLong(dbCursor.getString(6)));

                    contactList.add(tempFriend);
                    dbCursor.moveToNext();
                }
            }
        } catch (Exception e) {
        } finally {
            if (dbCursor != null) {
                dbCursor.close();
            }
        }
        return contactList;
    }

    /**
     * Prefix search on the chat name with the same LIKE rules as getFriendsLike, mapped with the
     * Chat constructor used elsewhere.
     */
    public ArrayList<Chat> getChatLike(String param) {
        ArrayList<Chat> chatList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        String SELECT_QUERY = "SELECT * FROM " + TABLE_NAME_CHAT + " WHERE " + CHAT_NAME_CHAT + " LIKE ?";
        dbCursor = db.rawQuery(SELECT_QUERY, new String[]{param + "%"});
        try {
            if (dbCursor.getCount() > 0) {
                int noOfScorer = 0;
                dbCursor.moveToFirst();
                while (!dbCursor.isAfterLast() && noOfScorer < dbCursor.getCount()) {
                    noOfScorer++;
                    Chat chat = new Chat(
                            dbCursor.getString(1),
                            dbCursor.getString(2),
                            dbCursor.getString(3),
                            Integer.parseInt(dbCursor.getString(4)),
                            Integer.parseInt(dbCursor.getString(5)),
                            Long.parseLong(dbCursor.getString(6)),
                            dbCursor.getString(7),
                            dbCursor.getString(8),
                            dbCursor.getString(9),
                            Long.parseLong(dbCursor.getString(10)));
                    chatList.add(chat);
                    dbCursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (dbCursor != null) {
                dbCursor.close();
            }
        }
        return chatList;
    }

    /**
     * True when a friend row with this uid exists.
     */
    public boolean checkFriend(String uid) {
        boolean isFriend = false;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            String SELECT_QUERY = "SELECT * FROM " + TABLE_NAME_FRIENDS + " WHERE " + FRIEND_UID + " = ?";
            cursor = db.rawQuery(SELECT_QUERY, new String[]{uid});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    isFriend = true;
                } else {
                    isFriend = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return isFriend;
    }


    /**
     * The request status is stored under the manage table's status column; the invitation and date
     * are turned into text.
     */
    private ContentValues createContent(FriendManagement management) {
        ContentValues values = new ContentValues();
        values.put(MANAGE_FRIEND_UID, management.getFriendUid());
        values.put(MANAGE_FRIEND_USERNAME, management.getFriendUsername());
        values.put(MANAGE_FRIEND_STATUS, management.getRequestStatus());
        values.put(MANAGE_IMAGE_PATH, management.getImagePath());
        values.put(MANAGE_MESSAGE, "" + management.getMsgInvitation());
        values.put(CREATE_DATE, "" + management.getCreateDate());
        return values;
    }

    /**
     * Public and not guarded by a check, so a second call for the same friend uid fails on the
     * UNIQUE constraint and returns false.
     */
    public boolean insertToManageTable(FriendManagement management) {
        long rowInsertId = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            //create insert content to include in the DB
            ContentValues values = createContent(management);
            // try to insert the content
            rowInsertId = db.insert(TABLE_NAME_MANAGE, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowInsertId != -1;
    }

    /**
     * Updates the request row of the same friend uid; true when a row changed.
     */
    private boolean updateManageTable(FriendManagement management) {
        long rowsAffected = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            //create insert content to include in the DB
            ContentValues values = createContent(management);
            rowsAffected = db.update(TABLE_NAME_MANAGE, values, MANAGE_FRIEND_UID + "=?", new String[]{management.getFriendUid()});

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsAffected > 0;
    }

    /**
     * Deletes the request and then closes the helper's database; the next getReadableDatabase or
     * getWritableDatabase call from any method opens it again.
     */
    public void deleteFromManageTable(String uid) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.delete(TABLE_NAME_MANAGE, MANAGE_FRIEND_UID + " = ?", new String[]{uid});
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.close();
    }

    /**
     * Returns an open cursor; the caller owns it and must close it.
     */
    public Cursor getAllFromManageTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        String SELECT_QUERY = "SELECT * FROM " + TABLE_NAME_MANAGE;
        return db.rawQuery(SELECT_QUERY, null);
    }

    /**
     * Counts rows for the uid and closes the cursor in both branches before returning.
     */
    public boolean checkManageTable(String uid) {
        boolean isManage;
        SQLiteDatabase db = this.getWritableDatabase();
        String SELECT_QUERY = "SELECT * FROM " + TABLE_NAME_MANAGE + " WHERE " + MANAGE_FRIEND_UID + " = ?";
        Cursor cursor = db.rawQuery(SELECT_QUERY, new String[]{String.valueOf(uid)});
        if (cursor.getCount() <= 0) {
            if (cursor != null) cursor.close();
            isManage = false;
        } else {
            if (cursor != null) cursor.close();
            isManage = true;
        }
        return isManage;
    }

    /**
     * Update when a request for this friend exists, insert otherwise; the result is discarded.
     */
    public void insertOrUpdateManage(FriendManagement friendManagement) {
        if (checkManageTable(friendManagement.getFriendUid())){
            updateManageTable(friendManagement);
        } else {
            insertToManageTable(friendManagement);
        }
    }

    /**
     * Turns each request row into a Friend, copying uid, username, the image path (set as photo
     * URL), invitation and date; the request status is not copied.
     */
    public ArrayList<Friend> getListManage() {
        ArrayList<Friend> contactList = new ArrayList<>();
        try {
            dbCursor = getAllFromManageTable();
            int noOfScorer = 0;
            if (dbCursor.getCount() > 0) {
                dbCursor.moveToFirst();
                while (!dbCursor.isAfterLast() && noOfScorer < dbCursor.getCount()) {
                    noOfScorer++;
                    Friend tempFriend = new Friend();
                    tempFriend.setUid(dbCursor.getString(1));
                    tempFriend.setUsername(dbCursor.getString(2));
                    // Position 4 is the image_path column, stored as the friend's photo URL here.
                    tempFriend.setPhotoUrl(dbCursor.getString(4));
                    tempFriend.setCreateDate(Long.parseLong(dbCursor.getString(6)));
                    tempFriend.setMsgInvitation(dbCursor.getString(5));
                    contactList.add(tempFriend);
                    dbCursor.moveToNext();
                }
            }
        } catch (Exception e) {
            // Returning from the catch still runs finally, so the shared cursor is closed and the
            // rows read so far are returned.
            return contactList;
        } finally {
            dbCursor.close();
        }
        return contactList;
    }

    /**
     * Same mapping as getListManage over the prefix search of getManageTableLike.
     */
    public ArrayList<Friend> getListManageLike(String param) {
        ArrayList<Friend> contactList = new ArrayList<>();
        try {
            dbCursor = getManageTableLike(param);
            int noOfScorer = 0;
            if (dbCursor.getCount() > 0) {
                dbCursor.moveToFirst();
                while (!dbCursor.isAfterLast() && noOfScorer < dbCursor.getCount()) {
                    noOfScorer++;
                    Friend tempFriend = new Friend();
                    tempFriend.setUid(dbCursor.getString(1));
                    tempFriend.setUsername(dbCursor.getString(2));
                    tempFriend.setPhotoUrl(dbCursor.getString(4));
                    tempFriend.setCreateDate(Long.parseLong(dbCursor.getString(6)));
                    tempFriend.setMsgInvitation(dbCursor.getString(5));
                    contactList.add(tempFriend);
                    dbCursor.moveToNext();
                }
            }
        } catch (Exception e) {
            return contactList;
        } finally {
            dbCursor.close();
        }
        return contactList;
    }

    /**
     * Prefix LIKE on the request username; the caller owns and closes the cursor.
     */
    public Cursor getManageTableLike(String param) {
        SQLiteDatabase db = this.getWritableDatabase();
        String SELECT_QUERY = "SELECT * FROM " + TABLE_NAME_MANAGE + " WHERE " + MANAGE_FRIEND_USERNAME + " LIKE ?";
        return db.rawQuery(SELECT_QUERY, new String[]{param + "%"});
    }

    /**
     * Number of request rows, or -1 if the query fails.
     */
    public int getManageCount() {
        int count = -1;
        try {
            dbCursor = getAllFromManageTable();
            count = dbCursor.getCount();
        } catch (Exception e) {
            return count;
        } finally {
            dbCursor.close();
        }
        return count;
    }

    /**
     * The four ids are stored as text and read back as long; the over-age flag is stored as "true"
     * or "false".
     */
    private ContentValues createContent(PersonalInfo pInfo) {
        ContentValues values = new ContentValues();
        values.put(PERSONAL_INFO_UID, pInfo.getUid());
        values.put(PERSONAL_INFO_CONTINENT_NAME, pInfo.getContinentName());
        values.put(PERSONAL_INFO_COUNTRY_NAME, pInfo.getCountryName());
        values.put(PERSONAL_INFO_COUNTRY_CODE, pInfo.getCountryCode());
        values.put(PERSONAL_INFO_STATE_NAME, pInfo.getStateName());
        values.put(PERSONAL_INFO_CITY_NAME, pInfo.getCityName());
        values.put(PERSONAL_INFO_CONTINENT_ID, "" + pInfo.getContinentId());
        values.put(PERSONAL_INFO_COUNTRY_ID, "" + pInfo.getCountryId());
        values.put(PERSONAL_INFO_STATE_ID, "" + pInfo.getStateId());
        values.put(PERSONAL_INFO_CITY_ID, "" + pInfo.getCityId());
        values.put(PERSONAL_INFO_FULL_NAME, pInfo.getFullName());
        values.put(PERSONAL_INFO_ADDRESS, pInfo.getAddress());
        values.put(PERSONAL_INFO_POSTAL_CODE, pInfo.getPostalCode());
        values.put(PERSONAL_INFO_PHONE, pInfo.getPhone());
        values.put(PERSONAL_INFO_EMAIL, pInfo.getEmail());
        values.put(PERSONAL_INFO_BIRTH_NAME, pInfo.getBirthDate());
        values.put(PERSONAL_INFO_IAM_OVER, "" + pInfo.isIamOver());
        return values;
    }

    /**
     * After the insert it passes the over-age flag to AppConstant.setAmOver; only this insert path
     * does that, the update path does not.
     */
    private boolean insertPersonalInfo(PersonalInfo information) {
        long rowInsertId = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            //create insert content to include in the DB
            ContentValues values = createContent(information);
            // try to insert the content
            rowInsertId = db.insert(TABLE_NAME_PERSONAL_INFO, null, values);
            AppConstant.setAmOver(information.isIamOver());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowInsertId != -1;
    }

    /**
     * Rewrites the row with the same personal-info uid; true when a row changed.
     */
    private boolean updatePersonalInfo(PersonalInfo information) {
        int rowsAffected = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            //create insert content to include in the DB
            ContentValues values = createContent(information);
            rowsAffected = db.update(TABLE_NAME_PERSONAL_INFO, values, PERSONAL_INFO_UID + "=?", new String[]{information.getUid()});

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsAffected > 0;
    }

    /**
     * True when a row with this uid was removed.
     */
    public boolean deletePersonalInfo(String uid) {
        int rowsAffected = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            rowsAffected = db.delete(TABLE_NAME_PERSONAL_INFO, PERSONAL_INFO_UID + "=?", new String[]{uid});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsAffected > 0;
    }

    /**
     * Update when the uid exists, otherwise insert, which is the only path that also calls
     * AppConstant.setAmOver.
     */
    public void insertOrUpdatePersonalInfo(PersonalInfo information) {
        if (checkPersonalInfo(information.getUid())) {
            updatePersonalInfo(information);
        } else {
            insertPersonalInfo(information);
        }
    }

    /**
     * True when a personal-info row with this uid exists.
     */
    public boolean checkPersonalInfo(String uid) {
        boolean is = false;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            String SELECT_QUERY = "SELECT * FROM " + TABLE_NAME_PERSONAL_INFO + " WHERE " + PERSONAL_INFO_UID + " = ?";
            cursor = db.rawQuery(SELECT_QUERY, new String[]{uid});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    is = true;
                } else {
                    is = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return is;
    }

    /**
     * Null when absent or when one of the four id columns fails to parse as long.
     */
    public PersonalInfo getPersonalInfo(String uid) {
        PersonalInfo info = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME_PERSONAL_INFO, COLUMNS_PERSONAL_INFO, PERSONAL_INFO_UID + "=?", new String[]{uid}, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                info = new PersonalInfo(
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5),
                        cursor.getString(6),
                        Long.parseLong(cursor.getString(7)),
                        Long.parseLong(cursor.getString(8)),
                        Long.parseLong(cursor.getString(9)),
                        Long.parseLong(cursor.getString(10)),
                        cursor.getString(11),
                        cursor.getString(12),
                        cursor.getString(13),
                        cursor.getString(14),
                        cursor.getString(15),
                        cursor.getString(16),
                        Boolean.parseBoolean(cursor.getString(17))
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return info;
    }

    /**
     * All rows in storage order; a row that fails to parse ends the loop, leaving the earlier rows
     * in the list.
     */
    public ArrayList<PersonalInfo> getAllPersonalInfo() {
        ArrayList<PersonalInfo> arrayList = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME_PERSONAL_INFO, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    PersonalInfo info = new PersonalInfo(
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getString(4),
                            cursor.getString(5),
                            cursor.getString(6),
                            Long.parseLong(cursor.getString(7)),
                            Long.parseLong(cursor.getString(8)),
                            Long.parseLong(cursor.getString(9)),
                            Long.parseLong(cursor.getString(10)),
                            cursor.getString(11),
                            cursor.getString(12),
                            cursor.getString(13),
                            cursor.getString(14),
                            cursor.getString(15),
                            cursor.getString(16),
                            Boolean.parseBoolean(cursor.getString(17))
                    );
                    arrayList.add(info);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return arrayList;
    }

    /**
     * The card type is put as a number and stored as its text, which getCardByType matches with
     * type + "".
     */
    private ContentValues createContent(Card card) {
        ContentValues values = new ContentValues();
        values.put(CARD_UID, card.getUid());
        values.put(CARD_HOLDER_NAME, card.getHolderName());
        values.put(CARD_NUMBER, card.getNumber());
        values.put(CARD_EXPIRATION, card.getExpirationDate());
        values.put(CARD_CCV, card.getCcv());
        values.put(CARD_TYPE, card.getType());
        values.put(CARD_PAYONEER_NAME, card.getPayoneerName());
        values.put(CARD_PAYONEER_LASTNAME, card.getPayoneerLastname());
        values.put(CARD_PAYONEER_ID, card.getPayoneerId());
        return values;
    }

    /**
     * Fails with -1 on a duplicate card uid.
     */
    private boolean insertCard(Card card) {
        long rowInsertId = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            //create insert content to include in the DB
            ContentValues values = createContent(card);
            // try to insert the content
            rowInsertId = db.insert(TABLE_NAME_CARD, null, values);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowInsertId != -1;
    }

    /**
     * Exceptions are dropped silently; true only when a row changed.
     */
    private boolean updateCard(Card card) {
        int rowsAffected = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            //create insert content to include in the DB
            ContentValues values = createContent(card);
            rowsAffected = db.update(TABLE_NAME_CARD, values, CARD_UID + "=?", new String[]{card.getUid()});

        } catch (Exception ignore) {
        }
        return rowsAffected > 0;
    }

    /**
     * True when the card row with this uid was removed.
     */
    public boolean deleteCard(String uid) {
        int rowsAffected = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            rowsAffected = db.delete(TABLE_NAME_CARD, CARD_UID + "=?", new String[]{uid});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsAffected > 0;
    }


    /**
     * Update when the uid exists, insert otherwise; the result is discarded.
     */
    public void insertOrUpdateCard(Card card) {
        if (checkCard(card.getUid())) {
            updateCard(card);
        } else {
            insertCard(card);
        }
    }

    /**
     * True when a card row with this uid exists.
     */
    public boolean checkCard(String uid) {
        boolean is = false;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            String SELECT_QUERY = "SELECT * FROM " + TABLE_NAME_CARD + " WHERE " + CARD_UID + " = ?";
            cursor = db.rawQuery(SELECT_QUERY, new String[]{uid});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    is = true;
                } else {
                    is = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return is;
    }

    /**
     * Null when absent or when the type column fails to parse.
     */
    public Card getCard(String uid) {
        Card card = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME_CARD, COLUMNS_CARD, CARD_UID + "=?", new String[]{uid}, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                card = new Card(
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5),
                        Integer.parseInt(cursor.getString(6)),
                        cursor.getString(7),
                        cursor.getString(8),
                        cursor.getString(9)
                );

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return card;
    }

    /**
     * First stored card whose type is Card.TYPE_REDEEM, or null.
     */
    public Card getRedeemCard() {
        return getCardByType(Card.TYPE_REDEEM);
    }

    public Card getPaymentCard() {
        return getCardByType(Card.TYPE_PAYMENT);
    }

    /**
     * Matches the type as text and returns the first matching row; with several cards of one type
     * which comes first is not fixed by the query.
     */
    private Card getCardByType(int type) {
        Card card = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME_CARD, COLUMNS_CARD, CARD_TYPE + "=?", new String[]{type + ""}, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                card = new Card(
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5),
                        Integer.parseInt(cursor.getString(6)),
                        cursor.getString(7),
                        cursor.getString(8),
                        cursor.getString(9)
                );

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return card;
    }

    /**
     * Every stored card; a parse failure stops the loop and keeps the cards already read.
     */
    public ArrayList<Card> getAllCards() {
        ArrayList<Card> arrayList = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME_CARD, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    Card i = new Card(
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getString(4),
                            cursor.getString(5),
                            Integer.parseInt(cursor.getString(6)),
                            cursor.getString(7),
                            cursor.getString(8),
                            cursor.getString(9)
                    );
                    arrayList.add(i);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return arrayList;
    }

    /**
     * Tokens and tip figures are put as numbers and stored as their text; bought and description
     * go through "" +, so a null description is stored as "null". No creation date is written, so
     * that column stays null.
     */
    private ContentValues createContent(ProfileMedia myProfile) {
        ContentValues values = new ContentValues();
        values.put(PROFILE_MEDIA_UID, myProfile.getUid());
        values.put(PROFILE_MEDIA_OWNER_UID, myProfile.getOwnerUid());
        values.put(PROFILE_MEDIA_THUMBNAIL, myProfile.getThumbnail());
        values.put(PROFILE_MEDIA_URL, myProfile.getUrl());
        values.put(PROFILE_MEDIA_TYPE, myProfile.getType());
        values.put(PROFILE_MEDIA_TOKENS, myProfile.getTokens());
        values.put(PROFILE_MEDIA_TIPS_COUNT, myProfile.getTipsCount());
        values.put(PROFILE_MEDIA_TIPS_AMOUNT, myProfile.getTipsAmount());
        values.put(PROFILE_MEDIA_BOUGHT, "" + myProfile.isBought());
        values.put(PROFILE_MEDIA_DESCRIPTION, "" + myProfile.getDescription());
        return values;
    }

    /**
     * Checks by the pair of owner uid and media uid because the media uid alone is not unique.
     */
    public boolean insertOrUpdateProfileMedia(ProfileMedia myProfile) {
        return checkProfileMedia(myProfile.getOwnerUid(), myProfile.getUid()) ? updateProfileMedia(myProfile) : insertProfileMedia(myProfile);
    }

    /**
     * The wallet refresh below runs whether or not the insert succeeded.
     */
    private boolean insertProfileMedia(ProfileMedia myProfile) {
        long rowInsertId = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {

            //create insert content to include in the DB
            ContentValues values = createContent(myProfile);
            // try to insert the content
            rowInsertId = db.insert(TABLE_NAME_PROFILE_MEDIA, null, values);

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Exceptions while starting the request are printed and do not change the insert
            // result.
            getWalletData();
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }

        return rowInsertId != -1;
    }

    /**
     * Updates only the row matching both the media uid and the owner, then refreshes the wallet
     * the same way as the insert.
     */
    private boolean updateProfileMedia(ProfileMedia myProfile) {
        int rowsAffected = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {

            //create insert content to include in the DB
            ContentValues values = createContent(myProfile);
            rowsAffected = db.update(TABLE_NAME_PROFILE_MEDIA, values, PROFILE_MEDIA_UID + "=? AND " + PROFILE_MEDIA_OWNER_UID + " =?", new String[]{myProfile.getUid(), myProfile.getOwnerUid()});

        } catch (Exception ignore) {
            ignore.printStackTrace();
        }

        try {
            getWalletData();
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }

        return rowsAffected > 0;
    }

    /**
     * Counts the owner's media with a larger _id than this one, which is its index in a
     * newest-first list by _id; for ids 3, 5 and 9, media 5 gets 1. The count ignores media type,
     * unlike getProfileMediaByType.
     */
    public int getProfileMediaPosition(ProfileMedia media) {
        int position = -1;
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            cursor = db.rawQuery("SELECT COUNT(*) as medias_before FROM " + TABLE_NAME_PROFILE_MEDIA + " WHERE " + PROFILE_MEDIA_OWNER_UID + " = ? AND " + _ID + " > " + media.getId(), new String[]{String.valueOf(media.getOwnerUid())});
            cursor.moveToFirst();
            position = cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return position;
    }

    /**
     * True when a row matches both the media uid and the owner uid; the arguments are bound in the
     * order uid, owner.
     */
    public boolean checkProfileMedia(String ownerUid, String uid) {
        boolean exist = false;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            String SELECT_QUERY = "SELECT * FROM " + TABLE_NAME_PROFILE_MEDIA + " WHERE " + PROFILE_MEDIA_UID + " = ? AND " + PROFILE_MEDIA_OWNER_UID + " = ?";
            cursor = db.rawQuery(SELECT_QUERY, new String[]{uid, ownerUid});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    exist = true;
                } else {
                    exist = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return exist;
    }

    /**
     * Position 0, the autoincrement row id, is the first constructor argument;
     * getProfileMediaPosition compares media.getId() against this same _id column.
     */
    public ArrayList<ProfileMedia> getAllProfileMedia() {
        ArrayList<ProfileMedia> arrayList = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME_PROFILE_MEDIA, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    ProfileMedia media = new ProfileMedia(
                            cursor.getInt(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getString(4),
                            Integer.parseInt(cursor.getString(5)),
                            Integer.parseInt(cursor.getString(6)),
                            Integer.parseInt(cursor.getString(7)),
                            Integer.parseInt(cursor.getString(8)),
                            cursor.getString(9).equalsIgnoreCase("true"),
                            cursor.getString(10),
                            11);
                    arrayList.add(media);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return arrayList;
    }

    /**
     * No ORDER BY, so the order of the owner's media is not fixed by the query.
     */
    public ArrayList<ProfileMedia> getAllProfileMediaByOwner(String ownerUid) {
        ArrayList<ProfileMedia> arrayList = new ArrayList<>();

        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME_PROFILE_MEDIA + " WHERE " + PROFILE_MEDIA_OWNER_UID + " = ?", new String[]{ownerUid});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    ProfileMedia media = new ProfileMedia(
                            cursor.getInt(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getString(4),
                            Integer.parseInt(cursor.getString(5)),
                            Integer.parseInt(cursor.getString(6)),
                            Integer.parseInt(cursor.getString(7)),
                            Integer.parseInt(cursor.getString(8)),
                            cursor.getString(9).equalsIgnoreCase("true"),
                            cursor.getString(10),
                            11);
                    arrayList.add(media);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return arrayList;
    }

    /**
     * Media of type 1 for the owner, newest first.
     */
    public ArrayList<ProfileMedia> getProfileImages(String ownerUid) {
        return getProfileMediaByType(ownerUid, 1);
    }

    /**
     * Media of type 2 for the owner, newest first.
     */
    public ArrayList<ProfileMedia> getProfileVideos(String ownerUid) {
        return getProfileMediaByType(ownerUid, 2);
    }

    /**
     * Newest first by _id, which only grows, so rows added later sort first.
     */
    private ArrayList<ProfileMedia> getProfileMediaByType(String ownerUid, int mediaType) {
        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<ProfileMedia> arrayList = new ArrayList<>();
        try {
            cursor = db.query(TABLE_NAME_PROFILE_MEDIA, COLUMNS_PROFILE_MEDIA,
                    PROFILE_MEDIA_OWNER_UID + " =? AND " + PROFILE_MEDIA_TYPE + "=? ", new String[]{ownerUid, "" + mediaType},
                    null, null, _ID + " DESC", null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    ProfileMedia media = new ProfileMedia(
                            cursor.getInt(0),
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getString(4),
                            Integer.parseInt(cursor.getString(5)),
                            Integer.parseInt(cursor.getString(6)),
                            Integer.parseInt(cursor.getString(7)),
                            Integer.parseInt(cursor.getString(8)),
                            cursor.getString(9).equalsIgnoreCase("true"),
                            cursor.getString(10),
                            11);
                    arrayList.add(media);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return arrayList;
    }

    /**
     * Deletes by media uid alone, so the same uid is removed for every owner that has it.
     */
    public boolean deleteProfileMedia(String mediaUid) {
        int rowsAffected = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            rowsAffected = db.delete(TABLE_NAME_PROFILE_MEDIA, PROFILE_MEDIA_UID + "=?", new String[]{mediaUid});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsAffected > 0;
    }

    /**
     * Removes all media of one owner; true when at least one row went.
     */
    public boolean deleteAllProfileMedia(String uid) {
        int rowsAffected = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            rowsAffected = db.delete(TABLE_NAME_PROFILE_MEDIA, PROFILE_MEDIA_OWNER_UID + "=?", new String[]{uid});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsAffected > 0;
    }

    /**
     * Removes one owner's media of one type, for example all type 2 rows of that owner.
     */
    public boolean deleteAllProfileMediaByType(String uid, int mediaType) {
        int rowsAffected = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            rowsAffected = db.delete(TABLE_NAME_PROFILE_MEDIA, PROFILE_MEDIA_OWNER_UID + "=? AND " + PROFILE_MEDIA_TYPE + " =? ", new String[]{uid, "" + mediaType});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsAffected > 0;
    }

    /**
     * The type, token and date go in as the model returns them, and the out flag as a boolean,
     * which ContentValues binds as 1 or 0.
     */
    private ContentValues createContent(Statistics statistics) {
        ContentValues values = new ContentValues();
        values.put(STATISTICS_UID, statistics.getUid());
        values.put(STATISTICS_TYPE, statistics.getType());
        values.put(STATISTICS_TOKEN, statistics.getToken());
        values.put(STATISTICS_DATE, statistics.getDate());
        values.put(STATISTICS_USERNAME, statistics.getUsername());
        values.put(STATISTICS_OUT, statistics.isOut());
        return values;
    }

    /**
     * Fails with -1 on a duplicate statistics uid.
     */
    private boolean insertStatistics(Statistics statistics) {
        long rowInsertId = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            //create insert content to include in the DB
            ContentValues values = createContent(statistics);
            // try to insert the content
            rowInsertId = db.insert(TABLE_NAME_STATISTICS, null, values);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowInsertId != -1;
    }

    /**
     * Updates the row with the same statistics uid.
     */
    private boolean updateStatistics(Statistics statistics) {
        long rowsAffected = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            //create insert content to include in the DB
            ContentValues values = createContent(statistics);
            rowsAffected = db.update(TABLE_NAME_STATISTICS, values, STATISTICS_UID + "=?", new String[]{statistics.getUid()});

        } catch (Exception e) {
            e.printStackTrace();
        }
        // True unless the update threw, including when no row matched.
        return rowsAffected != -1;
    }

    /**
     * Update when the uid is stored, otherwise insert.
     */
    public boolean insertOrUpdateStatistics(Statistics statistic) {
        return checkStatistics(statistic.getUid()) ? updateStatistics(statistic) : insertStatistics(statistic);
    }

    /**
     * True when a statistics row with this uid exists.
     */
    public boolean checkStatistics(String uid) {
        boolean isStatistic = false;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            String SELECT_QUERY = "SELECT * FROM " + TABLE_NAME_STATISTICS + " WHERE " + STATISTICS_UID + " = ?";
            cursor = db.rawQuery(SELECT_QUERY, new String[]{uid});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    isStatistic = true;
                } else {
                    isStatistic = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return isStatistic;
    }

    /**
     * All rows in storage order; the out column is turned back into a boolean before building each
     * model.
     */
    public ArrayList<Statistics> getAllStatistics() {
        ArrayList<Statistics> arrayList = new ArrayList<>();

        Cursor cursor = null;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME_STATISTICS, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                do {
                    boolean bool = false;
                    // Any non-zero number counts as true, so 1 reads as true and 0 as false.
                    int out = Integer.parseInt(cursor.getString(6));
                    if (out != 0) {
                        bool = true;
                    }

                    Statistics statistics = new Statistics(
                            cursor.getString(1),
                            Integer.parseInt(cursor.getString(2)),
                            Long.parseLong(cursor.getString(3)),
                            Long.parseLong(cursor.getString(4)),
                            cursor.getString(5),
                            bool
                    );
                    arrayList.add(statistics);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return arrayList;
    }

    /**
     * Row count of the statistics table, loaded by a full SELECT rather than COUNT(*).
     */
    public int statisticsCount() {
        int count = 0;
        Cursor mCount = this.getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_NAME_STATISTICS, null);
        if (mCount != null) {
            count = mCount.getCount();
        }

        if (mCount != null) {
            mCount.close();
        }
        return count;
    }

    /**
     * Sorts by date text descending and then moves to the last row, so it returns the smallest
     * date as text; "0" when the table is empty.
     */
    public String getStatisticLasTimeStamp() {
        Cursor mCount = this.getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_NAME_STATISTICS + " ORDER BY " + STATISTICS_DATE + " DESC", null);
        String string = mCount == null || !mCount.moveToLast() ? "0" : mCount.getString(mCount.getColumnIndex(STATISTICS_DATE));
        if (mCount != null) {
            mCount.close();
        }

        return string;
    }

    /**
     * Viewers, tokens and the committed flag are stored via "" +; the other fields go in as the
     * model returns them.
     */
    private ContentValues createContent(FeedBroadcasting feedBroadcasting) {
        ContentValues values = new ContentValues();
        values.put(BROADCASTING_UID, feedBroadcasting.getUid());
        values.put(BROADCASTING_SESSION_ID, feedBroadcasting.getSessionID());
        values.put(BROADCASTING_TOKEN_ID, feedBroadcasting.getTokenID());
        values.put(BROADCASTING_VIEWERS, "" + feedBroadcasting.getViewers());
        values.put(BROADCASTING_IMAGE_URL, feedBroadcasting.getUrlThumbnail());
        values.put(BROADCASTING_IMAGE_PATH, feedBroadcasting.getPathThumbnail());
        values.put(BROADCASTING_TITLE, feedBroadcasting.getTitle());
        values.put(BROADCASTING_STATE, feedBroadcasting.getState());
        values.put(BROADCASTING_TOKENS, "" + feedBroadcasting.getTokens());
        values.put(BROADCASTING_FROM, feedBroadcasting.getFrom());
        values.put(BROADCASTING_COMMITED, "" + feedBroadcasting.isCommited());
        values.put(BROADCASTING_DATE, feedBroadcasting.getDate());
        return values;
    }

    /**
     * Fails with -1 when the broadcast uid already exists.
     */
    private boolean insertBroadcasting(FeedBroadcasting feedBroadcasting) {
        long rowInsertId = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            //create insert content to include in the DB
            ContentValues values = createContent(feedBroadcasting);
            // try to insert the content
            rowInsertId = db.insert(TABLE_NAME_BROADCASTING, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowInsertId != -1;
    }

    /**
     * Rewrites the row with the same broadcast uid; true when a row changed.
     */
    private boolean updateBroadcasting(FeedBroadcasting feedBroadcasting) {
        int rowsAffected = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            //create insert content to include in the DB
            ContentValues values = createContent(feedBroadcasting);
            rowsAffected = db.update(TABLE_NAME_BROADCASTING, values, BROADCASTING_UID + "=?", new String[]{feedBroadcasting.getUid()});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsAffected > 0;
    }

    /**
     * True when the broadcast row with this uid was removed.
     */
    public boolean deleteBroadcasting(String uid) {
        int rowsAffected = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            rowsAffected = db.delete(TABLE_NAME_BROADCASTING, BROADCASTING_UID + "=?", new String[]{uid});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowsAffected > 0;
    }

    /**
     * Removes every broadcast row from this sender; used to keep one row per sender.
     */
    public boolean deleteBroadCastingByUsername(String username) {
        int rowAffected = -1;
        SQLiteDatabase database = this.getWritableDatabase();
        try {
            rowAffected = database.delete(TABLE_NAME_BROADCASTING, BROADCASTING_FROM + "=?", new String[]{username});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rowAffected > 0;
    }


    /**
     * True when a broadcast row with this uid exists.
     */
    public boolean checkBroadcasting(String uid) {
        boolean isBroadcasting = false;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            String SELECT_QUERY = "SELECT * FROM " + TABLE_NAME_BROADCASTING + " WHERE " + BROADCASTING_UID + " = ?";
            cursor = db.rawQuery(SELECT_QUERY, new String[]{uid});
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.getCount() > 0) {
                    isBroadcasting = true;
                } else {
                    isBroadcasting = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return isBroadcasting;
    }

    /**
     * With checkByUsername true the value is matched against the sender column, otherwise against
     * the broadcast uid.
     */
    public boolean checkBroadcasting(boolean checkByUsername, String value) {
        boolean isBroadcasting = false;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            String SELECT_QUERY = "SELECT * FROM " + TABLE_NAME_BROADCASTING + " WHERE ";
            SELECT_QUERY += (!checkByUsername) ? BROADCASTING_UID + " = ?" : BROADCASTING_FROM + " = ?";
            cursor = db.rawQuery(SELECT_QUERY, new String[]{value});
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.getCount() > 0) {
                    isBroadcasting = true;
                } else {
                    isBroadcasting = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return isBroadcasting;
    }

    /**
     * Keeps one broadcast per sender: any row from this sender is removed first. If the sender's
     * old row had the same uid, it is gone by the check below and the feed is inserted fresh.
     */
    public boolean insertOrUpdateBroadcasting(FeedBroadcasting feedBroadcasting) {
        if (checkBroadcasting(true, feedBroadcasting.getFrom())) {
            deleteBroadCastingByUsername(feedBroadcasting.getFrom());
        }

       // After the sender cleanup, the update branch is reached only when a row with this uid
       // belongs to a different sender.
       return checkBroadcasting(feedBroadcasting.getUid()) ? updateBroadcasting(feedBroadcasting) : insertBroadcasting(feedBroadcasting);
    }

    /**
     * Uids of broadcasts not in state OFF, sorted as strings by the TreeSet, excluding rows whose
     * title equals the literal below.
     */
    public TreeSet<String> getAllUIDBroadcasting() {
        TreeSet<String> ts = new TreeSet<>();
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME_BROADCASTING + " WHERE " + BROADCASTING_STATE + " != 'OFF'", null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    // Position 7 is the title column.
                    if (!cursor.getString(7).equals("1Sjo_soloAl0ne")){
                        ts.add(cursor.getString(1));
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ts;
    }

    /**
     * Same filter as getAllUIDBroadcasting but returns full models; any exception is dropped and
     * the rows built so far are returned.
     */
    public ArrayList<FeedBroadcasting> getAllBroadcasting() {
        ArrayList<FeedBroadcasting> arrayList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME_BROADCASTING + " WHERE " + BROADCASTING_STATE + " != 'OFF'", null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    if (!cursor.getString(7).equals("1Sjo_soloAl0ne")) {
                        FeedBroadcasting feed = new FeedBroadcasting(
                                cursor.getString(1),
                                cursor.getString(2),
                                cursor.getString(3),
                                Integer.parseInt(cursor.getString(4)),
                                cursor.getString(5),
                                cursor.getString(6),
                                cursor.getString(7),
                                cursor.getString(8),
                                Long.parseLong(cursor.getString(9)),
                                cursor.getString(10),
                                Boolean.parseBoolean(cursor.getString(11)),
                                cursor.getString(12)
                        );
                        arrayList.add(feed);
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();
        } catch (Exception ignore) {
        }
        return arrayList;
    }

    /**
     * Prefix search on the title with no state or title-literal filter, so rows in state OFF are
     * included.
     */
    public ArrayList<FeedBroadcasting> getAllBroadcastingLike(String searchName) {
        ArrayList<FeedBroadcasting> arrayList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME_BROADCASTING + " WHERE " + BROADCASTING_TITLE + " LIKE ?", new String[]{searchName + "%"});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    FeedBroadcasting feed = new FeedBroadcasting(
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            Integer.parseInt(cursor.getString(4)),
                            cursor.getString(5),
                            cursor.getString(6),
                            cursor.getString(7),
                            cursor.getString(8),
                            Long.parseLong(cursor.getString(9)),
                            cursor.getString(10),
                            Boolean.parseBoolean(cursor.getString(11)),
                            cursor.getString(12)
                    );
                    arrayList.add(feed);
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();
        } catch (Exception ignore) {
        }
        return arrayList;
    }

    /**
     * Returns an empty FeedBroadcasting rather than null when no row matches or parsing fails.
     */
    public FeedBroadcasting getBroadcasting(String feedUid) {
        FeedBroadcasting feed = new FeedBroadcasting();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME_BROADCASTING, COLUMNS_BROADCASTING, BROADCASTING_UID + "=?", new String[]{feedUid}, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                feed = new FeedBroadcasting(
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        Integer.parseInt(cursor.getString(4)),
                        cursor.getString(5),
                        cursor.getString(6),
                        cursor.getString(7),
                        cursor.getString(8),
                        Long.parseLong(cursor.getString(9)),
                        cursor.getString(10),
                        Boolean.parseBoolean(cursor.getString(11)),
                        cursor.getString(12)
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return feed;
    }

    /**
     * Hands the helper's writable database to callers outside this class.
     */
    public SQLiteDatabase getDb() {
        return this.getWritableDatabase();
    }

    /**
     * Empties every table but keeps the schema. AUTOINCREMENT counters are not reset by DELETE, so
     * new rows continue after the old _id values; errors are ignored.
     */
    public void deleteDatabase() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("delete from " + TABLE_NAME_MESSAGES);
            db.execSQL("delete from " + TABLE_NAME_CHAT);
            db.execSQL("delete from " + TABLE_NAME_PROFILE);
            db.execSQL("delete from " + TABLE_NAME_WALLET);
            db.execSQL("delete from " + TABLE_NAME_FRIENDS);
            db.execSQL("delete from " + TABLE_NAME_SETTINGS);
            db.execSQL("delete from " + TABLE_NAME_MANAGE);
            db.execSQL("delete from " + TABLE_NAME_PERSONAL_INFO);
            db.execSQL("delete from " + TABLE_NAME_CARD);
            db.execSQL("delete from " + TABLE_NAME_STATISTICS);
            db.execSQL("delete from " + TABLE_NAME_PROFILE_MEDIA);
            db.execSQL("delete from " + TABLE_NAME_BROADCASTING);
        } catch (Exception ignore) {
        }
    }

    /**
     * Builds an authorised GET to the wallet route with immediate priority and fires it; the
     * answer is passed to parseEarned and errors are ignored.
     */
    private void getWalletData() {
        PreferencesManager preferencesManager = new PreferencesManager();
        Projectile.start()
                .method(Method.GET)
                .target(Routes.WALLET_AMOUNT)
                .priority(Priority.IMMEDIATE)
                .header("Authorization", "Bearer " + preferencesManager.getDeprecatedToken())
                .response(new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Hands the whole JSON answer to parseEarned, which checks it before
                        // touching the wallet.
                        parseEarned(response);
                    }

                    // A failed request leaves the stored wallet unchanged.
                    @Override
                    public void onError(JSONObject error) {
                        // nothing to do
                    }
                })
                .fire();
    }

    /**
     * Updates the local wallet only when service is getWallet and msg.msg is Success; amount and
     * usd come from the top-level data object.
     */
    private void parseEarned(JSONObject response) {
        PreferencesManager preferencesManager = new PreferencesManager();
        try {
            if (response.getString("service").equals("getWallet")) {
                JSONObject responseMSG = response.getJSONObject("msg");
                if (responseMSG.getString("msg").equals("Success")) {
                    // data is read from the top-level response, not from inside msg.
                    JSONObject msgData = response.getJSONObject("data");
                    long amount = msgData.getLong(WALLET_AMOUNT);
                    double usdd = msgData.getDouble(WALLET_USD);
                    // The cast drops the fraction toward zero, so 12.99 becomes 12.
                    long usd = (long) usdd;
                    Wallet wallet = getWallet();
                    // Without a stored wallet the answer is dropped; this method never creates the
                    // first wallet row.
                    if (wallet != null) {
                        wallet.setAmount(amount);
                        wallet.setUsd(usd);
                        // The wallet uid is set to the user uid from preferences before saving, so
                        // if the stored row has a different uid, insertOrUpdateWallet inserts a
                        // new row instead of updating it.
                        wallet.setUid(preferencesManager.getUserUID());
                        insertOrUpdateWallet(wallet);
                    }
                }
            }
        } catch (JSONException ignore) {
        }
    }
}
