/*
 * Records microphone audio to MPEG-4/AAC files under ManageFolder.rootPath and plays audio files
 * back. It reports the start and end of playback through MediaHandlerListener. startRecording
 * first checks for RECORD_AUDIO and asks the hosting activity for it if missing. It then builds a
 * new MediaRecorder, and stopRecording finishes that recorder; isRecording tracks the pair.
 * Playback uses one shared MediaPlayer. pausePlaying sets isPaused, and the next startPlaying with
 * the same path then resumes instead of starting over.
 */
package com.sellelia.tipon.old.media.audio;

import android.Manifest;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.os.Vibrator;

import com.sellelia.tipon.old.activities.ActivityChatWithTabs;
import com.sellelia.tipon.old.permissions.PermissionsHandler;
import com.sellelia.tipon.old.utils.ManageFolder;

import java.io.IOException;

public class AudioHandler {
    private final String TAG = "BottomBarrr";
    private String lastRecordFile;
    private String lastPlayingFile;
    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer;

    /**
     * Request code sent with the permission request, so the activity's permission result can
     * recognise it.
     */
    public static final int AUDIO_RECORD_PERMISSION = 126;

    public static String [] requirePermissions = {
            Manifest.permission.RECORD_AUDIO
    };

    private String playingFile;

    private CountDownTimer timer;

    private boolean isPaused;

    private Vibrator vib;

    private String nameAudio;

    private boolean isRecording;

    private Context context;

    /**
     * The recorder made here is released and replaced on the first startRecording.
     */
    public AudioHandler(MediaHandlerListener callback, Context context) {
        mCallback = callback;
        mRecorder = new MediaRecorder();
        vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        this.context = context;
    }

    public boolean startRecording() {

        if (checkPermissions()) {
            lastRecordFile = generateRandomName();
            isPaused = false;
            if (mRecorder != null) {
                // Releases the earlier recorder before making a new one, so the microphone is free
                // again.
                mRecorder.release();
            }
            mRecorder = new MediaRecorder();
            mRecorder.setAudioChannels(2);
            mRecorder.setAudioEncodingBitRate(128000);
            mRecorder.setAudioSamplingRate(22050);
            // Android needs the source before the output format, and the format before the output
            // file and encoder. A different order makes the recorder throw IllegalStateException.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setOutputFile(ManageFolder.rootPath + lastRecordFile);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            try {
                mRecorder.prepare();
                mRecorder.start();
                vib.vibrate(150);
                isRecording = true;

            } catch (Exception e) {
                // On failure the recorder is released and set to null, so stopRecording skips it,
                // and the method returns false.
                isRecording = false;
                mRecorder.release();
                mRecorder = null;
                e.printStackTrace();
            }
        }
        // If the permission is missing, nothing starts and the current flag is returned.
        return isRecording;
    }

    public void stopRecording() {
        if (isRecording) {
            if (mRecorder != null) {
                try {
                    // stop() throws RuntimeException when there is no usable data, for example
                    // right after start. Catching it still lets the recorder be released below.
                    mRecorder.stop();
                    isRecording = false;
                } catch (RuntimeException ex) {
                }

                mRecorder.release();
                mRecorder = null;
                isRecording = false;
            }
            // Waits 0 ms, vibrates 150 ms, pauses 20 ms, then vibrates 150 ms again. The -1 means
            // the pattern does not repeat.
            long[] pattern = {0, 150, 20, 150};
            vib.vibrate(pattern, -1);
        }
    }

    //Reproducir audio
    public void startPlaying(String audioFile, boolean bubbleMessage, int progress) {

        playingFile = audioFile;

        // Resumes the paused player at a percentage of its length. For example, a duration of
        // 40000 ms with progress 25 seeks to 10000 ms. The 100.0 keeps the division from becoming
        // integer division.
        if (isPaused && lastPlayingFile.equals(audioFile)) {
            if (mPlayer != null) {
            } else {
            }
            mCallback.startPlaying(mPlayer.getDuration());
            mPlayer.seekTo((int) (mPlayer.getDuration() * (progress/100.0)));
            mPlayer.start();
            isPaused = false;
        } else {
            lastPlayingFile = audioFile;
            // stopPlaying also clears isPaused and releases the previous player.
            stopPlaying();

            mPlayer = new MediaPlayer();
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mCallback.onPlayCompleted();
                }
            });
            try {

                mPlayer.setDataSource(audioFile);
                mPlayer.prepare();

                // Only bubble messages seek and report the duration. Other files play from the
                // start without a startPlaying callback.
                if (bubbleMessage) {
                    int duration = mPlayer.getDuration();
                    mPlayer.seekTo((int) (duration * (progress/100.0)));
                    mCallback.startPlaying(duration);
                }
                mPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
                // The failed player is dropped, and the listener is still told that playback
                // ended.
                mPlayer.release();
                mPlayer = null;
                mCallback.onPlayCompleted();
            }
        }
    }

    public void stopPlaying() {
        if (mPlayer != null) {
            try {

                // Clearing the flag makes the next startPlaying build a new player, even for the
                // same path.
                isPaused = false;
                mPlayer.stop();
                mPlayer.reset();
                mPlayer.release();
                mPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void pausePlaying() {

        if (mPlayer != null) {
            mPlayer.pause();
            isPaused = true;
        }


    }

    public void vibrate(final long milliSeconds) {
        vib.vibrate(milliSeconds);
    }

    private MediaHandlerListener mCallback;

    public interface MediaHandlerListener {
        void startPlaying(int duration);

        void onPlayCompleted();
    }

    public boolean existsMPlayer() {
        return (mPlayer != null) ? true : false;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public boolean isPlaying() {
        boolean toReturn = false;
        if (mPlayer != null) {
            toReturn = mPlayer.isPlaying();
        }
        return toReturn;
    }

    /**
     * Uses the current time in milliseconds as nameAudio and passes it to ManageFolder.generator.
     * The result is a relative path that startRecording adds to rootPath.
     */
    private String generateRandomName() {
        nameAudio = System.currentTimeMillis() + "";
        String nameF = ManageFolder.generator(6, nameAudio);
        lastRecordFile = "TipOn/Media/Audios/Sent/" + nameF;
        return lastRecordFile;
    }


    //Método seekTo
    public void seekTo(int progress) {
        // Needs an existing player (see existsMPlayer). progress is a percentage, as in
        // startPlaying.
        mPlayer.seekTo((int) (mPlayer.getDuration() * (progress/100.0)));
        mCallback.startPlaying(mPlayer.getDuration());
        mPlayer.start();
        isPaused = false;
    }

    public String getLastRecordFile() {
        return lastRecordFile;
    }

    public String getLastNameFile() {
        return nameAudio;
    }

    public String getPlayingFile() {
        return playingFile;
    }

    public boolean checkPermissions() {
        PermissionsHandler permissionsHandler = new PermissionsHandler(context);
        boolean hasPermissions = permissionsHandler.checkPermissionsGranted(requirePermissions);

        if (!hasPermissions){
            // When permission is missing, context must be an ActivityChatWithTabs, or this cast
            // throws ClassCastException.
            permissionsHandler.askForPermissions((ActivityChatWithTabs) context, requirePermissions, AUDIO_RECORD_PERMISSION);
        }

        return hasPermissions;
    }
}
