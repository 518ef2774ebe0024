/*
 * Reacts to the system download-complete broadcast for one download id and queries DownloadManager
 * for that download's row. When the status is successful, it hands the stored message and the
 * receiver itself to the listener.
 */
package com.sellelia.tipon.old.media.downloader;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import com.sellelia.tipon.old.model.Message;

/**
 * Handles the system download-complete broadcast of one download. The helper, callback, message
 * and download id have to be set through the setters before it fires.
 */
public class CompleteReceiver extends BroadcastReceiver {
	/**
	 * Static filter for the action this receiver handles, for use when registering it.
	 */
	public static IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

	private String chatUid;
	/**
	 * While this is still -1, an intent without an id also matches and is queried.
	 */
	private long downloadId = -1;
	private Message message;
	private DownloadManagerHelper downloadManagerHelper;
	private DownloadListener mCallback;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		intent.getAction();
		try {
			// -1 is used when the intent carries no download id. Another download's completion
			// is left to its own receiver.
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if (downloadId != this.downloadId)
				return;
			checkDownloadStatus(downloadId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Can also be called directly to check a download. An empty cursor, as for an unknown id, does
	 * nothing.
	 */
	public void checkDownloadStatus(long downloadId) {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		Cursor c = downloadManagerHelper.getDownloadManager().query(query);
		try {
		if (c.moveToFirst()) {
			int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
			int status = c.getInt(columnIndex);
			int columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON);
			int reason = c.getInt(columnReason);

			switch (status) {
				// Only a successful download reaches the listener; paused, pending, running and
				// failed ones bring no action.
				case DownloadManager.STATUS_SUCCESSFUL:
					mCallback.onDownloadCompleted(message, this);
					break;
				case DownloadManager.STATUS_PAUSED:
					switch (reason) {
					}
					break;
				case DownloadManager.STATUS_PENDING:
					break;
				case DownloadManager.STATUS_RUNNING:
					break;		
				case DownloadManager.STATUS_FAILED:
					switch (reason) {
					}
					break;
			}
		}
		} finally {
			// The cursor is closed even when the listener throws.
			c.close();
		}
	}
	
	public void setmCallback(DownloadListener mCallback) {
		this.mCallback = mCallback;
	}
	
	public void setChatUid(String chatUid) {
		this.chatUid = chatUid;
	}
	
	public void setMessage(Message message) {
		this.message = message;
	}
	
	public void setDownloadManagerHelper(DownloadManagerHelper downloadManagerHelper) {
		this.downloadManagerHelper = downloadManagerHelper;
	}

	public void setDownloadId(long downloadId) {
		this.downloadId = downloadId;
	}
	
	public interface DownloadListener {
		
		public void onDownloadCompleted(Message message, CompleteReceiver completeReceiver);
		/**
		 * startDownload is not called from this class.
		 */
		public void startDownload(Message message);
	}
}
