/*
 * Downloads an updated APK in the background, resuming a partial download where it can, and shows
 * progress in a dialog. On success it hands the file to the system installer and exits the
 * process. The constructor picks the resume offset by comparing the version saved in shared
 * preferences with the requested one. doInBackground streams from that offset and publishes
 * progress, which onProgressUpdate maps onto the dialog. onPostExecute turns the integer result
 * into an install or a retry dialog, while onCancel and onButtonClick use the stop flag and dialog
 * type codes to resume, retry or quit.
 */
package cn.minelix.updateApk.utils;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;

import cn.minelix.updateApk.GamePopup;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * doInBackground returns 0 when finished, -1 on an HTTP or I/O failure, -2 with no network and -3
 * when stopped by the user. The Boolean progress value is true once, when the total length becomes
 * known, and false for each written chunk.
 */
public class SDKUpdateRunner extends AsyncTask<Void,Boolean,Integer> implements
		DialogInterface.OnCancelListener, GameDialog.OnButtonClickListener {

	private GamePopup entry;

	private int newVersion;
	private String updateUrl;

	private GameProgressDialog progressDialog;

	private long totalLength;
	private long downloadedLength;
	private File downloadFile;

	public SDKUpdateRunner(GamePopup entry, int newVersion, String updateUrl) {
		this.entry = entry;
		this.newVersion = newVersion;
		this.updateUrl = updateUrl;

		progressDialog = new GameProgressDialog(entry.context, null);
		progressDialog.setMessage("正在更新新版本  …");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(this);
		progressDialog.setIndeterminate(true);

		downloadFile = new File(entry.context.getExternalCacheDir(),
				"syguaji.apk");
		// With the same version as the file on disk, the download resumes but backs off 1024 bytes
		// so a possibly incomplete tail is fetched again. A 5000-byte file resumes at byte 3976,
		// and a file under 1024 bytes resumes at its full length. A different version deletes the
		// old file and records the new version so a later run can resume it.
		if (entry.preferences.getInt("downloading_platform_version", 0) == newVersion) {
			if (downloadFile.exists()) {
				downloadedLength = downloadFile.length();
				if (downloadedLength >= 1024) {
					downloadedLength -= 1024;
				}
			}
		} else {
			if (downloadFile.exists()) {
				downloadFile.delete();
			}
			entry.preferences.edit()
					.putInt("downloading_platform_version", newVersion)
					.commit();
		}
	}

	@Override
	protected void onPreExecute() {
		GameLog.i(getClass(), "正在更新新版本…");
		progressDialog.show();
	}

	@SuppressWarnings("resource")
	@Override
	protected Integer doInBackground(Void... params) {
		if (Utils.isNetworkAvailable(entry.context)) {
			HttpURLConnection connection = null;
			InputStream inputStream = null;
			RandomAccessFile fileBuffer = null;
			try {
				connection = (HttpURLConnection) new URL(updateUrl)
						.openConnection();
				connection.setConnectTimeout(10000);
				connection.setRequestMethod("GET");
				// Asks for the file from downloadedLength onward; a server that honours the range
				// answers 206, while one that ignores it answers 200 with the whole body.
				connection.setRequestProperty("Range", "bytes="
						+ downloadedLength + "-");
				connection.connect();
				if (connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL
						|| connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					// A 200 reply carries the full file, so writing restarts at offset 0.
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						downloadedLength = 0;
					}
					// Content length counts only the bytes still to come, so the resume offset is
					// added; with 3976 bytes present and 6024 sent, the total is 10000.
					totalLength = downloadedLength
							+ connection.getContentLength();
					publishProgress(true);

					// Mode "rwd" opens the file without truncating it, so bytes before the seek
					// offset are kept and the download continues in place.
					fileBuffer = new RandomAccessFile(downloadFile, "rwd");
					fileBuffer.seek(downloadedLength);
					inputStream = connection.getInputStream();
					byte[] buffer = new byte[4 * 1024];
					int len;
					while ((len = inputStream.read(buffer)) != -1) {
						fileBuffer.write(buffer, 0, len);
						downloadedLength += len;
						publishProgress(false);

						// Checked after each chunk of up to 4 KB, so a stop request ends the
						// download at the next chunk boundary.
						if (stop) {
							return -3;
						}
					}

					return 0;
				} else {
					return -1;
				}
			} catch (Exception e) {
				GameLog.e(getClass(), e);
				return -1;
			} finally {
				try {
					if (inputStream != null) inputStream.close();
					if (fileBuffer != null) fileBuffer.close();
					if (connection != null) connection.disconnect();
				} catch (Exception e) {
					GameLog.e(getClass(), e);
				}
			}
		} else {
			return -2;
		}
	}

	@Override
	protected void onProgressUpdate(Boolean... values) {
		// On API 11 and up the maximum starts at 100 and is reset to the byte total on each chunk.
		// Older versions count in kilobytes, so 10000 bytes gives a maximum of 9.
		if (values[0]) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				progressDialog.setMax(100);
			} else {
				progressDialog.setMax((int) totalLength / 1024);
			}
			progressDialog.setIndeterminate(false);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				progressDialog.setMax((int) totalLength);
				progressDialog.setProgress((int) downloadedLength);
			} else {
				progressDialog.setProgress((int) downloadedLength / 1024);
			}
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		progressDialog.dismiss();
		// Dialog type -1 marks a retry dialog for onButtonClick. A result of -3 has no case, so
		// only the progress dialog is dismissed.
		switch (result) {
		case 0:
			// 直接结束游戏以便更新平台
			Utils.installApp(entry.context, downloadFile);
			System.exit(0);
			break;
		case -1:
			new GameDialog(entry.context, -1)
					.setText("更新版本失敗，請重連！")
					.setButton("重連", "退出")
					.setOnButtonClickListener(this).show();
			break;
		case -2:
			new GameDialog(entry.context, -1)
					.setText("連接失敗，請檢查手機網絡後重連！")
					.setButton("重連", "退出")
					.setOnButtonClickListener(this).show();
			break;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Type 0 marks the cancel confirmation: its positive button reshows the progress dialog
		// while the download keeps running.
		new GameDialog(entry.context, 0).setText(
				"確定取消更新嗎？（下次登錄時會自動繼續當前更新進度）").setButton(
				"繼續", "退出")
				.setOnButtonClickListener(this).show();
	}

	/**
	 * Set by a non-positive button and read by the download loop, which then ends with -3.
	 */
	private boolean stop;

	@Override
	public void onButtonClick(int type, int button) {
		if (button == DialogInterface.BUTTON_POSITIVE) {
			// A negative type means a failure dialog, so a new runner retries; its constructor
			// resumes from the saved partial file because the version still matches.
			if (type < 0) {
				new SDKUpdateRunner(entry, newVersion, updateUrl)
						.execute(new Void[0]);
			} else {
				progressDialog.show();
			}
		} else {
			stop = true;
			System.exit(0);
		}
	}
}
