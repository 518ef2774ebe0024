package com.sellelia.tipon.mvp.base.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.sellelia.tipon.mvp.base.mvp.BasePresenter;

/**
 * The presenter is created in onCreate, before the subclass's own onCreate body runs. The layout
 * is inflated, and the views and the Resources holder bound, in onCreateView, so both are ready in
 * onViewCreated.
 */
public abstract class BaseFragment<P extends BasePresenter> extends Fragment implements BaseViewMethods {

    protected P presenter;

    public abstract P startPresenter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = startPresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getViewLayout(), container, false);
        ButterKnife.bind(this, view);
        BaseResources resources = getBaseResources();
        if (resources != null) {
            ButterKnife.bind(resources, view);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }
}
