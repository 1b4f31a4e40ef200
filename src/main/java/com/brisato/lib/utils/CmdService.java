/*
 * Runs a bound service that fans messages out to remote listeners on its own background thread.
 * `onBind` hands clients a `CmdBinder` built around this instance. `onCreate` starts a
 * `HandlerThread` named after the concrete class, and `broadcast` posts a `BroadcastTask` to that
 * thread, which sends the message bundle to every registered listener. Messages are delivered only
 * between `onCreate` and `onDestroy`, because `workHandler` is null outside that window.
 * Subclasses receive incoming messages by overriding `onMessage`.
 */
package com.brisato.lib.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

public class CmdService extends Service {

	/**
	 * Remote listeners registered by clients; `BroadcastTask` casts every entry to
	 * `BrisatoCmdServiceListener`, so only that type may be registered here.
	 */
	protected RemoteCallbackList callbacks = new RemoteCallbackList();
	private HandlerThread workThread = null;
	private Handler workHandler = null;
	private CmdBinder binder = new CmdBinder(this);

	Handler mHandler = new Handler();

	/**
	 * Empty hook that subclasses override to handle incoming messages.
	 */
	protected void onMessage(CmdMessage message) {

	}

	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Using the runtime class name gives each subclass's worker thread its own name.
		String name = "cmd-msg-" + this.getClass().getName();

		this.workThread = new HandlerThread(name);
		this.workThread.start();
		this.workHandler = new Handler(this.workThread.getLooper());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// `quit` stops the looper and drops any pending broadcasts; nulling `workHandler` makes
		// later `broadcast` calls no-ops.
		if (this.workThread != null && this.workHandler != null) {
			this.workThread.quit();
			this.workHandler = null;
			this.workThread = null;
		}
	}

	final class BroadcastTask implements Runnable {
		CmdMessage message;
		private CmdService service;

		private BroadcastTask() {
			this.service = CmdService.this;
		}

		@Override
		public final void run() {
			// `beginBroadcast`/`finishBroadcast` pairs must not overlap, so the lock keeps other
			// code that synchronizes on `callbacks` from interleaving with this broadcast.
			synchronized (this.service.callbacks) {
				int count = this.service.callbacks.beginBroadcast();
				for (int i = 0; i < count; i++) {
					BrisatoCmdServiceListener listener = (BrisatoCmdServiceListener) this.service.callbacks
							.getBroadcastItem(i);
					// Listeners whose `getPackage()` returns null are skipped. A
					// `RemoteException`, for example from a dead client process, is logged and the
					// loop moves on to the next listener.
					if (listener != null && this.message != null) {
						try {
							if (listener.getPackage() != null) {
								listener.onBundleEvent(this.message.data);
							}

						} catch (RemoteException re) {
							re.printStackTrace();
						}
					}
				}

				// Must follow every `beginBroadcast`, or the next broadcast on this list fails
				// with `IllegalStateException`.
				this.service.callbacks.finishBroadcast();
			}
		}
	}

	/**
	 * A null message is ignored, and so is any call made before `onCreate` or after `onDestroy`.
	 */
	protected final void broadcast(CmdMessage message) {
		if (message == null) {
			return;
		}

		BroadcastTask bcastTask = new BroadcastTask();
		bcastTask.message = message;
		if (this.workHandler != null) {
			this.workHandler.post(bcastTask);
		}
	}
}
