/*
 * Wraps one private SharedPreferences file with a typed getter and setter per key. Every accessor
 * goes through prefs(), which resolves the context and opens the file once, then reuses it. Every
 * setter uses apply(), so the new value can be read at once in this process while the disk write
 * happens in the background. There are two reset paths: clearLogout() drops only session keys, and
 * clear() wipes the whole file.
 */
package com.sellelia.tipon.old.utils.shared;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.sellelia.tipon.R;
import com.sellelia.tipon.old.application.GlobalApplication;

/**
 * The app's stored settings and session, in one SharedPreferences file. Without a context the
 * application instance is used, taken when a value is first read or written.
 * Defaults: no token, uid or username (null), no last message date (-1), notifications, sounds,
 * token sound and vibration on, the app version enabled, the first LED colour of the picker.
 */
public class PreferencesManager {

    /**
     * The file name and keys below are the stored layout: renaming any of them makes existing
     * installs read the default instead of their saved value.
     */
    private static final String PREFERENCES_NAME = "tipon_preferences";
    private static final String TOKEN = "token";
    private static final String USER_UID = "user_uid";
    private static final String USERNAME = "username";
    private static final String IS_LOGGED_IN = "is_logged_in";
    private static final String FIRST_TIME = "first_time";
    private static final String REG_ID = "reg_id";
    private static final String REFERRER = "referrer";
    private static final String DATE_LAST_MESSAGE = "date_last_message";
    private static final String IMAGE_BYTE_ARRAY = "image_byte_array";
    private static final String NOTIFICATIONS = "notifications";
    private static final String SOUNDS = "sounds";
    private static final String TOKEN_SOUND = "token_sound";
    private static final String VIBRATION = "vibration";
    private static final String LED_COLOR = "led_notification_color";
    private static final String IMAGE_CHAT_BACKGROUND = "image_chat_background";
    private static final String IMAGE_NAVIGATION_BACKGROUND = "image_navigation_background";
    private static final String CHANGE_NAVIGATION_BACKGROUND = "change_navigation_background";
    private static final String SAVING_SERVER_KEY_IN_FILE = "saving_server_key_in_file";
    private static final String VERSION_ENABLED = "version_enabled";
    private static final String USERNAME_CHANGE_NOTIFIED = "username_change_notified";

    /**
     * Replaced in prefs() by its application context; it is non-null after the first access, which
     * getLedNotificationColor relies on.
     */
    private Context context;
    /**
     * Opened lazily by prefs() and then cached for the life of this instance.
     */
    private SharedPreferences preferences;

    /**
     * With no context, prefs() falls back to GlobalApplication.getInstance(), so the application
     * must exist before the first read or write.
     */
    public PreferencesManager() {
    }

    public PreferencesManager(Context context) {
        this.context = context;
    }

    private SharedPreferences prefs() {
        if (preferences == null) {
            Context c = context != null ? context : GlobalApplication.getInstance();
            // Prefers the application context, and uses c itself only when that returns null.
            context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
            preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        }
        return preferences;
    }

    /**
     * Reads the same key that setToken() writes; null when no token is stored, or after
     * clearLogout().
     */
    public String getDeprecatedToken() {
        return prefs().getString(TOKEN, null);
    }

    public void setToken(String token) {
        prefs().edit().putString(TOKEN, token).apply();
    }

    public String getUserUID() {
        return prefs().getString(USER_UID, null);
    }

    public void setUserUID(String uid) {
        prefs().edit().putString(USER_UID, uid).apply();
    }

    public String getUsername() {
        return prefs().getString(USERNAME, null);
    }

    public void setUsername(String username) {
        prefs().edit().putString(USERNAME, username).apply();
    }

    /**
     * False until putIsLoggedIn(true) is called, and false again after clearLogout() or clear().
     */
    public boolean checkLogin() {
        return prefs().getBoolean(IS_LOGGED_IN, false);
    }

    public void putIsLoggedIn(boolean isLoggedIn) {
        prefs().edit().putBoolean(IS_LOGGED_IN, isLoggedIn).apply();
    }

    /**
     * Defaults to true, so a fresh install or a cleared file counts as a first run.
     */
    public boolean getFirstTime() {
        return prefs().getBoolean(FIRST_TIME, true);
    }

    public void setIsFirstTime(boolean firstTime) {
        prefs().edit().putBoolean(FIRST_TIME, firstTime).apply();
    }

    public String getRegId() {
        return prefs().getString(REG_ID, null);
    }

    public void setRegId(String regId) {
        prefs().edit().putString(REG_ID, regId).apply();
    }

    /**
     * Read-only here; null until some value is stored under this key.
     */
    public String getReferrer() {
        return prefs().getString(REFERRER, null);
    }

    /**
     * -1 means no date is stored; any stored value, including -1 itself, is returned as it is.
     */
    public long getDateLastMessage() {
        return prefs().getLong(DATE_LAST_MESSAGE, -1);
    }

    public void setDateLastMessage(long date) {
        prefs().edit().putLong(DATE_LAST_MESSAGE, date).apply();
    }

    public byte[] getImageByteArray() {
        // Kept as Base64 text because SharedPreferences holds no byte arrays; NO_WRAP keeps it on
        // one line, e.g. 3 bytes become 4 characters.
        String encoded = prefs().getString(IMAGE_BYTE_ARRAY, null);
        return encoded == null ? null : Base64.decode(encoded, Base64.NO_WRAP);
    }

    public void setImageByteArray(byte[] image) {
        // Writing null through the editor removes the key, so the getter returns null again.
        prefs().edit().putString(IMAGE_BYTE_ARRAY, image == null ? null : Base64.encodeToString(image, Base64.NO_WRAP)).apply();
    }

    public boolean getNotifications() {
        return prefs().getBoolean(NOTIFICATIONS, true);
    }

    public void setNotifications(boolean enabled) {
        prefs().edit().putBoolean(NOTIFICATIONS, enabled).apply();
    }

    public boolean getSounds() {
        return prefs().getBoolean(SOUNDS, true);
    }

    public void setSounds(boolean enabled) {
        prefs().edit().putBoolean(SOUNDS, enabled).apply();
    }

    public boolean getTokenSound() {
        return prefs().getBoolean(TOKEN_SOUND, true);
    }

    public void setTokenSound(boolean enabled) {
        prefs().edit().putBoolean(TOKEN_SOUND, enabled).apply();
    }

    public boolean getVibration() {
        return prefs().getBoolean(VIBRATION, true);
    }

    public void setVibration(boolean enabled) {
        prefs().edit().putBoolean(VIBRATION, enabled).apply();
    }

    /**
     * Without a stored colour, the first colour that the settings picker offers.
     */
    public int getLedNotificationColor() {
        SharedPreferences p = prefs();
        // A stored value is returned even when it is 0; only a missing key falls through to the
        // resource array.
        if (p.contains(LED_COLOR)) {
            return p.getInt(LED_COLOR, 0);
        }
        // context is non-null here because prefs() ran above; the array needs at least one entry.
        return context.getResources().getIntArray(R.array.led_colors)[0];
    }

    public void setLedNotificationColor(int color) {
        prefs().edit().putInt(LED_COLOR, color).apply();
    }

    /**
     * "" when no picture was chosen.
     */
    public String getImageChatBackground() {
        return prefs().getString(IMAGE_CHAT_BACKGROUND, "");
    }

    public void setImageChatBackground(String uri) {
        prefs().edit().putString(IMAGE_CHAT_BACKGROUND, uri).apply();
    }

    /**
     * "" when no picture was chosen.
     */
    public String getImageNavigationBackground() {
        return prefs().getString(IMAGE_NAVIGATION_BACKGROUND, "");
    }

    public void setImageNavigationBackground(String uri) {
        prefs().edit().putString(IMAGE_NAVIGATION_BACKGROUND, uri).apply();
    }

    public boolean getChangeNavigationBackground() {
        return prefs().getBoolean(CHANGE_NAVIGATION_BACKGROUND, false);
    }

    public void setChangeNavigationBackground(boolean change) {
        prefs().edit().putBoolean(CHANGE_NAVIGATION_BACKGROUND, change).apply();
    }

    public boolean getSavingServerKeyInFile() {
        return prefs().getBoolean(SAVING_SERVER_KEY_IN_FILE, false);
    }

    public void setSavingServerKeyInFile(boolean saved) {
        prefs().edit().putBoolean(SAVING_SERVER_KEY_IN_FILE, saved).apply();
    }

    public boolean isVersionEnabled() {
        return prefs().getBoolean(VERSION_ENABLED, true);
    }

    public void setVersionEnabled(boolean enabled) {
        prefs().edit().putBoolean(VERSION_ENABLED, enabled).apply();
    }

    public boolean getUsernameChangeNotified() {
        return prefs().getBoolean(USERNAME_CHANGE_NOTIFIED, false);
    }

    public void setUsernameChangeNotified(boolean notified) {
        prefs().edit().putBoolean(USERNAME_CHANGE_NOTIFIED, notified).apply();
    }

    /**
     * Ends the session: the token and the logged-in flag go. The uid stays, so that the next
     * login can tell whether another account uses this device; the settings stay too.
     */
    public void clearLogout() {
        // Along with the token and the flag, the stored image bytes are removed, so
        // getImageByteArray() returns null afterwards.
        prefs().edit().remove(TOKEN).remove(IS_LOGGED_IN).remove(IMAGE_BYTE_ARRAY).apply();
    }

    /**
     * Removes every stored value.
     */
    public void clear() {
        // Unlike clearLogout(), this also drops the uid, the username and every setting, so each
        // getter returns its default again, e.g. getFirstTime() is true.
        prefs().edit().clear().apply();
    }
}
