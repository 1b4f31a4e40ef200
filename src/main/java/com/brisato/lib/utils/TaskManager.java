/*
 * Runs network requests one at a time from a queue, runs file downloads several at once, and
 * reports results to listeners through a Handler. addTask puts a task in taskQueue. startNextTask
 * runs the queue head on cachedPool but leaves it in the queue. onTaskStateChanged, given a task
 * in a final state, removes it and starts the new head. submitDownload instead adds to
 * downloadList and runs the task on fixedPool, up to three at a time. Both paths reject a task
 * that is already listed or whose token belongs to an active task.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.brisato.lib.controller.GlobalLog;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class TaskManager implements NetRequestManager {
    /**
     * Static, so one lock object is shared by every TaskManager instance. Changes to taskQueue and
     * downloadList are made while holding it.
     */
    static final Object lock = new Object();// 同步对象
    private static Object queueLock = new Object();

    private ExecutorService cachedPool = Executors.newCachedThreadPool();
    /**
     * At most three downloads run at once. Further ones wait inside the pool.
     */
    private ExecutorService fixedPool = Executors.newFixedThreadPool(3);

    /**
     * Downloads that have been submitted and not yet removed. Their isContinQueue is false, so
     * ending them never starts a queued request.
     */
    protected final ArrayList downloadList = new ArrayList();
    // 非静态任务队列
    protected LinkedList taskQueue = new LinkedList();

    private Handler mHandler;
    /**
     * Told of DownloadFileTask state changes. progressListeners also hear ordinary task results,
     * together with finishListeners.
     */
    List stateListeners;
    List progressListeners;
    private List finishListeners;
    private NetUrls urlProvider;

    private TaskManager(Context context, Handler handler) {
        // Only the Handler is kept; context is not stored.
        this.mHandler = handler;
        stateListeners = new ArrayList();
        progressListeners = new ArrayList();
        finishListeners = new ArrayList();
    }

    /**
     * 管理网络Task
     * 
     * @param context Context
     * @param handler 回调所用的Handler
     * @param urlProvider 请求地址的提供者
     */
    public TaskManager(Context context, Handler handler, NetUrls urlProvider) {
        this(context, handler);
        this.urlProvider = urlProvider;
    }

    /**
     * 判断手机是否已连上WiFi、以太网或LTE网络.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network means null here, which gives false.
        NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();
        if (networkInfo != null) {
            boolean isConnected = networkInfo.isConnected();
            boolean isWifiOrEthernet = ((networkInfo.getType() == ConnectivityManager.TYPE_WIFI) || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET);
            return isConnected && (isWifiOrEthernet || networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE);
        }
        return false;
    }

    /**
     * 判断手机是否已连上网络.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();
        if (networkInfo == null) {
            return false;
        }
        return networkInfo.isConnected() ? true : false;
    }

    /**
     * Removes the task from both lists whatever its position, always returns true, and never
     * starts another task.
     */
    private synchronized boolean removeTask(NetworkTask task) {
        synchronized (lock) {
            { // remove from queue list
                if (taskQueue != null) {
                    taskQueue.remove(task);
                }
            }
            { // remove from download list
                if (downloadList != null) {
                    downloadList.remove(task);
                }
            }

        }
        return true;
    }

    public void onTaskStateChanged(int state, NetworkTask task) {
        // The switch reads task.state. States -3, -2, -1, 0 and 103 end a task: it leaves both
        // lists and, if it belongs to the queue, the next queued task is started. Any other state
        // leaves the lists unchanged.
        switch (task.state) {
            case -3:
            case -2:
            case -1:
            case 0:
            case 103:
                removeFromQueues(task);
                if (task.isContinQueue) {
                    startNextTask();
                }
                break;
            default:
                break;
        }

        // Downloads go to state listeners. Any other task is posted to the finish and progress
        // listeners on every state change, not only final ones, provided a Handler is still set.
        if (task instanceof DownloadFileTask) {
            notifyStateListeners((DownloadFileTask) task);
        } else {
            if (mHandler != null) {
                final NetworkTask taskCopy = new NetworkTask(task);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // a listener registered both ways hears each result once
                        Set tempList = new LinkedHashSet(finishListeners);
                        tempList.addAll(progressListeners);
                        for (final Object tempObj : tempList) {
                            if (tempObj != null) {
                                FinishListener tempListener = (FinishListener) tempObj;
                                tempListener.onTaskFinished(taskCopy.taskId, taskCopy);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * 添加任务
     * 
     * @param task
     * @param instantExe 为true时插入队首
     */
    public synchronized void addTask(final NetworkTask task, boolean instantExe) {
        // After release cachedPool is null, so later tasks are ignored.
        if (task == null || taskQueue == null || cachedPool == null) {
            return;
        }

        // A task is rejected when an equal one is listed anywhere or an active task has the same
        // token.
        if (taskQueue.contains(task) || downloadList.contains(task) || hasActiveTask(task.token)) {
            GlobalLog.e("REPEAT TASK: " + task);
            return;
        }

        synchronized (lock) {
            // instantExe puts the task at the head, so it runs next. A head that is already
            // running keeps running and is removed from behind it when it ends.
            if (instantExe) {
                taskQueue.addFirst(task);
            } else {
                taskQueue.addLast(task);
            }

            task.isContinQueue = true;
            GlobalLog.d("ADD TASK: " + task + " LIST SIZE: " + taskQueue.size());
            // A size of 1 means the queue was empty, so nothing is running and this task starts
            // now. A second task added while one runs waits for that one's final state.
            if (taskQueue.size() == 1) {
                startNextTask();
            }
        }
    }

    public void addStateListener(DownloadListener stateListener) {
        stateListeners.add(stateListener);
    }

    public void addFinishListener(FinishListener finishListener) {
        finishListeners.add(finishListener);
    }

    public void addProgressListener(MsgListener progressListener) {
        progressListeners.add(progressListener);
    }

    /**
     * 提交一个下载请求
     * 
     * @param task 待下载文件.
     */
    public synchronized boolean submitDownload(DownloadFileTask task) {
        if (task == null || downloadList == null || fixedPool == null || fixedPool.isShutdown()) {
            return false;
        }

        if (downloadList.contains(task) || taskQueue.contains(task) || hasActiveTask(task.token)) {
            GlobalLog.e("REPEAT DOWNLOAD TASK: " + task);
            return false;
        }

        // Downloads do not continue the queue, so their end never starts a queued task.
        task.isContinQueue = false;
        task.putParam("sdk_version", "260");
        task.putParam("driver", BrisatoConfig.getInstance().isDriver ? "1" : "0");
        task.setCallback(this);
        synchronized (lock) {
            downloadList.add(task);
        }
        // Starts at once on fixedPool, with no ordering against the request queue.
        fixedPool.execute(task);
        return true;
    }

    public void notifyStateListeners(final DownloadFileTask task) {
        if (mHandler != null) {
            final int state = task.state; // the state of this notice, not the one the task has reached when it is delivered
            mHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Set tempList = new LinkedHashSet(TaskManager.this.stateListeners);
                    for (final Object tempObj : tempList) {
                        if (tempObj != null) {
                            DownloadListener tempListener = (DownloadListener) tempObj;
                            tempListener.onDownloadStateChanged(task.taskId, state, task);
                        }
                    }
                }
            });
        }
    }

    /**
     * Looks the task up by equals in a snapshot of both lists and stops it. If it was the queue
     * head, the next queued task starts. removeTask then makes sure it is gone from both lists.
     */
    public synchronized void cancelTask(NetworkTask task) {
        List tempList = new ArrayList();
        tempList.addAll(taskQueue);
        tempList.addAll(downloadList);

        synchronized (queueLock) {
            int pos = tempList.indexOf(task);
            if (pos >= 0) {
                final NetworkTask tempTask = (NetworkTask) tempList.get(pos);
                if (tempTask != null) {
                    tempTask.stopRequest();
                    if (tempTask.isContinQueue && removeFromQueues(tempTask)) {
                        startNextTask();
                    }
                    removeTask(tempTask);
                }
            }
        }
    }

    public void removeStateListener(DownloadListener stateListener) {
        stateListeners.remove(stateListener);
    }

    public void removeProgressListener(MsgListener progressListener) {
        progressListeners.remove(progressListener);
    }

    /**
     * Runs the head without removing it, so the head is the running task until onTaskStateChanged
     * or cancelTask takes it out. The url is filled in by task id only when the task has none.
     * Nothing runs when the queue is empty or the pool is shut down.
     */
    public synchronized void startNextTask() {
        if (taskQueue == null) {
            return;
        }
        synchronized (taskQueue) {
            NetworkTask task = (NetworkTask) taskQueue.peek();
            if (task == null || cachedPool == null || cachedPool.isShutdown() || cachedPool.isTerminated()) {
                GlobalLog.d("task is list is empty");
                return;
            }
            if (task.url == null && urlProvider != null) {
                task.url = urlProvider.getUrl(task.taskId);
            }
            task.putParam("sdk_version", "260");
            task.putParam("driver", BrisatoConfig.getInstance().isDriver ? "1" : "0");
            task.setCallback(this);

            GlobalLog.v("============= PREPARE TO START TASK ============== " + taskQueue.size());
            GlobalLog.v(task.toString());
            cachedPool.execute(task);
        }
    }

    /**
     * Cancels queued tasks and downloads, then shuts both pools. Nulling the pools makes addTask
     * and submitDownload ignore later calls. The listeners and Handler are dropped, so states
     * reported afterwards reach nobody.
     */
    public void release() {
        cancelQueuedTasks();
        cancelDownloadTasks();

        if (cachedPool != null) {
            cachedPool.shutdown();
            cachedPool = null;
        }

        if (fixedPool != null) {
            fixedPool.shutdown();
            fixedPool = null;
        }

        if (stateListeners != null) {
            stateListeners.clear();
        }

        if (progressListeners != null) {
            progressListeners.clear();
        }

        if (finishListeners != null) {
            finishListeners.clear();
        }

        mHandler = null;
    }

    /**
     * Stops every queued task from a snapshot and empties the queue. No next task is started.
     */
    public synchronized void cancelQueuedTasks() {
        if (taskQueue == null || taskQueue.size() <= 0) {
            return;
        }
        synchronized (taskQueue) {
            List tempList = new ArrayList();
            tempList.addAll(taskQueue);

            for (final Object tempObj : tempList) {
                final NetworkTask tempTask = (NetworkTask) tempObj;
                tempTask.stopRequest();
            }

            if (taskQueue.size() != 0) {
                taskQueue.clear();
            }
        }
    }

    /**
     * Stops every download from a snapshot and empties downloadList while holding the taskQueue
     * monitor.
     */
    public void cancelDownloadTasks() {
        if (downloadList == null || downloadList.size() <= 0) {
            return;
        }

        synchronized (taskQueue) {
            List tempList = new ArrayList();
            tempList.addAll(downloadList);

            for (final Object tempObj : tempList) {
                final DownloadFileTask tempTask = (DownloadFileTask) tempObj;
                tempTask.stopRequest();
            }

            if (downloadList.size() != 0) {
                downloadList.clear();
            }
        }
    }

    /**
     * 把Task从等待列表和下载列表中移除
     * @param task
     * @return 任务是否为等待队列的头部
     */
    public boolean removeFromQueues(NetworkTask task) {
        synchronized (lock) { // 从TaskQueue中移除任务
            if (taskQueue != null) {
                // Only a head task returns true, which tells callers the running slot was freed. A
                // head task returns before downloadList is checked.
                if (taskQueue.peek() == task) { // 如果头部元素是目标元素
                    GlobalLog.v("remove head");
                    taskQueue.poll();
                    return true;
                } else {
                    GlobalLog.v("remove NO head");
                    taskQueue.remove(task);
                }
            }

            {
                if (downloadList.remove(task)) {
                    GlobalLog.v("remove from downloadlist");
                }
            }
        }
        return false;
    }

    /**
     * The first listed task with this token decides, with downloads searched before the queue. It
     * counts as active unless its state is -2, 103, 0 or -1, so a task at -3 or in any running
     * state blocks another with that token.
     */
    public boolean hasActiveTask(String token) {
        if (token == null) {
            return false;
        }
        List tempList = new ArrayList();
        synchronized (lock) {
            tempList.addAll(downloadList);
            tempList.addAll(taskQueue);
        }

        for (final Object tempObj : tempList) {
            final NetworkTask tempTask = (NetworkTask) tempObj;
            if (tempTask.token != null && tempTask.token.equals(token)) {
                return tempTask.state != -2 && tempTask.state != 103 && tempTask.state != 0 && tempTask.state != -1;
            }
        }
        return false;
    }

    /**
     * Returns the first task with this token, downloads first, or null. Unlike hasActiveTask it
     * does not check the state.
     */
    public NetworkTask findTask(String token) {
        if (token == null) {
            return null;
        }
        List tempList = new ArrayList();
        synchronized (lock) {
            tempList.addAll(downloadList);
            tempList.addAll(taskQueue);
        }

        for (final Object tempObj : tempList) {
            final NetworkTask tempTask = (NetworkTask) tempObj;
            if (tempTask.token != null && tempTask.token.equals(token)) {
                return tempTask;
            }
        }
        return null;
    }
}
