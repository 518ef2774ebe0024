/*
 * Drives the forgot-password screen by checking the email form, asking the interactor whether the
 * email exists, and turning each JSON reply into one view call. A recovery request runs
 * recoverPassword, then emailExist, then onEmailExistsResponse. Only an existing, confirmed email
 * goes on through processRequest to resetPassword, whose reply arrives in onResetPasswordResponse.
 * resendEmail is a separate path answered by onResendEmailResponse. Each interactor callback hides
 * progress before it decides what to show.
 */
package com.sellelia.tipon.mvp.ui.intro.forgot;

import com.sellelia.tipon.mvp.base.mvp.BasePresenter;
import com.sellelia.tipon.mvp.base.reference.FromInteractor;
import com.sellelia.tipon.mvp.base.reference.FromView;
import com.sellelia.tipon.mvp.utils.JSONHandler;
import com.sellelia.tipon.mvp.utils.JSONHandler.JSONValue;

import java.util.EnumSet;

import org.json.JSONException;
import org.json.JSONObject;

class Presenter extends BasePresenter<ViewModel, Interactor> implements PresenterModel {

    @Override
    public Interactor startInteractor() {
        // Hands this presenter to the interactor so that its replies come back through the
        // PresenterModel callbacks below.
        return new Interactor(this, context);
    }

    public Presenter(ViewModel viewModel) {
        super(viewModel);
    }

    @FromView
    public void recoverPassword(JSONObject formData) {
        JSONValue email = new JSONHandler(formData).getString("email");
        // 1. Check Internet Connection
        if (checkInternetConnection()) {
            // 2. Get Form Errors
            EnumSet<Utils.ErrorFlag> errors = getFormErrors(formData);
            // 3. Check Form Errors
            if (errors.isEmpty()) {
                // Progress is shown only after the form passes, so a validation error never leaves
                // a spinner on screen.
                viewModel.showProgress();
                if (email.hasValue())
                    interactor.emailExist(email.getStringValue());
            }
            else
                viewModel.showError(errors);
        }
        else
            viewModel.internetConnectionError();
    }

    @FromView
    public void resendEmail(String email) {
        // This path does no form validation, and the email is passed to the interactor as given.
        if (checkInternetConnection()) {
            viewModel.showProgress();
            interactor.resendEmail(email);
        }
        else
            viewModel.internetConnectionError();
    }

    @Override
    @FromInteractor
    public void onEmailExistsResponse(JSONObject json, String email) {
        viewModel.hideProgress();
        JSONHandler jsonHandler = new JSONHandler(json);
        boolean data = jsonHandler.map("data");
        // A reply without a data object is treated as a server error.
        if (data) {
            // Data exist, get data info
            JSONValue exist = jsonHandler.getBoolean("data", "exist");
            // The checks run in order, so a false exist wins over confirmed. For example,
            // exist=false with confirmed=false shows the not-exist error, and exist=true with
            // confirmed=false shows the dialog. If a flag is missing and neither flag is false, no
            // view method is called.
            JSONValue confirmed = jsonHandler.getBoolean("data", "confirmed");
            // Only an existing and confirmed email continues to the password reset
            if (exist.hasValue() && !exist.getBooleanValue())
                viewModel.showEmailNotExistError();
            else if (confirmed.hasValue() && !confirmed.getBooleanValue())
                viewModel.showUnconfirmedEmailDialog();
            else if (exist.hasValue() && confirmed.hasValue() && exist.getBooleanValue() && confirmed.getBooleanValue())
                processRequest(email);
        }
        else
            viewModel.serverError();
    }

    @Override
    @FromInteractor
    public void onEmailExistsError(JSONObject json) {
        viewModel.hideProgress();
        viewModel.serverError();
    }

    @Override
    @FromInteractor
    public void onResetPasswordResponse(JSONObject json) {
        viewModel.hideProgress();
        JSONHandler jsonHandler = new JSONHandler(json);
        JSONValue service = jsonHandler.getString("service");
        boolean data = jsonHandler.map("data");
        // Both a service string and a data object are required, and if either is missing the reply
        // is a server error.
        if (service.hasValue() && data) {
            // Data exist, get data info
            JSONValue emailFound = jsonHandler.getBoolean("data", "emailFound");
            JSONValue emailSended = jsonHandler.getBoolean("data", "emailSended");
            JSONValue registered = jsonHandler.getBoolean("data", "registered");
            // The first match wins. All three flags true means the email was sent. Found but not
            // registered shows the unconfirmed layout whatever emailSended is. Not found shows the
            // not-exist error. Anything else, such as found and registered with emailSended false,
            // is a server error.
            if (emailFound.hasValue() && emailSended.hasValue() && registered.hasValue() && emailFound.getBooleanValue() && emailSended.getBooleanValue() && registered.getBooleanValue())
                viewModel.showEmailSent();
            else if (emailFound.hasValue() && registered.hasValue() && emailFound.getBooleanValue() && !registered.getBooleanValue())
                viewModel.showUnconfirmedEmailLayout();
            else if (emailFound.hasValue() && !emailFound.getBooleanValue())
                viewModel.showEmailNotExistError();
            else
                viewModel.serverError();
        }
        else
            viewModel.serverError();
    }

    @Override
    @FromInteractor
    public void onResendEmailResponse(JSONObject json) {
        viewModel.hideProgress();
        JSONHandler jsonHandler = new JSONHandler(json);
        // 1. Get Service Type
        JSONValue service = jsonHandler.getString("service");
        if (service.hasValue()) {
            // Only the send-mail service is handled here, and any other service name is reported
            // as a server error.
            switch (service.getStringValue()) {
                // Resend confirmation email service
                case "send-mail":
                    boolean data = jsonHandler.map("data");
                    if (data) {
                        JSONValue message = jsonHandler.getString("data", "message");
                        // The match ignores case, so "SUCCESS" counts as well.
                        if (message.hasValue() && message.getStringValue().equalsIgnoreCase("success"))
                            viewModel.showConfirmationSent();
                        else
                            viewModel.serverError();
                    }
                    else
                        viewModel.serverError();
                    break;
                default:
                    viewModel.serverError();
                    break;
            }
        }
        else
            viewModel.serverError();
    }

    private void processRequest(String email) {
        // Builds the {"email": ...} body that the interactor's reset call receives.
        JSONObject data = new JSONObject();
        try {
            data.put("email", email);

            interactor.resetPassword(data);
        }
        catch (JSONException e) {}
    }

    /**
     * Collects every failing rule instead of stopping at the first one, so the view can show
     * several flags at once. An empty set means the email passed both checks.
     */
    private EnumSet<Utils.ErrorFlag> getFormErrors(JSONObject formData) {
        // 1. Create Result variable
        EnumSet<Utils.ErrorFlag> result = EnumSet.noneOf(Utils.ErrorFlag.class);
        // 2. Get Form Data
        JSONValue email = new JSONHandler(formData).getString("email");
        // 3. Check if Email is valid
        if (!Utils.InputValidator.hasText(email.getStringValue()))
            result.add(Utils.ErrorFlag.NO_TEXT);
        // This check runs even when NO_TEXT was already added, so one input may set both flags.
        if (!Utils.InputValidator.isEmail(email.getStringValue()))
            result.add(Utils.ErrorFlag.IS_EMAIL);
        // 4. Return Result
        return result;
    }
}
