/*
 * Does the splash screen's background work for the presenter. loadData reads a flag from the local
 * database into AppConstant, and prepareVideo makes sure the welcome video exists in app-private
 * storage before reporting it through presenterModel.videoReady. checkLogin and checkAppVersion
 * read stored preferences: the login state goes back through the presenter model, while the
 * version flag is returned directly.
 */
package com.sellelia.tipon.mvp.ui.intro.splash;

import android.content.Context;

import com.sellelia.tipon.R;
import com.sellelia.tipon.mvp.base.mvp.BaseInteractor;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.model.PersonalInfo;
import com.sellelia.tipon.old.utils.AppConstant;
import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class Interactor extends BaseInteractor<PresenterModel> {

    private PreferencesManager preferences;


    public Interactor(PresenterModel presenterModel, Context context) {
        super(presenterModel, context);
        preferences = new PreferencesManager();
    }

    public void loadData() {
        ManageFolder.makeDirApp();
        SQLite sqLite = SQLite.getInstance();

        // Stays false when the table is empty or anything fails while reading, because the catch
        // swallows every exception.
        boolean amOver = false;

        try{
            sqLite.getAllPersonalInfo().get(0);
            PersonalInfo info = sqLite.getAllPersonalInfo().get(0);
            amOver = info.isIamOver();
        } catch (Exception ignore){

        }

        // The flag is stored even after a failed read, and the database is closed afterwards in
        // both cases.
        AppConstant.setAmOver(amOver);
        sqLite.close();
    }

    public void checkLogin() {
        presenterModel.isLogin(preferences.checkLogin());
    }

    public void prepareVideo(Context context) {
        // getFileStreamPath names the same private file that openFileOutput writes, so the raw
        // resource is copied only on the first run and later runs reuse the file.
        File videoFile = context.getFileStreamPath("welcome_tipon.mp4");

        if(!videoFile.exists()) {
            copyVideoFile(context);
        } else {
            presenterModel.videoReady(videoFile);
        }
    }


    /**
     * Copies the raw resource in 1 KB chunks. Read or write errors are printed and the partial file
     * is removed; the existence check below then decides the outcome.
     */
    private void copyVideoFile(Context context) {
        FileOutputStream fos = null;
        InputStream in = null;
        try {
            fos = context.openFileOutput("welcome_tipon.mp4", Context.MODE_PRIVATE);
            in = context.getResources().openRawResource(R.raw.welcome_tipon);

            byte[] buff = new byte[1024];
            int len;

            //reading source video
            while((len = in.read(buff)) != -1){
                //writing destination video
                fos.write(buff, 0, len);
            }
            // Closed here on success; the finally block closes both streams again quietly, which
            // also covers the paths that throw.
            fos.close();
            in.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            context.deleteFile("welcome_tipon.mp4");
        } finally {
            closeQuietly(fos);
            closeQuietly(in);
        }

        File videoFile = context.getFileStreamPath("welcome_tipon.mp4");

        // A file still missing after the copy throws, so videoReady is only ever given an existing
        // file.
        if(!videoFile.exists()) {
            throw new RuntimeException("video file has problem, are you sure you have welcome_video.mp4 in res/raw folder?");
        } else {
            presenterModel.videoReady(videoFile);
        }

    }

    public boolean checkAppVersion() {
        return preferences.isVersionEnabled();
    }

    private static void closeQuietly(Closeable c) {
        // A stream is null when opening failed before it was assigned, and close errors are
        // ignored so that cleanup cannot hide the earlier outcome.
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignore) {
        }
    }
}
