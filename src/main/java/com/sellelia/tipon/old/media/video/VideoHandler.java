/*
 * Plays one video through an Android MediaPlayer onto a SurfaceView, from a local path or from a
 * URL that starts with "http". It also acts as the MediaPlayerControl behind an optional
 * MediaController. setVideoPath must come before init, because init reads the path to pick the
 * data source and then prepares asynchronously. onPrepared binds the surface, seeks to one second,
 * marks the player prepared and resizes the view to the video's aspect ratio. Play, pause, the tap
 * toggles and completion report the wanted UI through the showMediaPlayer callback as two flags:
 * show the controls, and show a play button. stopAndReleaseVideo releases the player.
 */
package com.sellelia.tipon.old.media.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class VideoHandler implements SurfaceHolder.Callback, MediaController.MediaPlayerControl,
        MediaPlayer.OnPreparedListener {

    /**
     * Milliseconds the controller stays visible after show, and also the delay before
     * onShowMediaControsl checks the playback state again.
     */
    private static final int TIMER_LENGTH = 1500;

    /**
     * Set only in onPrepared; both toggle methods do nothing until it is true.
     */
    private boolean isPrepared = false;
    private SurfaceView mSurfaceView;
    private String videoPath;
    private MediaController mediaPlayerControl;
    private MediaPlayer mediaPlayer;
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs this object, so the
     * delayed re-check runs on that thread.
     */
    private Handler mHandleMedia = new Handler();
    private showMediaPlayer showMediaPlayer;
    private  CompleteVideoLoading completeVideoLoading;
    /**
     * Posted when the user taps while playback is paused. After TIMER_LENGTH it reports controls
     * only if playback has started meanwhile; otherwise it hides the controller and reports the
     * play button only. Any exception is printed and swallowed.
     */
    private Runnable onShowMediaControsl = new Runnable() {

        @Override
        public void run() {

            try {
                if (mediaPlayer.isPlaying()) {
                    showMediaPlayer.isShowMediaPlayer(true, false);
                } else {
                    if (mediaPlayerControl.isShowing()) {
                        mediaPlayerControl.hide();
                    }
                    showMediaPlayer.isShowMediaPlayer(false, true);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * showControlls asks the UI to show its controls; showPlay asks it to show a play button.
     */
    public interface showMediaPlayer {
        void isShowMediaPlayer(boolean showControlls, boolean showPlay);
    }

    /**
     * Needs setVideoPath first: a null path throws NullPointerException at startsWith, which the
     * IOException catch does not handle.
     */
    public void init(Context context, SurfaceView surfaceView, showMediaPlayer showMediaPlayer,
                     boolean addControllers) {
        this.showMediaPlayer = showMediaPlayer;
        mSurfaceView = surfaceView;
        mediaPlayer = new MediaPlayer();
        try {
            // Remote sources get an Authorization header built from the stored token; any other
            // path goes straight to setDataSource.
            if (videoPath.startsWith("http")) {
                Map<String, String> header = new HashMap<>();
                PreferencesManager preferencesManager = new PreferencesManager();
                header.put("Authorization", "bearer " + preferencesManager.getDeprecatedToken());
                mediaPlayer.setDataSource(context, Uri.parse(videoPath), header);
            } else {
                mediaPlayer.setDataSource(videoPath);
            }

            // When addControllers is false, mediaPlayerControl stays null; onPrepared and
            // hideMedia check for that.
            if (addControllers) {
                mediaPlayerControl = new MediaController(context);
                mediaPlayerControl.setAnchorView(surfaceView);
            }
            // The prepared listener is registered before prepareAsync so the prepared callback
            // cannot arrive before a listener exists.
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.prepareAsync();

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    VideoHandler.this.showMediaPlayer.isShowMediaPlayer(false, true);

                    // onComplete fires only when a listener is set and the clip had a video track
                    // (height above zero); otherwise completion just reports the play button.
                    if(completeVideoLoading != null && mp.getVideoHeight() > 0)
                        completeVideoLoading.onComplete();
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    /**
     * Reports controls shown and the play button hidden, then starts; any exception is printed and
     * ignored.
     */
    public void play() {
        try {
            this.showMediaPlayer.isShowMediaPlayer(true, false);
            mediaPlayer.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * onCompleteVideoLoading is called from onPrepared; onComplete is called when playback of a
     * clip with video ends.
     */
    public interface CompleteVideoLoading{
        void onComplete();
        void onCompleteVideoLoading();
    }

    public void setCompleteVideoLoading(CompleteVideoLoading completeVideoLoading){
        this.completeVideoLoading = completeVideoLoading;
    }

    /**
     * Pauses rather than stops, so the position is kept and play resumes from there; reports both
     * controls and play button.
     */
    public void stop() {
        try {
            showMediaPlayer.isShowMediaPlayer(true, true);
            mediaPlayer.pause();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void hideMedia() {
        try {

            if (mediaPlayer != null && mediaPlayerControl != null) {
                if (mediaPlayerControl.isShowing()) mediaPlayerControl.hide();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Tap toggle, active once prepared. While playing, it flips the controller's visibility and
     * reports controls without the play button. While paused, it hides a showing controller and
     * reports the play button only; otherwise it shows the controller and schedules the re-check
     * for when the controller times out.
     */
    public void switchControllerState() {
        if (isPrepared) {
            try {
                if (mediaPlayer.isPlaying()) {
                    if (mediaPlayerControl.isShowing()) {
                        mediaPlayerControl.hide();
                    } else {
                        mediaPlayerControl.show(TIMER_LENGTH);
                    }
                    showMediaPlayer.isShowMediaPlayer(true, false);
                } else {
                    if (mediaPlayerControl.isShowing()) {
                        mediaPlayerControl.hide();
                        showMediaPlayer.isShowMediaPlayer(false, true);
                    } else {
                        // Removing before posting keeps at most one pending re-check, however
                        // often the user taps.
                        mHandleMedia.removeCallbacks(onShowMediaControsl);
                        mHandleMedia.postDelayed(onShowMediaControsl, TIMER_LENGTH);
                        mediaPlayerControl.show(TIMER_LENGTH);
                        showMediaPlayer.isShowMediaPlayer(true, true);
                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Same toggle with different flags: while playing it reports neither controls nor play button,
     * and hiding a paused controller reports both. There is no catch here, so exceptions reach the
     * caller.
     */
    public void switchControllerState2() {
        if (isPrepared) {

            if (mediaPlayer.isPlaying()) {
                if (mediaPlayerControl.isShowing()) {
                    mediaPlayerControl.hide();
                } else {
                    mediaPlayerControl.show(TIMER_LENGTH);
                }
                showMediaPlayer.isShowMediaPlayer(false, false);
            } else {
                if (mediaPlayerControl.isShowing()) {
                    mediaPlayerControl.hide();
                    showMediaPlayer.isShowMediaPlayer(true, true);
                } else {
                    mHandleMedia.removeCallbacks(onShowMediaControsl);
                    mHandleMedia.postDelayed(onShowMediaControsl, TIMER_LENGTH);
                    mediaPlayerControl.show(TIMER_LENGTH);
                    showMediaPlayer.isShowMediaPlayer(true, true);
                }

            }

        }

    }

    /**
     * Attaches the display as soon as the surface exists; an IllegalStateException is printed and
     * ignored.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            mediaPlayer.setDisplay(surfaceHolder);
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    /**
     * stop throws IllegalStateException in states where stopping is not allowed, so it is caught;
     * release runs in every case.
     */
    public void stopAndReleaseVideo() {
        try {
            mediaPlayer.stop();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
        mediaPlayer.release();
    }


    /**
     * Runs when preparation completes: it notifies the loading listener, binds surface and
     * controller, seeks to 1000 ms, sets isPrepared, then fits the view. Any exception ends the
     * work early and is printed.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        try {

            if(completeVideoLoading != null ) {
                completeVideoLoading.onCompleteVideoLoading();
            }

            mediaPlayer.setDisplay(mSurfaceView.getHolder());
            mSurfaceView.requestFocus();
            if (mediaPlayerControl != null) {
                mediaPlayerControl.setMediaPlayer(this);
                mediaPlayerControl.setEnabled(true);
            }
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.seekTo(1000);
            isPrepared = true;
            // get media attributes
            int videoW = mediaPlayer.getVideoWidth();
            int videoH = mediaPlayer.getVideoHeight();
            float videoProportion = (float) videoW / videoH;
            int screenWidth = mSurfaceView.getWidth();
            int screenHeight = mSurfaceView.getHeight();
            float screenProportion = (float) screenWidth / screenHeight;
            ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
            // Check if the aspect ratio is bigger/smaller than the screen
            if (videoProportion > screenProportion) {
                lp.width = screenWidth;
                lp.height = (int) ((float) screenWidth / videoProportion);
            } else {
                lp.width = (int) (videoProportion * (float) screenHeight);
                lp.height = screenHeight;
            }
            // center video
            try {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) lp;
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                mSurfaceView.setLayoutParams(layoutParams);
            } catch (ClassCastException ex) {
                mSurfaceView.setLayoutParams(lp);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called by MediaController. Unlike play, start and pause are not wrapped in try.
     */
    @Override
    public void start() {
        // Logs at error level with the tag "PUTA" on each start; pause logs the same way.
        Log.e("PUTA", "Se inicia el video");
        // Reports neither controls nor play button while playing; pause below reports both.
        showMediaPlayer.isShowMediaPlayer(false, false);
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        Log.e("PUTA", "Se pausa el video");
        showMediaPlayer.isShowMediaPlayer(true, true);
        mediaPlayer.pause();
    }

    /**
     * MediaController polls these getters; on failure they return 0 or false instead of throwing.
     */
    @Override
    public int getDuration() {
        int time = 0;
        try {
            time = mediaPlayer.getDuration();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return time;
    }

    @Override
    public int getCurrentPosition() {
        int time = 0;
        try {
            time = mediaPlayer.getCurrentPosition();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return time;
    }

    @Override
    public void seekTo(int pos) {
        try {
            mediaPlayer.seekTo(pos);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean isPlaying() {
        boolean isPlaying = false;
        try {
            isPlaying = mediaPlayer.isPlaying();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return isPlaying;
    }

    /**
     * Always 0, so the controller shows no buffered part.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    /**
     * Pause and both seek directions are reported as always allowed.
     */
    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    /**
     * Returns 0 instead of the player's audio session id.
     */
    @Override
    public int getAudioSessionId() {
        return 0;
    }

}
