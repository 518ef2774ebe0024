/*
 * Queues downloads through the system DownloadManager, each sent with an Authorization bearer
 * header from the stored token. It keeps the ids it enqueued so they can be dropped one at a time
 * or cancelled together. The public filter matches the system's download-complete broadcast; a
 * receiver can use it to learn which id finished and then call deQueueDownload.
 */
package com.sellelia.tipon.old.media.videosnap;

import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;

import com.sellelia.tipon.R;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

import java.util.LinkedList;
import java.util.Queue;

public class DownloadHelper{

    public static final IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

    private DownloadManager downloadManager;
    /**
     * Ids enqueued by this helper, in the order they were queued.
     */
    private Queue<Long> downloads;
    private Context context;
    private PreferencesManager preferencesManager;

    public DownloadHelper(Context context){

        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        preferencesManager = new PreferencesManager();
        downloads  = new LinkedList<>();
        this.context = context;
    }


    /**
     * Allows mobile and Wi-Fi networks, writes to uriTo, and uses the downloading_snap string as
     * the notification title.
     */
    private synchronized DownloadManager.Request createRequest(Uri uriFrom, Uri uriTo){

        DownloadManager.Request request = new DownloadManager.Request(uriFrom);
        request.addRequestHeader("Authorization", "Bearer " + preferencesManager.getDeprecatedToken());
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setTitle(context.getResources().getString(R.string.downloading_snap));
        request.setDestinationUri(uriTo);

        return request;
    }

    public long addDownload(String urlFrom, String urlTo){

        Uri uriFrom = Uri.parse(urlFrom);
        Uri uriTo = Uri.parse(urlTo);
        // Stays -1 when the system service was unavailable, so callers can tell nothing was
        // queued.
        long id = -1;

        DownloadManager.Request request = createRequest(uriFrom, uriTo);

        if(downloadManager != null && request != null){
            id = downloadManager.enqueue(request);
            downloads.add(id);
        }

        return id;

    }

    public boolean deQueueDownload(long id){

        // The id is boxed to Long and matched by value. Only local tracking changes; the system
        // download keeps running. Returns false if the id was not tracked.
        return downloads.remove(id);

    }

    /**
     * DownloadManager.remove cancels running downloads and removes their entries; the local queue
     * is then emptied.
     */
    public void cancelDownloads(){

        for(Long id:downloads){

            downloadManager.remove(id);

        }

        downloads.clear();
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    /**
     * Returns the live queue, not a copy; changes to it affect cancelDownloads.
     */
    public Queue<Long> getDownloads() {
        return downloads;
    }
}
