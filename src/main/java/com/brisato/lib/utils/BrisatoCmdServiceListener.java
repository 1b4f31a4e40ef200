package com.brisato.lib.utils;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callback a client registers with the command service: the service asks for the client's package
 * and hands it the bundles it broadcasts (CmdService.broadcast).
 */
public interface BrisatoCmdServiceListener extends IInterface {

	String getPackage() throws RemoteException;

	/**
	 * Called with each bundle the service broadcasts to its registered clients.
	 */
	void onBundleEvent(Bundle bundle) throws RemoteException;

	/** Local Binder base of a listener living in the app's own process. */
	abstract class BrisatoCmdServiceListenerStub extends Binder implements BrisatoCmdServiceListener {
		@Override
		public IBinder asBinder() {
			// The listener is its own binder; no proxy stands between it and the service.
			return this;
		}
	}
}
