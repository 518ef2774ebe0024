/*
 * Refreshes the signed-in user's profile, wallet, contacts and friend-request list from the server
 * and mirrors the results into the local SQLite store. Each public Update method re-reads
 * credentials from preferences, sets the count of expected responses in status, and fires
 * authenticated GET requests. Responses go to executionFinishedGet, which parses each one on its
 * own background thread and branches on its "service" field. Each parsed response, and each
 * failure in UpdateAll and UpdateContacts, lowers the count through countDown, and the stored
 * CallBackActivity gets finished() when it reaches zero. The static isUpdatingContacts flag stops
 * UpdateContacts calls from overlapping.
 */
package com.sellelia.tipon.old.database;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.sellelia.tipon.old.application.http.Routes;
import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.domain.http.projectile.Projectile;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Method;
import com.sellelia.tipon.mvp.domain.http.projectile.observer.ResponseListener;
import com.sellelia.tipon.old.application.GlobalApplication;
import com.sellelia.tipon.old.listener.CallBackActivity;
import com.sellelia.tipon.old.model.Friend;
import com.sellelia.tipon.old.model.FriendManagement;
import com.sellelia.tipon.old.model.Profile;
import com.sellelia.tipon.old.model.Wallet;
import com.sellelia.tipon.old.network.DownloadImage;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.utils.NetworkState;
import com.sellelia.tipon.old.utils.Utils;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateNetwork {
    /**
     * Number of responses still expected. Each Update method sets it to 3 or 1, and countDown
     * lowers it. It is volatile so getStatus sees writes made by response threads.
     */
    private volatile int status;
    /**
     * Set true when UpdateAll sends its requests, and set false each time a contact entry from a
     * getContacts response is processed.
     */
    static boolean isLogin = false;
    private Context context;
    /**
     * Receives connectionError and finished. Only UpdateAll and UpdateContacts(CallBackActivity)
     * assign it, so the other methods report to whatever callback was stored last.
     */
    private CallBackActivity finish;
    private PreferencesManager preferencesManager;
    private SQLite sqlite;
    /**
     * Loaded from preferences, then overwritten by each selfUser response. The getWallet branch
     * stores the wallet under whatever value it holds at that moment.
     */
    private String uid;
    private String token;
    private String username;
    private static boolean isUpdatingContacts = false;

    /**
     * The Context argument is ignored. The application instance from GlobalApplication is used
     * instead.
     */
    public UpdateNetwork(Context c) {
        this.status = 0;
        this.context = GlobalApplication.getInstance();
        this.preferencesManager = new PreferencesManager();
        this.sqlite = SQLite.getInstance();
        this.token = this.preferencesManager.getDeprecatedToken();
        this.username = this.preferencesManager.getUsername();
        this.uid = this.preferencesManager.getUserUID();
    }

    /**
     * The count starts at 3 to match the three requests below, whose responses may arrive in any
     * order. Without a network, nothing is sent, status stays 3 and finish is never called; only
     * the toast is shown.
     */
    public void UpdateAll(CallBackActivity finish) {
        Log.e("PUTA", "En update all, el status es: 3");
        this.finish = finish;
        this.status = 3;
        this.token = this.preferencesManager.getDeprecatedToken();
        this.username = this.preferencesManager.getUsername();
        this.uid = this.preferencesManager.getUserUID();
        if (NetworkState.isNetworkConnected(this.context)) {
            // The profile and wallet requests time out after 2000 ms, and the contacts list after
            // 10000 ms.
            Projectile.start().method(Method.GET).target(Routes.PROFILE).timeout(2000).header("Authorization", "Bearer " + this.token).response(new ResponseListener() {
                public void onResponse(JSONObject out) {
                    UpdateNetwork.this.executionFinishedGet(out);
                }

                public void onError(JSONObject out) {
                    UpdateNetwork.this.requestFailed();
                }
            }).fire();
            Projectile.start().method(Method.GET).target(Routes.WALLET_AMOUNT).timeout(2000).header("Authorization", "Bearer " + this.token).response(new ResponseListener() {
                public void onResponse(JSONObject out) {
                    UpdateNetwork.this.executionFinishedGet(out);
                }

                public void onError(JSONObject out) {
                    UpdateNetwork.this.requestFailed();
                }
            }).fire();
            // This contacts request bypasses UpdateContacts, so it neither checks nor sets
            // isUpdatingContacts, although parsing its response clears that flag.
            Projectile.start().method(Method.GET).target(Routes.CONTACTS_LIST).timeout(10000).header("Authorization", "Bearer " + this.token).response(new ResponseListener() {
                public void onResponse(JSONObject out) {
                    UpdateNetwork.this.executionFinishedGet(out);
                }

                public void onError(JSONObject out) {
                    UpdateNetwork.this.requestFailed();
                }
            }).fire();
            isLogin = true;
            return;
        }
        showToast(this.context.getString(R.string.no_connection));
    }

    /**
     * This overwrites the count instead of adding to a batch already in progress. The error
     * handler is empty, so a failure never lowers the count or notifies finish. The uid is not
     * re-read here.
     */
    public void UpdateProfile() {
        this.status = 1;
        this.token = this.preferencesManager.getDeprecatedToken();
        this.username = this.preferencesManager.getUsername();
        if (NetworkState.isNetworkConnected(this.context)) {
            Projectile.start().method(Method.GET).target(Routes.PROFILE).timeout(2000).header("Authorization", "Bearer " + this.token).response(new ResponseListener() {
                public void onResponse(JSONObject out) {
                    UpdateNetwork.this.executionFinishedGet(out);
                }

                public void onError(JSONObject out) {
                }
            }).fire();
        }
    }

    /**
     * As with UpdateProfile, failures are silent. The uid comes from the field, so the wallet is
     * saved under the uid from construction or from the last selfUser response.
     */
    public void UpdateWallet() {
        this.status = 1;
        this.token = this.preferencesManager.getDeprecatedToken();
        this.username = this.preferencesManager.getUsername();
        if (NetworkState.isNetworkConnected(this.context)) {
            Projectile.start().method(Method.GET).target(Routes.WALLET_AMOUNT).timeout(2000).header("Authorization", "Bearer " + this.token).response(new ResponseListener() {
                public void onResponse(JSONObject out) {
                    UpdateNetwork.this.executionFinishedGet(out);
                }

                public void onError(JSONObject out) {
                }
            }).fire();
        }
    }

    public void UpdateContacts() {
        Log.e("PUTA", "En UPDATECONTACTS ISUpdating? "+isUpdatingContacts);
        // The flag is static, so only one contacts request runs at a time across all instances. It
        // is cleared when a response is parsed or the request fails, or right away when no network
        // is present.
        if (!isUpdatingContacts) {
            isUpdatingContacts = true;
            Log.e("PUTA", "Actualizando contactos");
            // Status is only reset when this call actually starts a request. A call made while the
            // flag is set changes nothing.
            this.status = 1;
            this.token = this.preferencesManager.getDeprecatedToken();
            this.username = this.preferencesManager.getUsername();
            if (NetworkState.isNetworkConnected(this.context)) {
                Projectile.start().method(Method.GET).target(Routes.CONTACTS_LIST).timeout(10000).header("Authorization", "Bearer " + this.token).response(new ResponseListener() {
                    public void onResponse(JSONObject out) {
                        UpdateNetwork.this.executionFinishedGet(out);
                    }

                    public void onError(JSONObject out) {
                        isUpdatingContacts = false;
                        UpdateNetwork.this.requestFailed();
                    }
                }).fire();
            } else {
                // No request was sent, so no response will clear the flag
                isUpdatingContacts = false;
            }
        }
    }

    /**
     * The callback is stored even when the flag blocks a new request. It is then notified only
     * through this instance's own later responses.
     */
    public void UpdateContacts(CallBackActivity finish) {
        this.finish = finish;
        UpdateContacts();
    }

    /**
     * Failures are ignored, as in UpdateProfile, so status stays at 1 after an error.
     */
    public void UpdateManage() {
        this.status = 1;
        this.token = this.preferencesManager.getDeprecatedToken();
        this.username = this.preferencesManager.getUsername();
        if (NetworkState.isNetworkConnected(this.context)) {
            Projectile.start().method(Method.GET).target(Routes.MANAGE_FRIEND_LIST).timeout(10000).header("Authorization", "Bearer " + this.token).response(new ResponseListener() {
                public void onResponse(JSONObject out) {
                    UpdateNetwork.this.executionFinishedGet(out);
                }

                public void onError(JSONObject out) {
                }
            }).fire();
        }
    }

    public int getStatus() {
        return this.status;
    }

    /**
     * Synchronized because response threads decrement concurrently. After UpdateAll, the third
     * call takes 1 to 0 and returns true. Later calls go negative and return false, so finished
     * fires at most once per count.
     */
    private synchronized boolean countDown() {
        this.status--;
        return this.status == 0;
    }

    /**
     * The failure is reported first, then counted as a completed response so the batch can still
     * finish. The same failed request can therefore trigger both connectionError and finished.
     */
    private void requestFailed() {
        if (this.finish != null) {
            this.finish.connectionError();
        }
        if (countDown() && this.finish != null) {
            this.finish.finished();
        }
    }

    /**
     * The toast is posted to the main looper because callers such as the parsing threads run off
     * the UI thread.
     */
    private void showToast(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void deleteContact(String friend_uid) {
        this.sqlite.deleteFriend(friend_uid);
    }

    /**
     * Each call starts a new Thread, so responses are parsed concurrently. They share the uid and
     * username fields and the SQLite store. A response with an unknown service only lowers the
     * count.
     */
    public void executionFinishedGet(final JSONObject out) {
        Log.e("PUTA", "Nuevo status es: " + this.status);
        Runnable runnable = new Runnable() {
            public void run() {
                // One timestamp per response serves as the create date of the profile and of every
                // friend or request in it.
                long createDate = System.currentTimeMillis();
                try {
                    String service = out.getString("service");
                    if (service.equals("selfUser")) {
                        JSONObject data = out.getJSONObject("data");
                        UpdateNetwork.this.uid = data.getString("uid");
                        String name = data.getString("name");
                        UpdateNetwork.this.username = data.getString("username");
                        String urlImage = data.getString("url_picture");
                        // Followers, following and status are always stored as 0. This local
                        // status shadows the field and does not change it.
                        int followers = 0;
                        int following = 0;
                        String email = data.getString("email");
                        int status = 0;
                        String state = data.getString("state");
                        String description = data.getString("description");
                        boolean usernameChanged = data.getBoolean("username_changed");
                        String privateKey = data.getString("private_key");
                        int price = 0;
                        // Price is optional and defaults to 0. Any other missing key throws
                        // JSONException, so nothing is stored and control jumps to the catch.
                        if (data.has("price")) {
                            price = data.getInt("price");
                        }

                        DownloadImage d = new DownloadImage();
                        String nameImage = d.generator(UpdateNetwork.this.username);
                        String s2 = ManageFolder.rootPath + "TipOn/Profile Pictures/" + nameImage;
                        File f = new File(s2);
                        // The old file is removed so the download can write the new picture under
                        // the same username-derived name. The download runs on this background
                        // thread.
                        if (f.exists()) {
                            f.delete();
                        }
                        String pathImage = d.download(urlImage, d.getConfig("TipOn/Profile Pictures", nameImage, true));
                        Profile profile = new Profile(UpdateNetwork.this.uid, name, UpdateNetwork.this.username, urlImage, pathImage, followers, following, email, status, state, description, createDate, usernameChanged, privateKey, price);
                        UpdateNetwork.this.sqlite.insertOrUpdateProfile(profile);
                    } else if (service.equals("getWallet")) {
                        JSONObject data = out.getJSONObject("data");
                        // Integer values are widened to long for the Wallet.
                        UpdateNetwork.this.sqlite.insertOrUpdateWallet(new Wallet(UpdateNetwork.this.uid, (long) data.getInt("earned"), (long) data.getInt("spent"), (long) data.getInt("amount"), (long) data.getInt("usd"), (long) data.getInt("bought")));
                    } else if (service.equals("getContacts")) {
                        JSONArray data = out.getJSONArray("data");
                        Log.e("PUTA", "Responde getContacts");
                        int dataLength = data.length();
                        Log.e("PUTA", "Entra al if runnable de getContacts, el tamagno del array es: " + data.length());
                        int i;
                        for (i = 0; i < dataLength; ++i) {
                            String friend_username = data.getJSONObject(i).getString("username");
                            String friend_uid = data.getJSONObject(i).getString("uid");
                            String url_picture = data.getJSONObject(i).getString("url_picture");
                            String friend_status = data.getJSONObject(i).getString("state");
                            // The timestamp goes through a string and back to long unchanged.
                            String data_create_friend = "" + createDate;
                            String public_key = data.getJSONObject(i).getString("public_key");
                            DownloadImage d = new DownloadImage();
                            String nameG = d.generator(friend_username);
                            String folder = "TipOn/Profile Pictures/" + nameG;

                            // Drop the cached picture when the friend's picture URL changed
                            Friend actualFriend = UpdateNetwork.this.sqlite.getFriend(friend_uid);
                            // getFriend returns null for a friend not yet stored, so no file is
                            // touched. For a known friend whose picture URL changed, the old
                            // cached file is deleted.
                            if (actualFriend != null) {
                                String actualUrl = actualFriend.getPhotoUrl();
                                if (!actualUrl.equals(url_picture)) {
                                    Utils.deleteExternalStorageFile(actualFriend.getPhotoPath());
                                }
                            }

                            Friend f = new Friend();
                            f.setUid(friend_uid);
                            f.setUsername(friend_username);
                            f.setStatus(friend_status);
                            // The stored path is relative: folder plus generated name, without the
                            // ManageFolder.rootPath prefix used for the profile picture.
                            f.setPhotoPath(folder);
                            f.setPhotoUrl(url_picture);
                            f.setCreateDate(Long.parseLong(data_create_friend));
                            f.setPublicKey(public_key);

                            try {
                                // Insert errors are swallowed so that one bad row does not stop
                                // the remaining entries.
                                UpdateNetwork.this.sqlite.insertOrUpdateFriend(f);
                            } catch (Exception e) {

                            }
                            // This runs once per entry, so an empty array leaves isLogin
                            // unchanged.
                            UpdateNetwork.isLogin = false;
                        }
                        ArrayList<Friend> friends = UpdateNetwork.this.sqlite.getAllFriend(true);
                        int size = friends.size();

                        Log.e("PUTA", "Termina el for, el nuevo tamaño es: " + friends.size());

                        // Remove local friends that the server no longer returns
                        if (dataLength < size) {
                            Log.e("PUTA", "Entra al if segundo");
                            // The list is an in-memory snapshot, so deleting rows does not shift
                            // its indices.
                            for (i = 0; i < friends.size(); i++) {
                                boolean borrar = true;
                                for (int j = 0; j < dataLength; j++) {
                                    String friend_uid = data.getJSONObject(j).getString("uid");
                                    if (friends.get(i).getUid().equals(friend_uid)) {
                                        borrar = false;
                                        break;
                                    }
                                }
                                if (borrar) {
                                    UpdateNetwork.this.sqlite.deleteFriend(friends.get(i).getUid());
                                }
                            }
                        }
                        Log.e("PUTA", "Termina el getContacts");
                        Log.e("PUTA", "YA NO Actualizando contactos");
                        // The flag is cleared here on success and in the catch on a parse error,
                        // so a finished contacts response always unblocks UpdateContacts.
                        isUpdatingContacts = false;
                    } else if (out.getString("service").equals("getRequest")) {
                        JSONArray jsonArray = out.getJSONArray("data");

                        for (int i = 0; i < jsonArray.length(); i++) {

                            String friend_uid = jsonArray.getJSONObject(i).getString("uid");
                            String friend_username = jsonArray.getJSONObject(i).getString("username");
                            String state = jsonArray.getJSONObject(i).getString("state");
                            String url_picture = jsonArray.getJSONObject(i).getString("url_picture");
                            String requestMessage = jsonArray.getJSONObject(i).getString("request_message");
                            FriendManagement friendManagement = new FriendManagement(friend_uid, friend_username, state, url_picture, createDate);
                            friendManagement.setMsgInvitation(requestMessage);
                            UpdateNetwork.this.sqlite.insertOrUpdateManage(friendManagement);
                        }
                        // This uses the same count-then-match pruning as contacts, applied to the
                        // friend-request table.
                        ArrayList<Friend> friends = UpdateNetwork.this.sqlite.getListManage();
                        // Remove local requests that the server no longer returns
                        if (jsonArray.length() < friends.size()) {
                            for (int i = 0; i < friends.size(); i++) {
                                boolean borrar = true;
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    String friend_uid = jsonArray.getJSONObject(j).getString("uid");
                                    if (friends.get(i).getUid().equals(friend_uid)) {
                                        borrar = false;
                                        break;
                                    }
                                }
                                if (borrar) {
                                    UpdateNetwork.this.sqlite.deleteFromManageTable(friends.get(i).getUid());
                                }
                            }
                        }
                    } else if (out.getString("service").equals("auth")) {
                        // The server rejected the token, so the user gets a toast and the callback
                        // gets connectionError. The response is still counted below.
                        UpdateNetwork.this.showToast(UpdateNetwork.this.context.getString(R.string.invalidToken));
                        if (UpdateNetwork.this.finish != null) {
                            UpdateNetwork.this.finish.connectionError();
                        }
                    } else if (out.getString("service").equals("noServer") && UpdateNetwork.this.finish != null) {
                        UpdateNetwork.this.finish.connectionError();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("PUTA", "YA NO Actualizando contactos");
                    isUpdatingContacts = false;
                }
                // Each response counts down; the callback fires once all pending requests are done
                boolean done = UpdateNetwork.this.countDown();
                Log.e("PUTA", "Termina el getObserver, entrará al if?");
                if (done && UpdateNetwork.this.finish != null) {
                    Log.e("PUTA", "Entra al if, llamará al finished");
                    UpdateNetwork.this.finish.finished();
                }
            }
        };
        Thread t = new Thread(runnable);
        t.start();
    }
}
