/*
 * Builds the presenter once per fragment instance in onCreate. Views and the Resources holder are
 * bound on each onCreateView and released in onDestroyView.
 */
package com.sellelia.tipon.mvp.base.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.sellelia.tipon.mvp.base.mvp.BasePresenter;

/**
 * Same lifecycle as BaseFragment. The inflated layout becomes the dialog's content, because
 * DialogFragment sets getView() on the dialog it created.
 */
public abstract class BaseDialogFragment<P extends BasePresenter> extends DialogFragment implements BaseViewMethods {

    protected P presenter;

    public abstract P startPresenter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any view is inflated, so startPresenter and the presenter's constructor must
        // not touch bound views; BasePresenter's constructor calls getViewContext here.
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
        // Clears the bound fields so the fragment does not hold the destroyed views; the next
        // onCreateView binds them again.
        ButterKnife.unbind(this);
    }
}
