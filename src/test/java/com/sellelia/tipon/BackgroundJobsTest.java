package com.sellelia.tipon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.iid.InstanceID;
import com.sellelia.tipon.old.activities.MainActivity;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.gcm.gcm2.MyGcmListenerService;
import com.sellelia.tipon.old.gcm.gcm2.RegistrationIntentService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import tiponserver.TiponServer;

/** Push, the socket service, boot and notifications (issue 12, jobs 4-7). */
public class BackgroundJobsTest extends TiponTest {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static Notification notification(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** A push handed to MyGcmListenerService as the host does: the message's data as extras. */
    static void push(String from, String... keyValues) {
        Intent i = new Intent(app(), MyGcmListenerService.class).putExtra("from", from);
        for (int k = 0; k < keyValues.length; k += 2) i.putExtra(keyValues[k], keyValues[k + 1]);
        Robolectric.buildService(MyGcmListenerService.class, i).create().startCommand(0, 1);
    }

    static String uid(String username) {
        return TiponServer.get().user(username).uid;
    }

    @Test
    public void pushRegistersDeviceRefreshesDataAndForwardsChatEvents() throws Exception {
        JSONObject me = newUser("pushme", "secret1");
        newUser("pushfriend", "secret2");
        String friendToken = rest("POST", "/login", null, new JSONObject().put("username", "pushfriend").put("password", "secret2")).getString("access_token");
        MainActivity main = loginThroughApp("pushme", "secret1");
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); // the first page is shown 400 ms later

        Intent reg;
        while ((reg = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && !reg.getComponent().getClassName().equals(RegistrationIntentService.class.getName())) ;
        assertNotNull("RegistrationIntentService not started at login", reg);
        Robolectric.buildIntentService(RegistrationIntentService.class, reg).create().handleIntent();
        String key = InstanceID.getInstance(app()).getToken("YOUR_GCM_SENDER_ID", "GCM", null);
        waitUntil("the device key on the server", () -> key.equals(TiponServer.get().user("pushme").deviceKey));

        // A friend request, then the push that tells of it.
        rest("POST", "/contacts", friendToken, new JSONObject().put("friendId", uid("pushme")).put("status", "invite"));
        push("sender", "service", "getRequest", "user", "pushfriend", "uid", uid("pushfriend"));
        SQLite db = SQLite.getInstance();
        waitUntil("the request stored", () -> db.checkManageTable(uid("pushfriend")));
        waitUntil("the request notified", () -> notification(0) != null);
        assertTrue(shadowOf(notification(0)).getContentText().toString().endsWith("pushfriend"));

        // Accepted: the contacts push stores the friend.
        rest("POST", "/contacts", me.getString("access_token"), new JSONObject().put("friendId", uid("pushfriend")).put("status", "accept"));
        push("sender", "service", "getContacts", "user", "pushfriend", "uid", uid("pushfriend"));
        waitUntil("the friend stored", () -> db.checkFriend(uid("pushfriend")));

        // A chat event goes to SocketService, which hands it to the screen in front.
        push("sender", "service", "chatEvents", "event", "tokensTransferred", "data",
                new JSONObject().put("uid", "tx-push-1").put("from", uid("pushfriend")).put("received", "5").put("date", 1000).toString());
        waitUntil("the tokens message stored", () -> db.getMessage("tx-push-1") != null);
        assertEquals(5, db.getMessage("tx-push-1").getTokens());
    }
}
