/*
 * Wraps an indeterminate ProgressDialog in a fluent builder: run creates it, while title, message
 * and cancelable only store values. show copies those values onto the dialog and displays it on
 * the main thread, and dismiss closes it the same way, so the same instance must be kept from show
 * to dismiss.
 */
package com.sellelia.tipon.mvp.widgets;

import android.app.ProgressDialog;
import android.content.Context;

import com.sellelia.tipon.R;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class JDialog {

    private ProgressDialog progressDialog;
    private String title = "";
    private String message = "";
    private boolean cancel = true;

    private JDialog(Context context){
        progressDialog = new ProgressDialog(context, R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
    }

    public static JDialog run(Context context){
        // A null context fails here with IllegalStateException rather than later inside
        // ProgressDialog.
        if(context == null)
            throw new IllegalStateException("context cannot be null");

        return new JDialog(context);
    }

    public JDialog title(String title){
        // Null becomes an empty string, matching the field default.
        this.title = title == null ? "" : title;
        return this;
    }

    public JDialog message(String message){
        this.message = message == null ? "" : message;
        return this;
    }

    public JDialog cancelable(boolean cancel){
        this.cancel = cancel;
        return this;
    }

    public void show(){
        // subscribeOn the main-thread scheduler runs the create body on the UI thread when
        // subscribed; the body never emits or completes, and any exception from show, such as one
        // for a window that is gone, is swallowed.
        Observable
                .create(subscriber -> {
                    if(progressDialog != null){
                        progressDialog.setTitle(title);
                        progressDialog.setCancelable(cancel);
                        progressDialog.setMessage(message);
                        try {
                            progressDialog.show();
                        }catch (Exception ignored){}
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }

    public void dismiss(){
        Observable
                .create(subscriber -> {
                    if(progressDialog != null) progressDialog.dismiss();
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }
}
