/*
 * Declares the callbacks the Interactor makes on the Presenter: replies and errors for password,
 * Facebook and profile requests, plus connection errors, the personal-info reload, the Play
 * Services check and the final screen change.
 */
package com.sellelia.tipon.mvp.ui.intro.login;

import com.sellelia.tipon.mvp.base.mvp.BasePresenterModel;

import org.json.JSONObject;

interface PresenterModel extends BasePresenterModel {

  void loginResponse(JSONObject response);

  void loginError(JSONObject error);

  void profileResponse(JSONObject response);

  void profileError(JSONObject error);

  void facebookResponse(JSONObject response);

  void facebookError(JSONObject error);

  void connectionError();

  void changeActivity();

  boolean checkPlayServices();

  void reloadData(JSONObject jsonObject);

}
