/*
 * Shows a screen asking the user to update, with a version label and an update button. When a
 * click counts as a tap, the button records through Presenter and Interactor that the version is
 * enabled, then opens the store page with an ACTION_VIEW intent. onTouch recolors the button on
 * press and release and stores where the touch went down and up, and canClick compares those two
 * points. resources is created in getBaseResources and must exist before any touch.
 */
package com.sellelia.tipon.mvp.ui.suggest.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.BindColor;
import butterknife.OnClick;
import butterknife.OnTouch;

import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.base.ui.BaseActivity;
import com.sellelia.tipon.mvp.base.ui.BaseResources;

import mehdi.sakout.fancybuttons.FancyButton;

public class ActivityUpdate extends BaseActivity<Presenter> implements ViewModel {

    @Bind(R.id.tv_version)
    TextView tvVersion;

    @Bind(R.id.btn_update)
    FancyButton fbUpdate;

    private Resources resources;

    private float initialXPosition;
    private float initialYPosition;

    private float finishXPosition;
    private float finishYPosition;

    @Override
    public int getViewLayout() {
        return R.layout.activity_update;
    }

    @Override
    public Presenter startPresenter() {
        return new Presenter(this);
    }

    @Override
    public BaseResources getBaseResources() {
        resources = new Resources();
        return resources;
    }

    @Override
    public Context getViewContext() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adds a space and a fixed version string to the label text taken from the layout.
        tvVersion.setText(tvVersion.getText().toString().concat(" ").concat("2.1.5.7"));
    }


    @Override
    public void showProgress() {

    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void internetConnectionError() {

    }

    @Override
    public void serverError() {

    }

    /** EVENT  */

    @OnClick(R.id.btn_update)
    public void onUpdateClicked(View v) {
        // The preference is written before the intent starts, so it is recorded even if no app can
        // handle the intent.
        if(canClick()) {
            presenter.onUpdateValidVersion();
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.sellelia.tipon"));
            startActivity(i);
        }
    }

    @OnTouch(R.id.btn_update)
    public boolean onTouch(View view, MotionEvent event) {
        // Shows the pressed look on down and restores it on up or cancel. Both positions feed canClick.
        if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            initialXPosition = event.getRawX();
            initialYPosition = event.getRawY();
            fbUpdate.setBackgroundColor(resources.colorTransparent);
            fbUpdate.setTextColor(resources.colorBlueLogoTipon);
            fbUpdate.setBorderColor(resources.colorBlueLogoTipon);
        } else if(event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            finishXPosition = event.getRawX();
            finishYPosition = event.getRawY();
            fbUpdate.setBackgroundColor(resources.colorBlueLogoTipon);
            fbUpdate.setTextColor(resources.colorWhite);
        }
        // Returning false lets the button's own touch handling go on, so the click still fires
        // after ACTION_UP, and by then the finish position has already been stored.
        return false;
    }


    /** Checks that the touch has not moved between press and release. */

    private boolean canClick() {
        // The touch must move less than 60 pixels on each axis. A press at (100,200) and a release
        // at (150,270) give 50 and 70, so that click is dropped. Before any touch all four
        // positions are 0, so the check passes.
        return Math.abs(initialXPosition - finishXPosition) < 60
                && Math.abs(initialYPosition - finishYPosition) < 60;
    }

    class Resources implements BaseResources {

        /** Colors */

        @BindColor(R.color.transparent)
        int colorTransparent;

        @BindColor(R.color.blue_logo_tipon)
        int colorBlueLogoTipon;

        @BindColor(R.color.white)
        int colorWhite;
    }
}
