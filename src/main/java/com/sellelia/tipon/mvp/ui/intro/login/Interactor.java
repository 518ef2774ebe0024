/*
 * Runs the login screen's network and storage work and reports each result to the presenter
 * through PresenterModel. Password and Facebook login both send a fixed Basic Authorization header
 * with noActiveAuth(), and their replies come back as loginResponse or facebookResponse. After the
 * presenter stores the token, requestProfile fetches the user. saveSelfUserData then stores the
 * user in preferences and starts UpdateNetwork.UpdateAll with this object as callback. The
 * finished() callback then imports the personal info, whose reply ends the flow through reloadData
 * or changeActivity.
 */
package com.sellelia.tipon.mvp.ui.intro.login;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.facebook.Session;
import com.sellelia.tipon.mvp.base.mvp.BaseInteractor;
import com.sellelia.tipon.mvp.domain.Constants;
import com.sellelia.tipon.mvp.domain.http.projectile.Projectile;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Method;
import com.sellelia.tipon.mvp.domain.http.projectile.observer.ResponseListener;
import com.sellelia.tipon.mvp.utils.JSONHandler;
import com.sellelia.tipon.mvp.utils.JSONHandler.JSONValue;
import com.sellelia.tipon.mvp.utils.log.TLog;
import com.sellelia.tipon.old.application.GlobalApplication;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.database.UpdateNetwork;
import com.sellelia.tipon.old.gcm.gcm2.RegistrationIntentService;
import com.sellelia.tipon.old.listener.CallBackActivity;
import com.sellelia.tipon.old.model.PersonalInfo;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for Business Logic.
 *
 */
class Interactor extends BaseInteractor<PresenterModel> implements CallBackActivity{

  /**
   * Holds the token, server key, user id, username, first-time and logged-in flags that later
   * steps and the presenter read back.
   */
  private PreferencesManager preferencesManager;
  private SQLite sqLite;
  private UpdateNetwork updateNetwork;

  public Interactor(PresenterModel presenterModel, Context context) {
    super(presenterModel, context);
    preferencesManager = new PreferencesManager();

    sqLite = SQLite.getInstance();
    updateNetwork = new UpdateNetwork(GlobalApplication.getInstance());
  }

  /**
   * Called through CallBackActivity by the UpdateNetwork run that updateAllNetwork starts, and
   * moves the flow on to the personal-info import.
   */
  @Override
  public void finished() {
    importPersonalInfo();
  }

  /**
   * Closes the Facebook session before reporting the error. checkFacebookLogin only sends a
   * request for an opened session, so a closed one is not reused. UpdateNetwork calls this from a
   * worker thread, so the report is posted to the main thread, where the error dialog can show.
   */
  @Override
  public void connectionError() {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        Session session = Session.getActiveSession();
        if (session != null) {
          session.close();
        }
        presenterModel.connectionError();
      }
    });
  }

  public void tryToLogin(JSONObject jsonData){
    String credentials = "android:android";
    // NO_WRAP keeps the Base64 text on one line, since a trailing newline inside a header value
    // would corrupt the request.
    final String basicData = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

    // The body is the form data with google_key and device_id added by createLoginJson; the reply
    // or error goes to the presenter unparsed.
    Projectile.start()
        .method(Method.POST)
        .target("/login")
        .header("Authorization", basicData)
        .body(createLoginJson(jsonData))
        .noActiveAuth()
        .response(new ResponseListener() {
          @Override
          public void onResponse(JSONObject response) {
            presenterModel.loginResponse(response);
          }

          @Override
          public void onError(JSONObject error) {
            presenterModel.loginError(error);
          }
        })
        .fire();
  }

  public void checkFacebookLogin() {
    Session session = Session.getActiveSession();

    // Without an opened session nothing is sent and neither facebook callback runs, so the caller
    // gets no reply at all.
    if(session != null && session.isOpened()) {

      String credentials = "android:android";
      final String basicData = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
      String accesstoken = session.getAccessToken();

      Projectile.start()
          .method(Method.GET)
          .target("/login/facebook")
          .query(Constants.LoginConstants.REFERRER, preferencesManager.getReferrer())
          .header("Authorization", basicData)
          .query("access_token", accesstoken)
          .noActiveAuth()
          .response(new ResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
              presenterModel.facebookResponse(response);
            }

            @Override
            public void onError(JSONObject error) {
              presenterModel.facebookError(error);
            }
          })
          .fire();
    }
  }

  public void saveToken(String token) {
    preferencesManager.setToken(token);
  }

  /**
   * Presenter.saveToken calls this only after the access token is saved.
   */
  public void saveServerKey(String publicKey) {
    preferencesManager.setSavingServerKeyInFile(ManageFolder.writeServerKeyInCache(publicKey));
  }

  /**
   * Set once the whole login has finished, just before MainActivity opens.
   */
  public void saveLoggedIn() {
    preferencesManager.putIsLoggedIn(true);
  }

  /**
   * Reads data.username and data.uid; both must be present, otherwise the presenter gets a
   * connection error and no sync starts.
   */
  public void saveSelfUserData(JSONObject jsonObject) {
    JSONHandler jsonHandler = new JSONHandler(jsonObject);
    jsonHandler.map("data");
    JSONValue username = jsonHandler.getString("data", "username");
    JSONValue uid = jsonHandler.getString("data", "uid");

    if(username.hasValue() && uid.hasValue()) {

      // The first-time flag depends on the stored uid: none stored sets it; a different one, e.g.
      // stored "a1" and new "b2", sets it and deletes the local database; the same uid leaves flag
      // and database as they are.
      if (preferencesManager.getUserUID() != null) {
          if(!preferencesManager.getUserUID().equals(uid.getStringValue())){
              preferencesManager.setIsFirstTime(true);
              sqLite.deleteDatabase();
          }
      }else{
          preferencesManager.setIsFirstTime(true);
      }

      preferencesManager.setUserUID(uid.getStringValue());
      preferencesManager.setUsername(username.getStringValue());
      // Every login resets the username-change notice, then starts the full sync, whose finished()
      // callback continues the flow.
      preferencesManager.setUsernameChangeNotified(false);

      updateAllNetwork();
    } else {
      presenterModel.connectionError();
    }
  }

  /**
   * Reads the flag that saveSelfUserData set; Presenter.changeActivity passes it on to the view.
   */
  public boolean firstTimeQuery() {
    return preferencesManager.getFirstTime();
  }

  /**
   * The stored registration id is only logged here; registration runs in
   * RegistrationIntentService, started from the application object.
   */
  public void initGcm() {
    String regid = preferencesManager.getRegId();
    TLog.e("PUTA", "En init GCM el regId es: "+regid);
      Intent intent = new Intent(context, RegistrationIntentService.class);
      GlobalApplication.getInstance().startService(intent);
  }

  /**
   * Unlike the login calls, this request sets no Authorization header and does not call
   * noActiveAuth(); it is made after Presenter.saveToken has called setBearer().
   */
  public void requestProfile(String token){

    Projectile.start()
        .method(Method.GET)
        .target("/users/self")

        .response(new ResponseListener() {
          @Override
          public void onResponse(JSONObject response) {
            presenterModel.profileResponse(response);
          }

          @Override
          public void onError(JSONObject error) {
            presenterModel.profileError(error);
          }
        })
        .fire();
  }

  private void updateAllNetwork() {
      updateNetwork.UpdateAll(this);
  }

  /**
   * Either outcome ends the login: a reply is parsed and stored by reloadData, and an error skips
   * the import and goes straight to changeActivity.
   */
  private void importPersonalInfo(){
    Projectile.start()
        .method(Method.GET)
        .target("/users/profile/personal_info")

        .response(new ResponseListener() {
          @Override
          public void onResponse(JSONObject response) {
            presenterModel.reloadData(response);
          }

          @Override
          public void onError(JSONObject error) {
            presenterModel.changeActivity();
          }
        })
        .fire();
  }

  /**
   * Adds the GCM registration id and the Settings.Secure ANDROID_ID to the caller's object in
   * place and returns that same object.
   */
  private JSONObject createLoginJson(JSONObject loginData) {

    try {

      loginData.put("google_key", preferencesManager.getRegId());

      loginData.put("device_id",
          Settings.Secure.getString(GlobalApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID));

    } catch (JSONException e) {

    }

    return loginData;
  }

  /**
   * The id of the stored personal info row, or a new one when there is none.
   */
  public String personalInfoUid() {
    ArrayList<PersonalInfo> infos = sqLite.getAllPersonalInfo();
    return infos.isEmpty() ? UUID.randomUUID().toString() : infos.get(0).getUid();
  }

  public void updatePersonalInfo(PersonalInfo personalInfo) {
    sqLite.insertOrUpdatePersonalInfo(personalInfo);
  }
}
