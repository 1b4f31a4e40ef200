/*
 * Fetches one byte range of a remote file with an HTTP Range request and writes it at the matching
 * offset of a local file that other range tasks share. The constructor fixes the range and the
 * exact byte count it must yield; run copies 10 KiB buffers into a RandomAccessFile seeked to
 * startPosition, then marks the task completed only on an exact count. pause and stopRequest clear
 * isRun so the copy loop ends, and stopRequest also closes the connection and streams itself.
 */
package com.brisato.lib.utils;

import android.os.Bundle;

import com.brisato.lib.controller.GlobalLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads one byte range of a file into the shared target file.
 */
public final class RangeDownloadTask extends DownloadFileTask {

    protected boolean completed = false;
    protected long downloadSize = 0;
    private URL rangeUrl;
    private File file;
    private long startPosition;
    private long endPosition;
    protected int id;

    private InputStream inputStream = null;
    private RandomAccessFile randomAccessFile = null;
    private HttpURLConnection connection = null;
    private long expectedSize = 0;

    boolean failed = false;
    int maxRetries = 3;

    public RangeDownloadTask(int threadID, long totalSize, String url,
                             File filepath, long startPos, long endPos) {
        super(threadID, url, filepath.getParent(), filepath.getName(), totalSize);
        try {
            // A malformed URL leaves rangeUrl null; run then throws inside its try and sets
            // failed.
            rangeUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        file = filepath;
        startPosition = startPos;
        endPosition = endPos;
        id = threadID;
        completed = false;
        // An empty range counts as done at once, so run returns without connecting.
        if (startPosition == endPosition) completed = true;
        // The last range passes totalSize as its end, one past the final byte index, so no +1 is
        // added: totalSize 1000, start 500, end 1000 gives 500 bytes, while start 0, end 499 gives
        // 499 - 0 + 1 = 500.
        if (endPosition == totalSize) {
            expectedSize = (totalSize - startPosition);
        } else {
            expectedSize = endPosition - startPosition + 1;
        }
    }

    /**
     * stops running without closing this task's own streams
     */
    public final void pause() {
        isRun = false;
        super.stopRequest();
    }

    @Override
    public final void stopRequest() {
        GlobalLog.e("Single Download TASK REQ STOP: " + id);
        isRun = false;
        // Closing the connection and streams from another thread can make a blocked read in run
        // throw, which ends run with failed set instead of waiting out the timeout.
        try {
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                inputStream = null;
            }
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                randomAccessFile = null;
            }
        } catch (Exception e) {
            // do nothing
        }

        super.stopRequest();
    }

    @Override
    public final Bundle getBundle() {
        Bundle data = super.getBundle();
        if (data == null) data = new Bundle();
        data.putInt("id", id);
        data.putString("down_url", rangeUrl.toString());
        data.putString("file_path", file.getAbsolutePath());
        data.putLong("start_position", startPosition);
        data.putLong("end_position", endPosition);
        data.putLong("download_size", downloadSize);
        // The key is written as "compelte", and readers must use that exact spelling.
        data.putBoolean("compelte", completed);
        data.putBoolean("is_run", isRun);
        return data;
    }

    @Override
    public final void run() {
        // download size and check return value
        try {
            // A stop requested before the thread starts returns before isRun is set, so the task
            // never reports itself running.
            if (isReqStop) {
                GlobalLog.w("HAS REQ STOP");
                return;
            }

            // init and start
            isRun = true;
            failed = false;
            // downloadSize resets on every run and the file is seeked back to startPosition, so a
            // rerun rewrites the whole range instead of resuming.
            downloadSize = 0;
            if (completed) {
                return;
            }

            connection = (HttpURLConnection) rangeUrl.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("GET");
            // Both ends of a Range header are inclusive; for the last range the end is one past
            // the final byte, and servers answer with the bytes up to the end of the file.
            connection.setRequestProperty("Range", "bytes=" + startPosition + "-" + endPosition);

            // pulls data
            inputStream = connection.getInputStream();
            // "rwd" mode writes file content synchronously to the storage device on every write.
            randomAccessFile = new RandomAccessFile(file, "rwd");
            randomAccessFile.seek(startPosition);
            byte[] buffer = new byte[1024 * 10];
            int length;
            while ((length = inputStream.read(buffer)) >= 0 && isRun) {
                randomAccessFile.write(buffer, 0, length);
                this.downloadSize += length;
            }

            GlobalLog.i("S" + id + " DOWNLOAD SIZE: " + downloadSize + " target: " + expectedSize);
            // Any other count, as after a pause, leaves completed false while failed stays false.
            if (downloadSize == expectedSize) completed = true;
        } catch (Exception e) {
            e.printStackTrace();

            failed = true;
        }
        // Cleanup runs after both success and failure; errors while closing are ignored.
        try {
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (randomAccessFile == null) return;
            randomAccessFile.close();
            randomAccessFile = null;
        } catch (Exception e) {
            // do nothing
        }
    }
}
