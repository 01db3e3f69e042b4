/*
 * Checks a web server for a newer build of the app and installs it. checkUpdate reads
 * update.properties next to the web_url resource on a background thread and compares its
 * versionCode with the installed package's. Only when the server's number is higher does it post a
 * notice dialog to the main thread through mHandler. Accepting the notice runs showDownloadDialog,
 * which shows a progress dialog that cannot be cancelled and streams the APK into the public
 * Downloads folder on a second thread. It then dismisses the dialog and opens the file with an
 * ACTION_VIEW intent; a failure in either thread is only logged, and the download dialog is
 * dismissed.
 */
package com.zalderix.motorgps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

/**
 * Offers the newer version that the update server (R.string.web_url) holds, downloads its APK and
 * hands it to the package installer. The server's update.properties names both:
 *   versionCode=2
 *   apk=MotorGPS.apk
 */
public class UpdateManager {

	private static final String TAG = "UpdateManager";
	private static final String VERSION_DOCUMENT = "update.properties";

	/**
	 * Supplies the strings, package manager, layout inflater and dialog context, and starts the
	 * installer, so its threads must not outlive it.
	 */
	private final Activity mActivity;
	// Network work runs on its own threads; the dialogs are shown on the main thread.
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public UpdateManager(Activity activity) {
		mActivity = activity;
	}

	/**
	 * @param silent true for the check at start, which shows nothing unless a newer version is
	 *               found. The only caller passes true.
	 */
	public void checkUpdate(boolean silent) {
		new Thread(() -> {
			try {
				// Both URLs below resolve against this base by the usual relative-URL rules. A
				// base ending in /app/ gives /app/update.properties; without the trailing slash,
				// the last path segment would be replaced.
				URL base = new URL(mActivity.getString(R.string.web_url));
				Properties document = new Properties();
				try (InputStream in = new URL(base, VERSION_DOCUMENT).openStream()) {
					document.load(in);
				}
				// A missing versionCode gives a NullPointerException and a non-number a
				// NumberFormatException; the catch below logs either, and nothing is shown.
				int serverVersion = Integer.parseInt(document.getProperty("versionCode").trim());
				int installedVersion = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
				Log.i(TAG, "server versionCode " + serverVersion + ", installed " + installedVersion);
				// Equal or lower server numbers end the check silently, after the log line above.
				if (serverVersion > installedVersion) {
					URL apk = new URL(base, document.getProperty("apk").trim());
					// Dialogs must be built on the main thread, so the notice is posted rather
					// than shown from this worker.
					mHandler.post(() -> showNoticeDialog(apk));
				}
			} catch (Exception e) {
				Log.e(TAG, "update check failed", e);
			}
		}).start();
	}

	private void showNoticeDialog(URL apk) {
		new AlertDialog.Builder(mActivity)
			.setTitle(mActivity.getString(R.string.app_name))
			.setMessage("A new version is available. Update now?")
			.setPositiveButton("Update", (dialog, which) -> showDownloadDialog(apk))
			.setNegativeButton("Later", null)
			.show();
	}

	private void showDownloadDialog(URL apk) {
		View view = mActivity.getLayoutInflater().inflate(R.layout.update_progress, null);
		ProgressBar progressBar = view.findViewById(R.id.update_progressBar);
		// Since the dialog cannot be cancelled, it stays until the worker dismisses it on success
		// or on failure.
		AlertDialog dialog = new AlertDialog.Builder(mActivity)
			.setTitle("Downloading")
			.setView(view)
			.setCancelable(false)
			.show();
		File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// The local name is the URL's last path segment, so .../MotorGPS.apk becomes
		// Downloads/MotorGPS.apk; FileOutputStream overwrites an older file of that name.
		File file = new File(folder, new File(apk.getPath()).getName());
		new Thread(() -> {
			try {
				// If the folder cannot be made, the FileOutputStream below throws and the catch
				// dismisses the dialog.
				folder.mkdirs();
				URLConnection connection = apk.openConnection();
				// This is -1 when the server sends no length, in which case the bar stays at 0
				// until the install starts.
				int length = connection.getContentLength();
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[4096];
					int done = 0;
					for (int count; (count = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, count);
						done += count;
						// The long multiply keeps 100*done from overflowing int past about 21 MB.
						// For example, a length of 8192 after one 4096-byte chunk gives
						// 100*4096/8192 = 50. A fresh local is needed because the posted lambda
						// can only capture an effectively final value.
						int progress = length > 0 ? (int) (100L * done / length) : 0;
						mHandler.post(() -> progressBar.setProgress(progress));
					}
				}
				// This runs only after both streams are closed by the try-with-resources, so the
				// installer sees the complete file.
				mHandler.post(() -> {
					dialog.dismiss();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mActivity.startActivity(intent);
				});
			} catch (Exception e) {
				Log.e(TAG, "update download failed", e);
				mHandler.post(dialog::dismiss);
			}
		}).start();
	}
}
