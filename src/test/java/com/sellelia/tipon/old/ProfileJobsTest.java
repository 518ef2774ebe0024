package com.sellelia.tipon.old;

import static com.sellelia.tipon.old.GalleryJobsTest.confirm;
import static com.sellelia.tipon.old.SettingsJobsTest.befriend;
import static com.sellelia.tipon.old.SettingsJobsTest.uid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.sellelia.tipon.R;
import com.sellelia.tipon.TiponTest;
import com.sellelia.tipon.mvp.ui.intro.splash.ActivitySplash;
import com.sellelia.tipon.old.activities.MainActivity;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.fragment.FragmentProfile;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import tiponserver.TiponServer;

/** Job 7: the own profile, opened by the change-username prompt of the app's start. */
public class ProfileJobsTest extends TiponTest {

    @Test
    public void usernameStatusPricePhotosAndLogout() throws Exception {
        JSONObject me = newUser("profusr1", "secret1"), friend = newUser("proffrn1", "secret1");
        newUser("takenname", "secret1");
        befriend(friend, me);
        TiponServer.User user = TiponServer.get().users.get(uid(me));
        user.usernameChanged = false;
        MainActivity main = loginThroughApp("profusr1", "secret1");
        waitUntil("the friends list", () -> SQLite.getInstance().checkFriend(uid(friend)));

        // The start asks to change the username; accepting opens the own profile.
        confirm();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View profile = fragment(main, FragmentProfile.class).getView();
        profile.findViewById(R.id.activity_profile_tv_b).performClick();
        EditText username = profile.findViewById(R.id.tv_username);
        username.setText("takenname");
        waitUntil("the name found taken", () -> username.getError() != null);
        username.setText("my new name");
        assertEquals("mynewname", username.getText().toString());
        ((EditText) profile.findViewById(R.id.tv_status)).setText("On holiday");
        ((EditText) profile.findViewById(R.id.et_price_profile)).setText("15");
        profile.findViewById(R.id.btn_checker).performClick();
        waitUntil("the profile saved", () -> user.price == 15);
        assertEquals("mynewname", user.username);
        assertEquals("On holiday", user.state);
        assertEquals("mynewname", SQLite.getInstance().getProfile().getUsername());

        // Log out: the server forgets the session and the app returns to its start.
        String token = new PreferencesManager().getDeprecatedToken();
        profile.findViewById(R.id.activity_profile_tv_b3).performClick();
        confirm();
        waitUntil("the session closed", () -> rest("GET", "/users/self", token, null).optJSONObject("data") == null);
        assertFalse(new PreferencesManager().checkLogin());
        assertTrue(main.isFinishing());
        assertEquals(ActivitySplash.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
