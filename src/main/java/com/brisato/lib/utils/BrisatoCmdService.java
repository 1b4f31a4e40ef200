package com.brisato.lib.utils;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Client view of the command service (CmdServiceManager calls it). The service runs in the app's own
 * process, so the stub is a plain local Binder: asInterface hands back the service's own object.
 */
public interface BrisatoCmdService extends IInterface {

	/**
	 * Runs command cmd and returns the service's answer; CmdBinder answers null for a command no
	 * subclass knows.
	 */
	Bundle sendBundle(int cmd, Bundle params) throws RemoteException;

	Bundle[] sendBundles(int cmd, Bundle params) throws RemoteException;

	void dispatchBundle(Bundle data) throws RemoteException;

	void registerListener(BrisatoCmdServiceListener listener) throws RemoteException;

	void unregisterListener(BrisatoCmdServiceListener listener) throws RemoteException;

	abstract class BrisatoCmdServiceStub extends Binder implements BrisatoCmdService {
		/**
		 * asInterface looks the service up under this name, so it must stay the name
		 * attachInterface registers.
		 */
		static final String DESCRIPTOR = "com.brisato.lib.utils.BrisatoCmdService";

		public BrisatoCmdServiceStub() {
			// Makes queryLocalInterface(DESCRIPTOR) on this binder return this very object.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The command service behind a binder of this process; null for no binder or a binder of
		 * another kind.
		 */
		public static BrisatoCmdService asInterface(IBinder obj) {
			if (obj == null)
				return null;
			// A proxy to another process finds no local object here, so a remote binder gives null
			// and never a proxy.
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			return local instanceof BrisatoCmdService ? (BrisatoCmdService) local : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
