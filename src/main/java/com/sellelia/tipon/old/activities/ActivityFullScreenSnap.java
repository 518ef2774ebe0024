/*
 * Plays one video message full screen. The "_uid" extra selects a message row from the local
 * database, and its media URL is downloaded through DownloadHelper into a new .mp4 in the external
 * cache. The play button starts the download and a thread that polls its progress.
 * CompleteReceiver checks the finished status and passes the file to VideoHandler through
 * readyToLoadSnap, whose loading callback starts playback and two countdowns. Once playback has
 * started, leaving through back confirmation or onPause runs onComplete, which deletes the message
 * row and the cached file; isPlaying and isDownloading decide which exit path a back press takes.
 */
package com.sellelia.tipon.old.activities;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.sellelia.tipon.R;
import com.sellelia.tipon.old.database.SQLite;
import com.sellelia.tipon.old.media.video.VideoHandler;
import com.sellelia.tipon.old.media.videosnap.DownloadHelper;
import com.sellelia.tipon.old.model.Message;
import com.sellelia.tipon.old.network.DownloadImage;
import com.sellelia.tipon.old.utils.Utils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityFullScreenSnap extends Activity implements
		VideoHandler.showMediaPlayer, VideoHandler.CompleteVideoLoading {

	private String uid;

	private SQLite sqLite;
	private Message message;
	private SurfaceView sVVideoPlayer;
	private Button btnPlay;
	private ImageView ivThumbnail;
	private ProgressBar pbLoading, pbCircular;
	private TextView tvLoadingProgresss;
	private ImageView ivTimer;

	/**
	 * Becomes true only in onCompleteVideoLoading. It decides whether the play button downloads or
	 * resumes, and whether leaving the screen deletes the message.
	 */
	private boolean isPlaying = false;
	/**
	 * Set when the download starts and cleared when the play button resumes playback. While
	 * isPlaying is still false, it lets a back press close the screen without a dialog.
	 */
	private boolean isDownloading = false;

	private Timer timer;
	private int position, duration;
	private VideoHandler videoHandler;
	private DownloadImage downloadImage;

	private String routeForSnap, fileToDeletePath;

	private CompleteReceiver receiver;
	/**
	 * Stays -1 until play is pressed. CompleteReceiver ignores completion broadcasts for any other
	 * id.
	 */
	private long downloadId = -1;
	/**
	 * Static, so it is shared by every instance of this activity; onPause and onDestroy cancel its
	 * downloads.
	 */
	private static DownloadHelper downloadHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.old_activity_activity_full_screen_snap);

		downloadImage = new DownloadImage();
		receiver = new CompleteReceiver();

		// The launching intent must carry extras: getExtras() returns null when there are none,
		// and this line would then throw.
		uid = getIntent().getExtras().getString("_uid");
		sqLite = SQLite.getInstance();
		message = sqLite.getMessage(uid);

		// The current time in milliseconds gives each opening of the screen its own file name.
		fileToDeletePath = getExternalCacheDir() + File.separator
				+ System.currentTimeMillis() + ".mp4";
		routeForSnap = "file://" + fileToDeletePath;
		findViews();
		loadListeners();
		initOthers();
	}

	public void findViews() {
		sVVideoPlayer = (SurfaceView) findViewById(R.id.sv_video_player);
		btnPlay = (Button) findViewById(R.id.btn_play_msg);
		ivThumbnail = (ImageView) findViewById(R.id.iv_video_thumbnail);
		pbLoading = (ProgressBar) findViewById(R.id.pb_loading);
		pbCircular = (ProgressBar) findViewById(R.id.pb_circular);
		tvLoadingProgresss = (TextView) findViewById(R.id.tv_loading_progress);
		ivTimer = (ImageView) findViewById(R.id.iv_timer);

		sVVideoPlayer.setVisibility(View.VISIBLE);
		ivThumbnail.setVisibility(View.VISIBLE);
		btnPlay.setVisibility(View.VISIBLE);

		// Any exception while loading the thumbnail is ignored, so the screen still opens.
		try {
			downloadImage.showNormal(message.getMediaThumbnail(), ivThumbnail);
		} catch (Exception e) {
		}

	}

	@Override
	protected void onStop() {
		// Finishing on stop means the snap cannot be resumed after the app goes to the background.
		super.onStop();
		finish();
	}

	public void loadListeners() {
		btnPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The first tap downloads. After onCompleteVideoLoading has set isPlaying, a tap
				// resumes playback on the existing handler.
				if (!isPlaying) {

					videoHandler = new VideoHandler();
					pbLoading.setVisibility(View.VISIBLE);
					tvLoadingProgresss.setVisibility(View.VISIBLE);
					ivThumbnail.setVisibility(View.GONE);
					btnPlay.setVisibility(View.GONE);

					downloadHelper = new DownloadHelper(
							ActivityFullScreenSnap.this);
					downloadHelper.addDownload(message.getMediaUrl(),
							routeForSnap);
					// The id at the head of the helper's download queue is the one the progress
					// thread polls and CompleteReceiver matches.
					downloadId = downloadHelper.getDownloads().peek();
					updateProgress(downloadId);
					isDownloading = true;

					// Registered only after downloadId is set, so the completion broadcast can be
					// matched against it.
					registerReceiver(receiver, DownloadHelper.filter);

				} else {
					isDownloading = false;
					videoHandler.play();
				}
			}
		});

		sVVideoPlayer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Before the first play tap, videoHandler is null; the resulting exception is
					// swallowed, so taps on the surface do nothing.
					videoHandler.switchControllerState2();
				} catch (Exception e) {
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (downloadHelper != null) {
			downloadHelper.cancelDownloads();
		}
		// unregisterReceiver throws when the receiver was never registered or was already removed
		// in readyToLoadSnap; the catch absorbs both cases.
		try {
			if (receiver != null) {
				unregisterReceiver(receiver);
			}
		} catch (Exception e) {
		}

		super.onDestroy();
	}

	@Override
	public void onCompleteVideoLoading() {
		// VideoHandler calls this once the downloaded file is loaded. Both countdowns start here,
		// so the timer icon and the ring run over the same duration.
		pbLoading.setVisibility(View.GONE);
		tvLoadingProgresss.setVisibility(View.GONE);
		videoHandler.play();
		isPlaying = true;
		startSnapTimer();
		startCircularProgressAnimation();
	}

	@Override
	public void onComplete() {
		// Runs whenever the user leaves after playback started, so a message is consumed once it
		// has been viewed.
		sqLite.deleteMessage(uid);
		sqLite.close();
		File file = new File(fileToDeletePath);
		removeFile(file);
		finish();
	}

	/**
	 * Called from CompleteReceiver after a successful download. It unregisters the receiver first,
	 * then attaches VideoHandler to the surface and the file URI.
	 */
	public void readyToLoadSnap() {
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		ivThumbnail.setVisibility(View.INVISIBLE);
		sVVideoPlayer.getHolder().addCallback(videoHandler);
		videoHandler.setVideoPath(routeForSnap);
		videoHandler.init(this, sVVideoPlayer, this, false);
		videoHandler.setCompleteVideoLoading(this);
	}

	@Override
	public void isShowMediaPlayer(boolean isVisible, boolean show) {
		// Only the show flag decides the play button's visibility.
		if (show) {
			btnPlay.setVisibility(View.VISIBLE);
		} else {
			btnPlay.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		// There are three cases: nothing started gives a normal back; playing asks for
		// confirmation; downloading only gives a normal back, after which onPause cancels the
		// download.
		if (!isPlaying && !isDownloading) {
			super.onBackPressed();
		} else if (isPlaying) {
			new SweetAlertDialog(ActivityFullScreenSnap.this,
					SweetAlertDialog.WARNING_TYPE)
					.setTitleText(getString(R.string.warning_close))
					.setContentText(getString(R.string.leave_video_snap))
					.setConfirmText(getString(R.string.leave))
					.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

						@Override
						public void onClick(SweetAlertDialog sDialog) {
							// Playback is stopped if it is running; then onComplete deletes the
							// message and the file before the default back handling runs.
							if (videoHandler != null) {
								if (videoHandler.isPlaying()) {
									videoHandler.stop();
								}
							}
							onComplete();
							ActivityFullScreenSnap.super.onBackPressed();
						}
					})
					.setCancelText(getString(R.string.sweet_alert_sure_cancel))
					.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {

						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							sweetAlertDialog.cancel();
						}
					}).show();
		} else if (isDownloading) {
			super.onBackPressed();
		}
	}

	public void initOthers() {
		new TimerTask() {

			@Override
			public void run() {
				if (videoHandler != null) {
					if (videoHandler.isPlaying()) {
						try {
							position = videoHandler.getCurrentPosition();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		};
	}

	@Override
	protected void onPause() {
		// If playback started, pausing consumes the snap like watching it to the end. Otherwise
		// any pending download is cancelled and the screen closes, leaving the message in the
		// database.
		if (isPlaying) {
			onComplete();
		} else {
			if (downloadHelper != null) {
				downloadHelper.cancelDownloads();
			}
			finish();
		}

		super.onPause();
	}

	// Metodo para eliminar el archivo, reintentando hasta que se borre
	private void removeFile(final File file) {
		file.delete();
		file.deleteOnExit();
		// If the file still exists, this thread keeps calling delete() until it reports success.
		Thread deleteThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (file.exists()) {
					boolean response = file.delete();
					while (!response) {
						response = file.delete();
					}
				}
			}
		});

		deleteThread.start();
	}

	/**
	 * The thread queries DownloadManager for this id in a loop. It runs while isDownloadFinished
	 * is true and stops once the status is SUCCESSFUL or FAILED, or the query returns no row.
	 */
	private void updateProgress(final long downloadId) {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {

					boolean isDownloadFinished = true;
					while (isDownloadFinished) {
						Cursor cursor = downloadHelper
								.getDownloadManager()
								.query(new DownloadManager.Query()
										.setFilterById(downloadId));
						if (cursor != null) {
							int totalBytes = 0, currentBytes = 0, status = 0;
							int totalBytesColumn = cursor
									.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
							int currentBytesColumn = cursor
									.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
							int statusColumn = cursor
									.getColumnIndex(DownloadManager.COLUMN_STATUS);

							if (cursor.moveToFirst()) {

								totalBytes = cursor.getInt(totalBytesColumn);
								currentBytes = cursor
										.getInt(currentBytesColumn);
								status = cursor.getInt(statusColumn);

								if (status == DownloadManager.STATUS_SUCCESSFUL
										|| status == DownloadManager.STATUS_FAILED) {
									isDownloadFinished = false;
								}

								double donedouble = currentBytes;
								double allnumber = totalBytes;
								// For example, 512000 of 2048000 bytes gives 25.0, which is
								// floored to 25 and shown as the progress label followed by "25%".
								double result = donedouble / allnumber * 100;

								final int progressInt = (int) Math.floor(result);

								// Views may only be changed on the UI thread, so the text update
								// is posted there from the polling thread.
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										tvLoadingProgresss
												.setText(getString(R.string.progress)
														+ " " + progressInt
														+ "%");
									}
								});

							} else {
								// A query with no row for this id also ends the polling.
								isDownloadFinished = false;
							}
							cursor.close();
						}

					}

				}
			}).start();
		} catch (NullPointerException e) {

		} catch (Exception e) {
		}
	}

	protected class CompleteReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				// Broadcasts for other downloads, or any that arrive once the helper is null, are
				// ignored.
				if (id != downloadId || downloadHelper == null) {
					return;
				}
				// ACTION_DOWNLOAD_COMPLETE is also sent for failed downloads, so the status is
				// read again. Only success moves on; otherwise the loading indicator stays on
				// screen.
				boolean successful = false;
				Cursor cursor = downloadHelper.getDownloadManager().query(
						new DownloadManager.Query().setFilterById(id));
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						successful = cursor.getInt(cursor
								.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
					}
					cursor.close();
				}
				if (successful) {
					readyToLoadSnap();
				}
			}
		}
	}

	private void startSnapTimer() {
		// Ticks once a second over the video duration. Each tick maps the remaining whole seconds
		// to an icon; for example, 4500 ms left gives 4.
		new CountDownTimer(videoHandler.getDuration(), 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				final int timeInSeconds = (int) millisUntilFinished / 1000;
				final int id = Utils.getTimeIcon(timeInSeconds);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ivTimer.setImageResource(id);
					}
				});
			}

			@Override
			public void onFinish() {

			}
		}.start();
	}

	private void startCircularProgressAnimation() {
		new CountDownTimer(videoHandler.getDuration(), 100) {

			@Override
			public void onTick(long millisUntilFinished) {
				// Gives the remaining percentage of the duration. For example, with a duration of
				// 10000 and 2500 ms left, 250000 / 10000 = 25, so the ring counts down from 100 to
				// 0.
				final int left = ((int) (millisUntilFinished * 100))
						/ videoHandler.getDuration();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						pbCircular.setProgress(left);
					}
				});
			}

			@Override
			public void onFinish() {

			}
		}.start();
	}
}
