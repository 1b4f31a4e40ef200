/*
 * Downloads one URL over HTTP GET into a timestamped temporary file beside the target path, then
 * renames it into place once the optional MD5 check passes. run drives the steps createTempFile,
 * openStream, copyStream and the checksum comparison. Along the way it moves state through 101,
 * 102 (progress), 103 (renamed into place), -2 (failure) and -3 (checksum mismatch), and each
 * change goes through notifyState to the callback. Paths and progress counters are written out by
 * getBundle and read back by the Bundle constructor, so a task can be saved and rebuilt.
 */
package com.brisato.lib.utils;

import android.os.Bundle;
import android.text.TextUtils;

import com.brisato.lib.controller.GlobalLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadFileTask extends NetworkTask
{
  private String dirName;
  private String tempPath;
  public String filePath;
  public long totalSize = 0L;

  public int percent = 0;
  public long copySize = 0L;
  public int downloadSpeed = 0;
  public File downloadFile;
  private boolean supportBreakPoint = false;

  /**
   * Restores a task from a Bundle written by getBundle. Any key missing from the Bundle comes back
   * as null, 0 or false.
   */
  public DownloadFileTask(Bundle args) {
    super(args);
    String tempFileName = args.getString("file_download_path");
    if (tempFileName != null)
      this.downloadFile = new File(tempFileName);
    this.dirName = args.getString("dir_name");
    this.filePath = args.getString("file_path");
    this.tempPath = args.getString("temp_path");
    this.totalSize = args.getLong("total_size");
    this.percent = args.getInt("percent");
    this.copySize = args.getLong("copy_size");
    this.downloadSpeed = args.getInt("download_speed");
    this.supportBreakPoint = args.getBoolean("support_break_point");
  }

  /**
   * Carries over paths, size, speed, verify and token, but resets state to 100 and leaves percent,
   * copySize and downloadFile at their defaults. As a result, run recreates the temp file and
   * downloads again from the start.
   */
  public DownloadFileTask(DownloadFileTask task) {
    super(task);

    this.dirName = task.dirName;
    this.verify = task.verify;
    this.tempPath = task.tempPath;
    this.filePath = task.filePath;
    this.totalSize = task.totalSize;
    this.downloadSpeed = task.downloadSpeed;
    this.state = 100;
    this.token = task.token;
  }

  /**
   * Joins dir and name with exactly one slash: dir "/a/b" with name "k.xml" gives filePath
   * "/a/b/k.xml" and tempPath "/a/b/k.xml.<millis>.temp". The final file path also serves as the
   * token.
   */
  public DownloadFileTask(int requestType, String url, String targetDir, String targetName, long fileSize) {
    super(requestType, url);

    this.dirName = targetDir;
    if (this.dirName.endsWith("/"))
      this.filePath = (this.dirName + targetName);
    else
      this.filePath = (this.dirName + "/" + targetName);
    this.tempPath = (this.filePath + "." + System.currentTimeMillis() + ".temp");
    this.totalSize = fileSize;
    this.state = 100;
    this.token = this.filePath;
  }
  
  /**
   * Sets up paths the same way as the five-argument constructor, and also stores the expected MD5
   * string that run compares against.
   */
  public DownloadFileTask(int requestType, String url, String targetDir, String targetName, long fileSize, String verify) {
	    super(requestType, url);
	    this.dirName = targetDir;
	    this.verify = verify;
	    if (this.dirName.endsWith("/"))
	      this.filePath = (this.dirName + targetName);
	    else
	      this.filePath = (this.dirName + "/" + targetName);
	    this.tempPath = (this.filePath + "." + System.currentTimeMillis() + ".temp");
	    this.totalSize = fileSize;
	    this.state = 100;
	    this.token = this.filePath;
	  }

  /**
   * Returns targetFile after the whole stream is copied, or targetFile unchanged when the stream
   * is null. Returns null if the file is missing or any read or write throws; in the throw case
   * the partly written file is deleted. Once the try is reached, the stream is closed in every
   * case.
   */
  private File copyStream(File targetFile, InputStream stream) {
    if ((targetFile == null) || (!targetFile.exists()))
      return null;
    if (stream == null)
      return targetFile;

    FileOutputStream fos = null;
    try {
    	 fos = new FileOutputStream(targetFile);
      byte[] buffer = new byte[1024];
      int readCount = 0;
      long notifiedSize = 0L;
      while ((readCount = stream.read(buffer)) != -1) {
        fos.write(buffer, 0, readCount);
        this.copySize += readCount;

        if (this.totalSize > 0L) {
          // Percent is computed in float and truncated: with totalSize 2000 and copySize 1500 it
          // is 75. A notification fires only when that integer rises above the stored percent.
          int progress = (int)((float) this.copySize / this.totalSize * 100.0F);
          if (progress > this.percent) {
            this.percent = progress;
            GlobalLog.v("P: " + progress);
            this.state = 102;
            notifyState();
          }
        } else if (this.copySize - notifiedSize > 20480L) {
          notifiedSize = this.copySize;
          this.percent = 0;
          this.state = 102;
          notifyState();
        }
      }
      return targetFile;
    } catch (Exception e) {
    	  e.printStackTrace();
          if ((targetFile != null) && (targetFile.exists()))
            targetFile.delete();
          return null;
    }finally {
    	try {
    		if (fos != null)
    	        fos.close();
    		stream.close();
		} catch (IOException e2) {
			e2.printStackTrace();
			
		}
     
		}

  }

  public static void setPermissions(File file) {
	 // others may read, so the package installer can open a package, and pass through folders; only the app writes
	 file.setReadable(true, false);
	 file.setExecutable(file.isDirectory(), false);
	 // Clearing write for everyone and then re-granting it owner-only leaves the file writable
	 // only by its owner.
	 file.setWritable(false, false);
	 file.setWritable(true, true);

  }

  /**
   * Returns the response body only for HTTP 200. Any other code, a malformed URL or an I/O error
   * yields null, which run turns into state -2. Both connect and read timeouts are 10 seconds.
   */
  private InputStream openStream() {
    InputStream stream = null;
    try {
      String url = this.url;
      GlobalLog.d("DOWNLOAD URL:" + url);
      URL uri = new URL(url);
      uri.openConnection();
      HttpURLConnection connection = (HttpURLConnection)uri.openConnection();
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      connection.setRequestMethod("GET");
      // A positive size given by the caller wins. Otherwise Content-Length is used, which is -1
      // when the server omits it.
      if (this.totalSize <= 0L)
        this.totalSize = connection.getContentLength();
      int response = connection.getResponseCode();
      GlobalLog.d("DOWNLOAD RES: " + response);
      if (response == HttpURLConnection.HTTP_OK) {
        stream = connection.getInputStream();
      }
    } catch (MalformedURLException e) {
      e.printStackTrace();
      stream = null;
    } catch (IOException e) {
      e.printStackTrace();
      stream = null;
    }
    return stream;
  }

  /**
   * Creates dirName if needed, and only when it had to be created sets permissions on it and its
   * parent. Any stale file at tempPath is removed, so each attempt starts from an empty file.
   * Returns null if the folder or the file cannot be made.
   */
  protected final File createTempFile() {
    File tempFolder = new File(this.dirName);
    if (!tempFolder.exists()) {
      boolean res = tempFolder.mkdirs();
      if (!res)
        return null;
      setPermissions(tempFolder.getParentFile());
      setPermissions(tempFolder);
    }
    File tempFile = new File(this.tempPath);
    if (tempFile.exists()) {
      tempFile.delete();
    }
    try
    {
      tempFile.createNewFile();
      setPermissions(tempFile);
      GlobalLog.i("crate temp download file: " + tempFile.getName());
      return tempFile;
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Deletes the temp file being written before passing the stop on to NetworkTask.
   */
  @Override
  public void stopRequest() {
    GlobalLog.e("Download TASK REQ STOP");
    if ((this.downloadFile != null) && (this.downloadFile.exists()))
      this.downloadFile.delete();
    super.stopRequest();
  }
  @Override
  protected final void notifyState() {
    if (this.state == -2) {
      if ((this.downloadFile != null) && (this.downloadFile.exists())) {
        this.downloadFile.delete();
      }
      this.downloadFile = null;
    }
    if (this.isRun && this.callback != null)
      this.callback.onTaskStateChanged(this.state, this);
  }

  @Override
  public Bundle getBundle() {
    Bundle bundle = super.getBundle();
    if (bundle == null)
      bundle = new Bundle();
    bundle.putString("file_download_path", this.downloadFile != null ? this.downloadFile.getAbsolutePath() : "");
    bundle.putString("dir_name", this.dirName);
    bundle.putString("file_path", this.filePath);
    bundle.putString("temp_path", this.tempPath);
    bundle.putLong("total_size", this.totalSize);
    bundle.putInt("percent", this.percent);
    bundle.putLong("copy_size", this.copySize);
    bundle.putInt("download_speed", this.downloadSpeed);
    bundle.putBoolean("support_break_point", this.supportBreakPoint);
    return bundle;
  }
  @Override
public void run() {
	  // A stop requested before the task starts skips the whole download without any state
	  // notification.
	  if (this.isReqStop) {
	      GlobalLog.e("HAS REQ STOP");
	      return;
	    }

    this.isRun = true;
    // An existing file reference, such as one restored from a Bundle, is reused instead of
    // creating a new temp file.
    if (this.downloadFile == null) {
      this.downloadFile = createTempFile();
      if (this.downloadFile == null) {
        this.state = -2;notifyState();
        this.isRun = false;
        return;
      }
    }

    this.state = 101;notifyState();
    InputStream stream = openStream();
    if (stream == null) {
      this.state = -2;notifyState();
      this.isRun = false;
      return;
    }

    File file = copyStream(this.downloadFile, stream);
    // copyStream returns null on failure, so this assignment also clears the reference.
    this.downloadFile = file;
    if (file == null) {
      this.state = -2;notifyState();

      this.isRun = false;
      return;
    }
    // the MD5 check only applies when both checksums are present
    String md5Str = Md5Util.fileMd5(this.downloadFile);
    // A verify value or computed hash of three characters or fewer counts as absent, and the file
    // is accepted. Otherwise the two strings must match exactly, including letter case.
    if ((md5Str == null) || (this.verify == null) || (this.verify.length() <= 3) || (md5Str.length() <= 3) || (TextUtils.equals(this.verify, md5Str))) {
      GlobalLog.i("DOWNLOAD PASS VERIFY: " + this.downloadFile.getAbsolutePath());
      // State 103 depends on the rename into filePath succeeding. If the rename fails, state
      // becomes -2 and notifyState deletes the temp file.
      this.state = this.downloadFile.renameTo(new File(this.filePath)) ? 103 : -2;
      this.percent = 100;
      notifyState();
      this.isRun = false;
    } else {
      this.state = -3;
      GlobalLog.e("DOWNLOAD NO PASS VERIFY");
      this.downloadFile.delete();
      notifyState();
      this.isRun = false;
    }
  }

  

  @Override
  public String toString()
  {
    return "DownloadFileTask [dirName=" + this.dirName + ", filePath=" + this.filePath + ", tempPath=" + this.tempPath + ", totalSize=" + this.totalSize + ", percent=" + this.percent + ", copySize=" + this.copySize + "]";
  }
}
