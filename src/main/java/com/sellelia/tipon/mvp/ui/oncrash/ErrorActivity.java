/*
 * Screen shown after a crash, with layout activity_error. On creation it turns the crash details
 * from the launching intent into JSON and posts them to /errors/android with the stored token. Its
 * two buttons restart or close the app through CustomOnCrash.
 */
package com.sellelia.tipon.mvp.ui.oncrash;

import android.os.Bundle;
import android.view.View;

import butterknife.OnClick;

import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.base.mvp.BasePresenter;
import com.sellelia.tipon.mvp.base.ui.BaseActivity;
import com.sellelia.tipon.mvp.base.ui.BaseResources;
import com.sellelia.tipon.mvp.domain.http.projectile.Projectile;
import com.sellelia.tipon.mvp.domain.http.projectile.enums.Method;
import com.sellelia.tipon.mvp.domain.http.projectile.observer.ResponseListener;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorActivity extends BaseActivity {

    @Override
    public int getViewLayout() {
        return R.layout.activity_error;
    }

    @Override
    public BasePresenter startPresenter() {
        return null;
    }

    @Override
    public BaseResources getBaseResources() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The token for the Authorization header comes from this preferences instance.
        PreferencesManager pm = new PreferencesManager();

        try {
            // The error details are turned into a string and parsed again as a JSONObject; if that
            // string is not valid JSON, the request below is never sent.
            JSONObject error = new JSONObject(CustomOnCrash.getErrorDetails(getIntent()).toString());
            // The upload starts once per onCreate call, so the error is posted again whenever the
            // activity is created again.
            Projectile.start()
                    .method(Method.POST)
                    .target("/errors/android")
                    .header("Content-Type","application/json")
                    .header("Authorization", "Bearer " + pm.getDeprecatedToken())
                    .body(error)
                    .response(new ResponseListener() {
                        // The response is ignored, and so is the error case below; the screen
                        // works the same whatever the upload result.
                        @Override
                        public void onResponse(JSONObject request) {

                        }

                        @Override
                        public void onError(JSONObject request) {

                        }
                    })
                    .fire();
        } catch (JSONException e) {
            // A parse failure is only printed, so the activity still opens and its buttons still
            // work.
            e.printStackTrace();
        }


    }

    @OnClick(R.id.btn_restart_app)
    public void restart(View view){
        // Hands this activity to CustomOnCrash, which decides how the app restarts.
        CustomOnCrash.restartApplicationWithIntent(this);
    }

    @OnClick(R.id.btn_close_app)
    public void close(View view){
        CustomOnCrash.closeApplication(this);
    }
}
