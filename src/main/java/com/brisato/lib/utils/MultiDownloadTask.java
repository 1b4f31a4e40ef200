/*
 * Downloads one file over HTTP as parallel byte ranges, checks its MD5 and renames it into place.
 * run reads the content length first and sizes a temp file to it. It then splits the file into
 * threadCount RangeDownloadTask segments on a private pool. After that it polls the segments once
 * a second to sum progress, resubmit failed ones and detect completion. Progress and outcome go
 * out through state and notifyState. stopRequest may come from another thread: it clears isRun,
 * which the poll loop checks. cleanup in run's finally block shuts the pool and deletes the temp
 * file unless the state reached 103.
 */
package com.brisato.lib.utils;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brisato.lib.controller.GlobalLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

final class MultiDownloadTask extends DownloadFileTask {

    /**
     * Number of segments run creates. The pool is also built with 10 threads, so every segment can
     * run at once.
     */
    private int threadCount = 10;

    /**
     * Replaced in run by totalSize / 10. This starting value only shows through getBundle or the
     * copy constructor before run sets it.
     */
    private long blockSize = 1024 * 1024 * 2;
    /**
     * Sum of all segments' downloaded bytes as of the last poll round.
     */
    private long copySize;
    private long currentTime, usedTime = 0;

    private ArrayList runningTasks = new ArrayList();
    private ExecutorService executor = null;

    public MultiDownloadTask(int taskId, String apkUrl, String fileFolderPath, String fileName, long fileLength, String md5) {
        super(3, apkUrl, fileFolderPath, fileName, 0, md5);
    }

    /**
     * Also copies segment size, progress and timing, so the copy reports the same values through
     * getBundle.
     */
    public MultiDownloadTask(MultiDownloadTask task) {
        super(task);
        blockSize = task.blockSize;
        copySize = task.copySize;
        usedTime = task.usedTime;
        currentTime = task.currentTime;
        threadCount = task.threadCount;
    }

    @Override
    public final void setCallback(TaskManager callback) {
        super.setCallback(callback);
    }

    /**
     * Submits a segment unless the pool is missing or shut down. A segment already in runningTasks
     * (by equals) is only logged and is not run twice.
     */
    private synchronized void addSegment(RangeDownloadTask task) {
        if (task == null || runningTasks == null || executor == null || executor.isShutdown()) {
            return;
        }

        if (runningTasks.contains(task)) {
            GlobalLog.v("already has tasks: " + runningTasks.size());

        } else {
            runningTasks.add(task);
            executor.execute(task);
        }
    }

    /**
     * Returns null when url cannot be parsed. run then fails inside its try block and reports -2.
     */
    private URL buildUrl() {
        URL url = null;

        try {
            url = new URL(this.url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Stops every segment and forgets all of them. It iterates a copy so that runningTasks can be
     * cleared afterwards.
     */
    private synchronized void cancelTasks() {
        List tempList = new ArrayList();
        tempList.addAll(runningTasks);

        for (final Object tempObj : tempList) {
            final RangeDownloadTask tempTask = (RangeDownloadTask) tempObj;
            if (tempTask != null) {
                tempTask.stopRequest();
            }
        }
        runningTasks.clear();
        tempList = null;
    }

    /**
     * Pauses every segment but, unlike cancelTasks, keeps them in runningTasks.
     */
    private synchronized void stopTasks() {
        List tempList = new ArrayList();
        tempList.addAll(runningTasks);

        for (final Object tempObj : tempList) {
            final RangeDownloadTask tempTask = (RangeDownloadTask) tempObj;
            if (tempTask != null) {
                tempTask.pause();
            }
        }
    }

    /**
     * Clears isRun first so the poll loop returns at its next check, then pauses the segments. The
     * full cancel and the file deletion happen in run's cleanup.
     */
    @Override
    public final void stopRequest() {
        GlobalLog.e("MultiDownloadTask REQ STOP TASK" + token);
        isRun = false;
        stopTasks();
        super.stopRequest();
    }

    @Override
    public final void run() {
        Log.e("MuliteDownloadFileTask", "START-MULITE-DOWNLOAD");

        // A stop requested before the thread started ends here, with no state notice and no
        // cleanup.
        if (isReqStop) {
            GlobalLog.w("HAS REQ STOP");
            return;
        }

        if (callback == null) {
            Log.e("MuliteDownloadFileTask", "WHY Manager is null?");
            state = -2;
            notifyState();
            return;
        }

        isRun = true;

        try {
            state = 100;
            notifyState();

            // 1.连接url获取文件的大小
            URL destUrl = buildUrl();
            totalSize = -1;

            GlobalLog.v("DOWNLOAD URL:" + destUrl.toString());
            // 连接URL,获取连接
            long startTime = System.currentTimeMillis();
            try {
                // This request only reads the length. conn.getURL() is read after the response, so
                // url becomes the address the connection ended at after any followed redirects,
                // and the segments use it. A failed connection leaves totalSize at -1.
                HttpURLConnection conn = (HttpURLConnection) destUrl.openConnection();
                conn.setConnectTimeout(5 * 1000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod("GET");
                totalSize = conn.getContentLength();
                url = conn.getURL().toString();
                conn.disconnect();
                conn = null;
            } catch (ProtocolException e2) {
                e2.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            GlobalLog.v("GET FILE LENGTH TIME: " + (System.currentTimeMillis() - startTime) + "ms");

            // An unknown or failed length (-1) or a zero length ends the download with -2.
            if (totalSize <= 0) {
                state = -2;
                notifyState();
                return;
            }

            if (downloadFile == null) {
                downloadFile = createTempFile();
                if (downloadFile == null) {
                    state = -2;
                    notifyState();
                    return;
                }
            }
            // Setting the full length up front lets each segment write its range in place. Mode
            // "rwd" writes content synchronously.
            RandomAccessFile randOut = new RandomAccessFile(downloadFile, "rwd");
            try {
                randOut.setLength(totalSize);
            } finally {
                randOut.close();
            }

            // Integer division leaves the remainder to the last segment. Example: totalSize
            // 25000005 gives blockSize 2500000. Segment 0 covers 0 to 2499999, segment 1 covers
            // 2500000 to 4999999, and segment 9 starts at 22500000 and ends at 25000005.
            blockSize = totalSize / 10; // 计算每个线程理论上下载的数量
            if (executor == null) {
                executor = Executors.newFixedThreadPool(10);
            }
            long start, end;
            for (int num = 0; num < threadCount; ++num) {
                start = num * blockSize; // 线程开始下载的位置
                end = (num + 1) * blockSize - 1; // 线程结束下载的位置
                if (num == (threadCount - 1)) { // 如果是最后一个线程,将剩下的文件全部交给这个线程完成
                    end = totalSize;
                }

                final RangeDownloadTask task = new RangeDownloadTask(num, totalSize, url, downloadFile, start, end);
                addSegment(task);
            }

            state = 101;
            notifyState();

            boolean finished = false;
            startTime = System.currentTimeMillis();
            int lastPercent = 0;

            // 这里是判断完成的地方并显示进度
            while (!finished && isRun) {
                // copySize is rebuilt every round by summing each segment's downloadSize.
                copySize = 0;
                int completedThreads = 0;

                for (final Object tempObj : runningTasks) {
                    if (!isRun) {
                        return;
                    }

                    RangeDownloadTask task = (RangeDownloadTask) tempObj;

                    // A failed segment is not counted this round. Its flag is cleared, one retry
                    // is used and it is resubmitted. When maxRetries reaches 0 the whole download
                    // fails with -2, and cleanup stops the other segments.
                    if (task.failed && isRun && !task.completed && executor != null) {
                        GlobalLog.e("FOUND FAILED TASK: " + task.id);
                        task.failed = false;
                        task.maxRetries--;
                        if (task.maxRetries <= 0) {
                            // 重试次数用尽，任务失败
                            state = -2;
                            notifyState();
                            return;
                        }
                        executor.execute(task);
                    } else {
                        copySize += task.downloadSize;
                        if (task.completed) {
                            completedThreads++;
                        }
                    }
                }

                super.copySize = copySize;
                // 12500000 of 25000000 bytes gives 50. The loop ends at 100 percent or once every
                // segment reports completed.
                percent = (int) (copySize * 100 / totalSize);
                if (percent == 100 || completedThreads == runningTasks.size()) {
                    finished = true;
                }

                currentTime = System.currentTimeMillis();
                // usedTime is whole seconds since the segments started, raised to at least 1 so
                // the division works. Speed is in KB per second: 5242880 bytes after 4 s gives
                // 1280.
                usedTime = (int) ((currentTime - startTime) / 1000);
                if (usedTime == 0) {
                    usedTime = 1;
                }
                downloadSpeed = (int) (copySize / usedTime) / 1024;
                GlobalLog.v("download percent: " + percent + " speed: " + downloadSpeed + " compCount: " + completedThreads);
                state = 102;
                // A notice goes out only when the percent rose since the previous round, so a
                // stalled download sends none.
                if ((percent - lastPercent) > 0) {
                    notifyState();
                }
                lastPercent = percent;

                // An interrupt during this sleep lands in the outer catch and fails the download
                // with -2.
                Thread.sleep(1000);
            }

            // Stopped while polling. cleanup then deletes the partial file because the state is
            // not 103.
            if (!isRun) {
                return;
            }

            String realMd5 = Md5Util.fileMd5(downloadFile);
            boolean isMd5Pass = true;
            // The file fails only when both hashes are longer than 3 characters and differ. A null
            // or short expected value, or a null computed hash, lets it pass.
            if (realMd5 != null && verify != null && verify.length() > 3 && realMd5.length() > 3 && !TextUtils.equals(verify, realMd5)) {
                isMd5Pass = false; // 验证不通过
                state = -3;
                GlobalLog.e("DOWNLOAD NO PASS VERIFY: NET->" + verify + " CUR->" + realMd5);
                notifyState();
                this.isRun = false;
            }

            if (isMd5Pass) {
                if (isRun) {
                    GlobalLog.i("DOWNLOAD PASS VERIFY");

                    // 验证通过，重命名文件
                    File dest = new File(filePath);
                    setPermissions(dest);
                    // A failed rename reports -2, and cleanup then deletes the temp file.
                    if (!downloadFile.renameTo(dest)) {
                        state = -2;
                        notifyState();
                        return;
                    }
                    state = 103;
                    percent = 100;
                    notifyState();

                    // Leftover temp files beside the destination are removed only after a
                    // successful rename.
                    deleteTempFiles(dest);
                }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            state = -2;
            notifyState();
        } finally {
            // Runs on every exit from the try block, including each early return.
            cleanup();
        }
    }

    /**
     * Stops and drops the segments, interrupts the pool with shutdownNow and waits in 10-second
     * steps until it terminates. After a successful rename downloadFile no longer exists, so only
     * the else branch's log runs.
     */
    private void cleanup() {
        isRun = false;
        cancelTasks();
        if (executor != null) {
            executor.shutdownNow();
            try {
                while (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            executor = null;
        }

        String tips = "";
        if (downloadFile != null && downloadFile.exists() && state != 103) {
            boolean result = downloadFile.delete();
            tips = "Delete download file: " + downloadFile.getAbsolutePath() + "\ndel res:" + result;
        } else {
            tips = "Del file is not existed: " + (downloadFile != null ? downloadFile.getAbsolutePath() : "null");
        }
        GlobalLog.e(tips);
    }

    /**
     * 删除目标文件所在目录下的temp文件
     * @param dest 目标文件
     */
    private static void deleteTempFiles(File dest) {
        File fileFolder = dest.getParentFile();
        if (!fileFolder.isDirectory()) {
            return;
        }
        File[] files = fileFolder.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        for (File file : files) {
            // Matches names that start with the destination's name and end in ".temp". For "a.apk"
            // this takes both "a.apk.temp" and "a.apk2.temp".
            if (file.getName().startsWith(dest.getName()) && file.getName().endsWith(".temp")) {
                GlobalLog.i("DEL FILE: " + file.getName());
                file.delete();
                continue;
            }
        }
    }

    /**
     * Adds segment size, byte count, seconds used, last poll time and segment count to the
     * superclass bundle. It creates a bundle if the superclass returned null.
     */
    @Override
    public final Bundle getBundle() {
        Bundle bundle = super.getBundle();
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putLong("block_size", blockSize);
        bundle.putLong("current_size", copySize);
        bundle.putLong("used_time", usedTime);
        bundle.putLong("current_time", currentTime);
        bundle.putLong("single_count", threadCount);
        return bundle;
    }
}
