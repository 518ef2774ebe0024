/*
 * Foreground service that transcodes one video at a time with VideoTranscoder and shows the
 * progress in an ongoing notification. Each start command stops any running job, deletes that
 * job's partial output, then reads the URI and ORIENTATION extras and starts a new transcode.
 * onVideoTranscoded sets finishTranscode and stops the service. onDestroy uses that flag to decide
 * whether the partial output is deleted. It then passes the source path to
 * Utils.deleteExternalStorageFile.
 */
package com.sellelia.tipon.old.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.sellelia.tipon.R;
import com.sellelia.tipon.old.activities.MainActivity;
import com.sellelia.tipon.old.media.compression.VideoTranscoder;
import com.sellelia.tipon.old.utils.Utils;

public class VideoCompressionService extends Service implements VideoTranscoder.VideoTranscoderListener
{

    public static final String TAG = "CompressionService";
    public static String URI = "Uri";
    public static String ORIENTATION = "orientation";



    private int NOTIFICATION = 10000;


    private NotificationCompat.Builder mBuilder;
    private VideoTranscoder transcoder;
    private String videoUri;
    /**
     * Set only by onVideoTranscoded; while it is false, onDestroy treats the output as partial.
     */
    private boolean finishTranscode = false;


    public VideoCompressionService()
    {

    }



    @Override
    public void onCreate()
    {
        super.onCreate();
        mBuilder = new NotificationCompat.Builder(this);

        showNotification();


    }

    @Override
    public void onDestroy()
    {

        if(!finishTranscode && transcoder != null) //if the process is destroyed in middle the video file is deleted
        {
            transcoder.stopTranscode();
            Utils.deleteExternalStorageFile(partialOutputPath(videoUri));
        }

        // Also runs after a successful transcode: the path taken from videoUri is handed to
        // Utils.deleteExternalStorageFile.
        if(videoUri != null)
            Utils.deleteExternalStorageFile(Uri.parse(videoUri).getPath().toString());

    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Reset on each start, so a new job is not treated as finished; START_STICKY lets the
        // system restart the service with a null intent, and the null check skips the work in that
        // case.
        finishTranscode = false;

        if(intent != null)
        {
            // The old job must be stopped and its partial output deleted before videoUri is
            // overwritten, because partialOutputPath needs the old URI.
            if(transcoder != null)
            {
                transcoder.stopTranscode();
                if(videoUri != null)
                    Utils.deleteExternalStorageFile(partialOutputPath(videoUri));
            }

            videoUri = intent.getStringExtra(URI);
            int usedOrientation = intent.getIntExtra(ORIENTATION, 0);

            // Errors from init or startTranscode are printed and the service stops.
            try
            {
                transcoder = new VideoTranscoder(this);
                transcoder.init(videoUri,this);
                transcoder.startTranscode(usedOrientation);
            }

            catch (Exception e)
            {
                e.printStackTrace();
                // Cleared so that onDestroy neither stops this transcoder nor deletes a partial
                // output for it.
                transcoder = null;
                stopSelf();
            }
        }

        return START_STICKY;
    }

    /**
     * Inserts "dcd" before the extension, so "/v/clip.mp4" becomes "/v/clipdcd.mp4".
     * String.replace changes every occurrence, and a path with neither extension comes back
     * unchanged.
     */
    private String partialOutputPath(String uri)
    {
        String videoPath = Uri.parse(uri).getPath().toString();
        if(videoPath.contains(".mp4"))
            return videoPath.replace(".mp4", "dcd" + ".mp4");
        if(videoPath.contains(".3gp"))
            return videoPath.replace(".3gp", "dcd" + ".3gp");
        return videoPath;
    }

    @Override
    public void onVideoTranscoded(String uri)
    {
        // Marked before stopSelf, so onDestroy keeps the finished output.
        finishTranscode = true;
        stopSelf();
    }

    @Override
    public void videoTranscodeProgress(float progress)
    {
        updateNotificationProgress(progress);

    }


    private void showNotification()
    {
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);


        mBuilder.setContentTitle("TipOn")
                .setContentText(getText(R.string.preparing_video))
                .setSmallIcon(R.drawable.ic_notification2)
                .setContentIntent(contentIntent)
                .setProgress(100, 0, true)
                .setOngoing(true);

        startForeground(NOTIFICATION, mBuilder.build());
    }

    private void updateNotificationProgress(float progress)
    {

        mBuilder.setContentTitle("TipOn")
                .setContentText(getText(R.string.preparing_video))
                .setSmallIcon(R.drawable.ic_notification2)
                .setProgress(100, (int)(100*progress), false)
                .setOngoing(true);

        // Calling startForeground again with the same id replaces the notification already shown.
        startForeground(NOTIFICATION, mBuilder.build());


    }
}
