/*
 * Downloads an APK on a background thread, shows its progress in a custom notification and opens
 * the package installer when it finishes. The worker threads never touch the notification
 * themselves: they send messages to this Handler (0 for the logo, 1 for the byte count, 2 for
 * failure), and handleMessage applies them on the Handler's looper thread. Each instance owns one
 * notification id. While a download runs, the instance is registered in
 * NotificationBroadcastReceiver.activeDownloads under that id, and the `running` flag lets the
 * loop be stopped from outside.
 */
package com.galnelia.custom;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;

import com.galnelia.gamesapp.MainActivity;
import com.galnelia.gamesapp.R;
import com.galnelia.util.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 从网络上下载apk文件
 */
public class ApkDownloadHandler extends Handler {
	/**
	 * Source address, set by startDownload; failure and cancel paths use it to remove the entry
	 * from activity.downloadPaths.
	 */
	private String url = null;
	private File targetFile;
	private RemoteViews remoteViews;
	private Notification notification;
	private NotificationManager notificationManager;
	/**
	 * Content length reported by the server, or -1 when it sent none; the download thread writes
	 * it and updateProgress reads it.
	 */
	private int totalSize;
	/**
	 * Time of the last progress message; 0 means none has been sent yet, so the first chunk always
	 * reports.
	 */
	private long lastUpdateTime = 0;
	private int notificationId;
	/**
	 * Read by the download loop before each write; once false, the loop stops and the partial file
	 * is deleted instead of installed.
	 */
	Boolean running = true;
	private MainActivity activity;

	/**
	 * Shared by all instances so that each download gets its own notification id.
	 */
	private static int notificationCounter = 1;

	public ApkDownloadHandler(MainActivity activity, NotificationManager notificationManager, String appName) {
		this.notificationManager = notificationManager;
		this.activity = activity;

		// The id doubles as the request code of the delete PendingIntent below, so
		// FLAG_CANCEL_CURRENT replaces only this download's intent, not another's.
		notificationId = notificationCounter++;
		notification = new Notification();
		notification.icon = R.drawable.notification;
		notification.defaults = Notification.DEFAULT_LIGHTS;
		notification.tickerText = appName + "开始下载！";

		remoteViews = new RemoteViews(activity.getPackageName(), R.layout.main_sys_download);

		String notificationTitle = appName + "正在下载";
		remoteViews.setTextViewText(R.id.download_notification_title, notificationTitle);
		notification.contentView = remoteViews;

		Intent notificationIntent = new Intent(activity, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(
				activity, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = contentIntent;

		Intent deleteIntent = new Intent(activity, NotificationBroadcastReceiver.class);
		// The receiver gets the id back from this extra when the notification is dismissed, which
		// matches the key used in activeDownloads.
		deleteIntent.putExtra("myNotificationTag", notificationId);
		notification.deleteIntent = PendingIntent.getBroadcast(activity, notificationId, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * Resets the view to 0% with a failure text, then drops all bookkeeping for this download and
	 * deletes any partial file, so the same address can be fetched again.
	 */
	private void showFailure() {
		notification.contentView.setTextViewText(R.id.download_notification_percentage, "0%");
		notification.contentView.setTextViewText(R.id.download_notification_size, "下载失败!");
		notification.contentView.setProgressBar(R.id.download_notification_progressBar, 100, 0, false);
		notificationManager.notify(notificationId, notification);

		activity.downloadPaths.remove(url);
		NotificationBroadcastReceiver.activeDownloads.remove(notificationId);
		if (targetFile != null && targetFile.exists()) {
			targetFile.delete();
		}
	}

	private void updateProgress(float downloadedSize) {
		// Rounded down, so only the whole file gives 100; an unknown length shows 0 until then.
		int percentage = totalSize > 0 ? (int) (downloadedSize / totalSize * 100) : 0;
		remoteViews.setTextViewText(R.id.download_notification_percentage, percentage + "%");
		// Reaching 100 ends the download: the installer is launched and the notification is
		// removed rather than updated. For example, 1,000,000 of 2,000,000 bytes gives 50 and only
		// refreshes the view.
		if (percentage < 100) {
			String sizeStr = String.format("%.2fMB/%.2fMB",
					downloadedSize / 1024.0f/ 1024, totalSize / 1024.0/ 1024);
			remoteViews.setTextViewText(R.id.download_notification_size, sizeStr);
			remoteViews.setProgressBar(R.id.download_notification_progressBar, 100, percentage, false);
			notification.contentView = remoteViews;
			notificationManager.notify(notificationId, notification);
		} else {
			installApk();
			notificationManager.cancel(notificationId);
			NotificationBroadcastReceiver.activeDownloads.remove(notificationId);
		}
	}

	//创建保存apk的文件
	private File createTargetFile(String uri) {
		// Takes the text after the last slash as the file name, so ".../dl/game.apk" is saved as
		// game.apk at the root of external storage.
		String fileName = uri.substring(uri.lastIndexOf("/") + 1, uri.length());
		File targetFile = new File(Environment.getExternalStorageDirectory() +
				"/" + fileName);

		// An existing file with that name is reused, and FileOutputStream truncates it when
		// writing starts; null is returned only when creation fails.
		if (!targetFile.exists()) {
			try {
				if (!targetFile.createNewFile()) {
					targetFile = null;
				}
			} catch (IOException e) {
				targetFile = null;
				e.printStackTrace();
			}
		}

		return targetFile;
	}

	//安装已下载好的apk
	private void installApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Hands the saved file to whatever activity handles the APK MIME type; NEW_TASK is added
		// so the installer opens in its own task.
		intent.setDataAndType(Uri.fromFile(targetFile), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	//加载游戏logo
	public void loadLogo(final Context context, final String logoUrl) {
		if (CommonUtils.isBlank(logoUrl)) {
			return;
		}

		// The icon is fetched off the Handler's thread; a null result is still posted, so the
		// notification is shown either way.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap icon = GameThumbnail.downloadIcon(context, logoUrl);
				Message msg = new Message();
				msg.what = 0;
				msg.obj = icon;
				sendMessage(msg);
			}
		});

		t.start();
	}

	//启动下载apk文件线程
	public void startDownload(String urlToDownload) {
		this.url = urlToDownload;
		// A null file means no download starts: the failure notification appears at once.
		targetFile = createTargetFile(url);
		if (targetFile == null) {
			showFailure();
			return;
		}

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The local `url` shadows the field, hence the qualified name.
					URL url = new URL(ApkDownloadHandler.this.url);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(5000);
					conn.setRequestMethod("GET");

					if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream inputStream = conn.getInputStream();
						FileOutputStream fileOutputStream = new FileOutputStream(targetFile);
						int receivedLength = 0;
						// Read before the loop so that progress messages can compute a percentage.
						totalSize = conn.getContentLength();
						byte[] buffer = new byte[1024];
						int length;

						while ((length = inputStream.read(buffer)) != -1) {
							if (!running) {
								break;
							}

							receivedLength += length;
							fileOutputStream.write(buffer, 0, length);
							// Limits notification updates to about one per second, however small
							// the chunks are.
							if (lastUpdateTime == 0 || System.currentTimeMillis() - lastUpdateTime > 1000) {
								lastUpdateTime = System.currentTimeMillis();
								Message msg = new Message();
								msg.what = 1;
								msg.obj = receivedLength;
								sendMessage(msg);
							}
						}
						conn.disconnect();
						inputStream.close();
						fileOutputStream.close();

						// The final message always reports the full count, so updateProgress sees
						// 100% and installs even if the last throttled update was older.
						if (running) {
							if (totalSize < 0) {
								// The server sent no length: the file ends where the stream ended.
								totalSize = receivedLength;
							}
							Message msg = new Message();
							msg.what = 1;
							msg.obj = receivedLength;
							sendMessage(msg);
						} else {
							// Cancelled: clean up like a failure, but show no failure text.
							activity.downloadPaths.remove(ApkDownloadHandler.this.url);
							if (targetFile.exists()) {
								targetFile.delete();
							}
						}
					} else {
						// Any status other than 200, or any exception below, becomes message 2 and
						// so goes through showFailure.
						sendEmptyMessage(2);
					}
				} catch (Exception e) {
					sendEmptyMessage(2);
					e.printStackTrace();
				}
			}
		});
		thread.start();

		// Registered after the thread has started; showFailure and the 100% path remove it again.
		NotificationBroadcastReceiver.activeDownloads.put(notificationId, this);
	}

	@Override
	public void handleMessage(Message message) {
		// Codes: 0 logo bitmap (possibly null), 1 received byte count, 2 failure.
		switch (message.what) {
		case 0:
			//更新游戏logo
			if (message.obj != null) {
				remoteViews.setImageViewBitmap(R.id.download_notification_logo,
						(Bitmap) message.obj);
			}
			notification.contentView = remoteViews;
			notificationManager.notify(notificationId, notification);
			break;
		case 1:
			//更新下载进度
			updateProgress(Float.valueOf(message.obj.toString()));
			break;
		case 2:
			//下载失败
			showFailure();
			break;
		}
	}
}
