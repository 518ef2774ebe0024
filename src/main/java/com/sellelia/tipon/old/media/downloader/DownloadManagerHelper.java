/*
 * Wraps the system DownloadManager: it builds an authorized request, enqueues a download from a
 * URL to a file under ManageFolder.rootPath, and keeps the id of the last download enqueued.
 */
package com.sellelia.tipon.old.media.downloader;

import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.net.Uri;

import com.sellelia.tipon.old.utils.ManageFolder;
import com.sellelia.tipon.old.utils.shared.PreferencesManager;

public class DownloadManagerHelper {

	private DownloadManager downloadManager;
	/**
	 * Static, so it holds the last id enqueued by any instance.
	 */
	private static long downloadId;
	private PreferencesManager pm;
		
	public DownloadManagerHelper(Context c) {
		downloadManager = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
		pm = new PreferencesManager();
	}
	
	/**
	 * Adds a Bearer Authorization header with the token from preferences, shows a notification and
	 * allows Wi-Fi or mobile data. Any exception, such as a URI that Request rejects, makes this
	 * return null.
	 */
	public synchronized Request prepareRequest(Uri uriDownload, Uri destiny) {
		Request request = null;
		try {
			request = new Request(uriDownload); 
			request.addRequestHeader("Authorization", "Bearer " + pm.getDeprecatedToken());
			request.setNotificationVisibility(Request.VISIBILITY_VISIBLE);
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
			request.setDestinationUri(destiny);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return request;
	}
	
	/**
	 * 
	 * @param from
	 *            download url
	 * @param p
	 *            destination path relative to the root folder
	 */
	public synchronized boolean addDownload(String from, String p) {
		Uri uriFrom = Uri.parse(from);
		Uri uriTo = Uri.parse("file://" + ManageFolder.rootPath + p);
		boolean status = true;

		Request request = prepareRequest(uriFrom, uriTo);
		// Returns false when the download service is missing or the request could not be built.
		if (downloadManager != null && request != null) {
			downloadId = downloadManager.enqueue(request);
		} else {
			status = false;
		}
		return status;
	}

	public DownloadManager getDownloadManager() {
		return downloadManager;
	}

	public long getDownloadId() {
		return downloadId;
	}

}
