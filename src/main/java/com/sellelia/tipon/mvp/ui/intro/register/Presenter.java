/*
 * Drives the registration screen. A view request is checked for connectivity and form errors
 * before the interactor sends it, and the interactor's reply is turned into exactly one view call.
 * Validation gathers every failing rule into an EnumSet, so the view can flag all problems at
 * once. Only a reply whose service field names registration can end in success or a
 * duplicate-account error; anything else becomes a server error.
 */
package com.sellelia.tipon.mvp.ui.intro.register;

import com.sellelia.tipon.mvp.base.mvp.BasePresenter;
import com.sellelia.tipon.mvp.base.reference.FromInteractor;
import com.sellelia.tipon.mvp.base.reference.FromView;
import com.sellelia.tipon.mvp.domain.Constants;
import com.sellelia.tipon.mvp.utils.JSONHandler;

import java.util.EnumSet;

import org.json.JSONObject;

class Presenter extends BasePresenter<ViewModel, Interactor> implements PresenterModel {

    public Presenter(ViewModel viewModel) {
        super(viewModel);
    }

    @Override
    public Interactor startInteractor() {
        return new Interactor(this, context);
    }

    @FromView
    public void onRegisterRequest(JSONObject parameters) {
        if (checkInternetConnection()) {
            EnumSet<Utils.ErrorFlag> errors = getFormErrors(parameters);
            if (errors.isEmpty()) {
                // Progress is shown only when the request is actually sent; the two rejected paths
                // never show it.
                viewModel.showProgress();
                interactor.registerRequest(parameters);
            } else {
                viewModel.showErrorValidation(errors);
            }
        } else {
            viewModel.internetConnectionError();
        }
    }

    @Override
    @FromInteractor
    public void registerResponse(JSONObject jsonObject) {

        JSONHandler handler = new JSONHandler(jsonObject);
        JSONHandler.JSONValue service = handler.getString(Constants.RegisterConstants.KEY_SERVICE);
        handler.map(Constants.DATA);

        if (Constants.RegisterConstants.VALUE_SERVICE_REGISTER.equals(service.getStringValue())) {

            JSONHandler.JSONValue registered = handler.getBoolean(Constants.DATA, Constants.RegisterConstants.KEY_REGISTERED);
            // A true registered flag is the only success case, and the early return keeps
            // serverError below from also firing.
            if (registered.getBooleanValue()) {
                viewModel.showSuccessRegister();
                return;
            } else {

                boolean containsExists = handler.map(Constants.DATA, Constants.RegisterConstants.KEY_EXIST, Constants.RegisterConstants.KEY_EXIST);
                if (containsExists) {
                    // Position 0 of the exist entry is read as the email and position 1 as the
                    // username. Each position that has a value adds its flag, so the set may hold
                    // one, both or neither, and it is passed on even when empty.
                    JSONHandler.JSONValue email = handler.getPosition(Constants.RegisterConstants.KEY_EXIST, 0, String.class);
                    JSONHandler.JSONValue username = handler.getPosition(Constants.RegisterConstants.KEY_EXIST, 1, String.class);
                    EnumSet<Utils.ExistsFlag> exists = EnumSet.noneOf(Utils.ExistsFlag.class);
                    if (email.hasValue()) {
                        exists.add(Utils.ExistsFlag.EMAIL);
                    }
                    if (username.hasValue()) {
                        exists.add(Utils.ExistsFlag.USERNAME);
                    }
                    viewModel.showErrorExists(exists);
                    return;
                }
            }
        }

        // Reached for an unexpected service value and for an unregistered reply that has no exist
        // entry.
        viewModel.serverError();
    }

    @Override
    @FromInteractor
    public void registerError(JSONObject jsonObject) {
        // The error body is not inspected; every error reply gets the same generic server error.
        viewModel.serverError();
    }


    /**
     * Each field is checked independently, so one form can yield several flags; an empty set means
     * the form may be sent.
     */
    private EnumSet<Utils.ErrorFlag> getFormErrors(JSONObject parameters) {
        EnumSet<Utils.ErrorFlag> errors = EnumSet.noneOf(Utils.ErrorFlag.class);
        JSONHandler handler = new JSONHandler(parameters);

        JSONHandler.JSONValue name = handler.getString(Constants.RegisterConstants.KEY_NAME);
        JSONHandler.JSONValue email = handler.getString(Constants.RegisterConstants.KEY_EMAIL);
        JSONHandler.JSONValue username = handler.getString(Constants.RegisterConstants.KEY_USERNAME);
        JSONHandler.JSONValue password = handler.getString(Constants.RegisterConstants.KEY_PASSWORD);
        JSONHandler.JSONValue confirm = handler.getString(Constants.RegisterConstants.KEY_CONFIRM_PASSWORD);

        if (!Utils.InputValidator.greatest6(name.getStringValue())) {
            errors.add(Utils.ErrorFlag.MIN_6_CHARS);
        }

        if (!Utils.InputValidator.isEmailAddress(email.getStringValue())) {
            errors.add(Utils.ErrorFlag.IS_EMAIL);
        }

        if (!Utils.InputValidator.greatest4(username.getStringValue())) {
            errors.add(Utils.ErrorFlag.MIN_4_CHARS);
        }

        if (!Utils.InputValidator.strength(password.getStringValue())) {
            errors.add(Utils.ErrorFlag.PASSWORD_STRENGTH);
        }

        // This check runs even when the password failed the strength rule, so both flags can
        // appear together.
        if (!Utils.InputValidator.isPasswordEqual(password.getStringValue(), confirm.getStringValue())) {
            errors.add(Utils.ErrorFlag.PASSWORD_EQUALS);
        }

        return errors;
    }
}
