package com.sellelia.tipon.mvp.base.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.sellelia.tipon.mvp.base.mvp.BasePresenter;

/**
 * Sets the layout, binds the views and the Resources holder, then creates the presenter, all
 * before the subclass's own onCreate body runs. The presenter may be null.
 */
public abstract class BaseActivity<P extends BasePresenter> extends AppCompatActivity implements BaseViewMethods {

    protected P presenter;

    public abstract P startPresenter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getViewLayout());
        ButterKnife.bind(this);
        BaseResources resources = getBaseResources();
        if (resources != null) {
            ButterKnife.bind(resources, this);
        }
        presenter = startPresenter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ButterKnife.unbind(this);
    }
}
