/*
 * Drives the login screen: it validates the form, starts requests through the Interactor and turns
 * each server reply into a view action. A password login runs tryToLogin, loginResponse,
 * handleService("login") and saveToken, then requestProfile, profileResponse and
 * handleService("selfUser"), which hands the user data back to the interactor for storage and
 * sync. The Facebook path joins this chain at saveToken through facebookResponse. The flow ends in
 * reloadData or changeActivity, which marks the user logged in and opens the next screen.
 */
package com.sellelia.tipon.mvp.ui.intro.login;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.facebook.Session;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.sellelia.tipon.mvp.base.mvp.BasePresenter;
import com.sellelia.tipon.mvp.base.reference.FromInteractor;
import com.sellelia.tipon.mvp.base.reference.FromView;
import com.sellelia.tipon.mvp.ui.intro.login.Utils.ErrorFlag;
import com.sellelia.tipon.mvp.ui.intro.login.Utils.InputValidator;
import com.sellelia.tipon.mvp.utils.JSONHandler;
import com.sellelia.tipon.mvp.utils.JSONHandler.JSONValue;
import com.sellelia.tipon.old.application.GlobalApplication;
import com.sellelia.tipon.old.fragment.FragmentPersonalInfo;
import com.sellelia.tipon.old.model.PersonalInfo;

import java.util.EnumSet;

import org.json.JSONObject;

/**
 * Class for UI Logic
 *
 */
class Presenter extends BasePresenter<ViewModel, Interactor> implements PresenterModel {


  public Presenter(ViewModel viewModel) {
    super(viewModel);
  }

  @Override
  public Interactor startInteractor() {
    return new Interactor(this, context);
  }

  /**
   * The connection check wins over form errors: offline shows only the connection error, even for
   * an invalid form; online with errors shows them and sends nothing.
   */
  @FromView
  public void onLoginRequest(JSONObject loginData) {

    EnumSet<ErrorFlag> errors = getFormErrors(loginData);
    if(checkInternetConnection()) {
      if (errors.isEmpty()) {
        viewModel.showProgress();
        interactor.tryToLogin(loginData);
      } else {
        viewModel.showErrors(errors);
      }
    }else {
      viewModel.internetConnectionError();
    }
  }

  /**
   * A "confirm" field is checked first and takes priority over "service"; a reply with neither
   * field is a server error.
   */
  @FromInteractor
  @Override
  public void loginResponse(JSONObject jsonObject) {

    JSONHandler jsonHandler = new JSONHandler(jsonObject);
    JSONValue confirm = jsonHandler.getString("confirm");

    if(confirm.hasValue()) {

      handleConfirm(jsonObject);

    } else {
      JSONValue service = jsonHandler.getString("service");

      if(service.hasValue()) {
        handleService(jsonObject, service.getStringValue());
      } else {
        viewModel.serverError();
      }
    }
  }

  /**
   * Any dataError.error value means rejected credentials and shows the access error; a reply
   * without it, or one that throws while parsed, falls through to serverError.
   */
  @FromInteractor
  @Override
  public void loginError(JSONObject error) {
    try {
      JSONHandler jsonHandler = new JSONHandler(error);
      jsonHandler.map("dataError");

      JSONValue errorKey = jsonHandler.getString("dataError", "error");

      if(errorKey.hasValue()) {
        handleLoginError();
        return;
      }
    } catch(Exception ex) {
      ex.printStackTrace();
    }

    viewModel.serverError();
  }

  /**
   * A reply without service is ignored; with one, handleService routes it like a login reply, so
   * "selfUser" stores the user and starts the sync.
   */
  @FromInteractor
  @Override
  public void profileResponse(JSONObject jsonObject) {
    JSONHandler jsonHandler = new JSONHandler(jsonObject);

    JSONValue service = jsonHandler.getString("service");

    if(service.hasValue()) {
      handleService(jsonObject, service.getStringValue());
    }
  }

  @FromInteractor
  @Override
  public void profileError(JSONObject error) {
    viewModel.serverError();
  }

  /**
   * Only service "login" continues to saveToken; any other reply is dropped without touching the
   * view.
   */
  @FromInteractor
  @Override
  public void facebookResponse(JSONObject response) {
    JSONHandler jsonHandler = new JSONHandler(response);
    JSONValue service = jsonHandler.getString("service");

    if(service.hasValue() && service.getStringValue().equals("login")) {
      saveToken(response);
    }
  }

  /**
   * The finally block runs on every path, after each return: progress is hidden and the session is
   * closed with its token cleared, so checkFacebookLogin sends nothing until a new session opens.
   * Only type "facebookEmail" gets its own message.
   */
  @FromInteractor
  @Override
  public void facebookError(JSONObject error) {
    try {
      JSONHandler jsonHandler = new JSONHandler(error);
      jsonHandler.map("dataError");

      JSONValue kind = jsonHandler.getString("dataError", "type");

      if(kind.hasValue()) {
        switch (kind.getStringValue()) {
          case "facebookEmail":
            viewModel.showFacebookMailError();
            return;
        }
      }

      viewModel.showAccessError();
      return;
    } catch(Exception ex) {
      ex.printStackTrace();
      viewModel.showAccessError();
      return;
    } finally {
      viewModel.hideProgress();
      Session.getActiveSession().closeAndClearTokenInformation();
    }
  }

  @FromInteractor
  @Override
  public void connectionError() {
    viewModel.internetConnectionError();
  }

  /**
   * The login is marked done before the view switches, and the first-time flag from
   * saveSelfUserData is passed to the view.
   */
  @FromInteractor
  @Override
  public void changeActivity() {
      interactor.saveLoggedIn();
      viewModel.changeActivity(interactor.firstTimeQuery());
  }

  /**
   * Returns true only when Play Services report SUCCESS. Otherwise a recoverable error shows the
   * Play Services dialog and any other error finishes the activity; with no activity found it just
   * returns false.
   */
  @Override
  @FromInteractor
  public boolean checkPlayServices() {
    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(GlobalApplication.getInstance());
    if (resultCode != ConnectionResult.SUCCESS) {
      Activity activity = getActivity();

      if(activity != null) {
        if(GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
          GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 9000).show();
        } else {
          activity.finish();
        }
      }
      return false;
    }

    return true;
  }

  @Override
  public void reloadData(JSONObject jsonObject) {

    JSONHandler jsonHandler = new JSONHandler(jsonObject);

    boolean validData = jsonHandler.map("data");
    JSONValue service = jsonHandler.getString("service");

    // All three must hold: data was mapped, service exists, and it equals "Personal Information"
    // ignoring case. Anything else is reported as a connection error and the screen does not
    // change.
    if(validData && service.hasValue() && service.getStringValue().equalsIgnoreCase("Personal Information")) {

      JSONHandler jsonHandlerData = new JSONHandler((jsonHandler.getJSONObject("data").getJSONObjectValue()));

      String name = jsonHandlerData.getString("name").getStringValue();
      String addrLine1 = jsonHandlerData.getString("addrLine1").getStringValue();
      String zipCode = jsonHandlerData.getString("zipCode").getStringValue();
      String email = jsonHandlerData.getString("email").getStringValue();
      String phoneNumber = jsonHandlerData.getString("phoneNumber").getStringValue();
      String birthDate = jsonHandlerData.getString("birthDate").getStringValue();

      // Keeps only the date part of a timestamp, so yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd before
      // the adult check.
      birthDate = birthDate.split("T")[0];

      boolean isAdult = FragmentPersonalInfo.isAdult(birthDate);

      // The stored row keeps its id, so an import updates it. The unused fields are stored as empty
      // strings and zeros.
      PersonalInfo personalInfo = new PersonalInfo(interactor.personalInfoUid(), "", "", "", "", "",
          0L, 0L, 0L, 0L, name,addrLine1,zipCode,phoneNumber,email,birthDate,isAdult);

      interactor.updatePersonalInfo(personalInfo);

      // Calls this presenter's changeActivity, so the logged-in flag is saved on this path too.
      changeActivity();

    } else {
      connectionError();
    }

  }

  /**
   * Routes a reply by its service field. "login" stores the token, and "selfUser" shows progress
   * while the user is stored and synced. "noServer" drops any Facebook session and shows a server
   * error, and any other value only hides progress.
   */
  private void handleService(JSONObject jsonObject, String service) {

    switch (service) {

      case "login":
        saveToken(jsonObject);
        break;

      case "selfUser":
        viewModel.showProgress();
        interactor.saveSelfUserData(jsonObject);
        break;

      case "noServer":
        Session activeSession = Session.getActiveSession();
        if (activeSession != null) {
          activeSession.closeAndClearTokenInformation();
        }
        viewModel.serverError();
        break;

      default:
        viewModel.hideProgress();
        break;
    }
  }

  private void handleLoginError() {
    viewModel.showAccessError();
  }

  /**
   * An unconfirmed account shows the returned email address to the user; without an address the
   * reply only hides progress.
   */
  private void handleConfirm(JSONObject jsonObject) {

    JSONHandler jsonHandler = new JSONHandler(jsonObject);
    JSONValue email = jsonHandler.getString("email");

    if (email.hasValue()) {
      viewModel.showUnconfirmedEmail(email.getStringValue());
    } else {
      viewModel.hideProgress();
    }
  }

  public void checkFacebookLogin() {
    interactor.checkFacebookLogin();
  }

  /**
   * The view may be an Activity or a support Fragment; a detached fragment gives null, and so does
   * any other kind of view.
   */
  private Activity getActivity(){
    if (viewModel instanceof Activity)
      return (Activity)viewModel;

    if (viewModel instanceof Fragment)
      return ((Fragment)viewModel).getActivity();

    return null;
  }

  /**
   * The Play Services result is not checked, so GCM registration starts either way, once the new
   * token is stored and set as bearer. Token and key are stored before setBearer() and the profile
   * request. A response missing either one is reported as a connection error.
   */
  private void saveToken(JSONObject loginResponse) {

    JSONHandler jsonHandler = new JSONHandler(loginResponse);

    // initialize gcm

    checkPlayServices();

    JSONValue token = jsonHandler.getString("access_token");
    JSONValue publicKey = jsonHandler.getString("pub_key");

    if (token.hasValue() && publicKey.hasValue()) {

      String accessToken = token.getStringValue();
      interactor.saveToken(accessToken);

      String pubKey = publicKey.getStringValue();
      interactor.saveServerKey(pubKey);

      GlobalApplication.getInstance().setBearer();
      initGcm();

      // The reply comes back through profileResponse.
      interactor.requestProfile(accessToken);
    } else {
      connectionError();
    }

  }

  private void initGcm(){
      interactor.initGcm();
  }

  /**
   * Both checks run independently, so both flags can be set: username "ab" with password "abcdef"
   * gives MIN_4_CHARS and PASSWORD_STRENGHT.
   */
  public EnumSet<ErrorFlag> getFormErrors(JSONObject formData) {
    EnumSet<ErrorFlag> errors = EnumSet.noneOf(ErrorFlag.class);

    JSONHandler jsonHandler = new JSONHandler(formData);
    JSONValue username = jsonHandler.getString("username");
    JSONValue password = jsonHandler.getString("password");

    if( !InputValidator.greatest4( username.getStringValue() ) ) {
      errors.add(ErrorFlag.MIN_4_CHARS);
    }

    if( !InputValidator.strength( password.getStringValue() ) )  {
      errors.add(ErrorFlag.PASSWORD_STRENGHT);
    }

    return errors;
  }

}
