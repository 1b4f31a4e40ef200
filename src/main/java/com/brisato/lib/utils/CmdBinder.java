package com.brisato.lib.utils;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Service side of BrisatoCmdService. A client's sendBundle, sendBundles, dispatchBundle and
 * registerListener arrive as handleBundleCommand, queryBundles, forwardBundle and onClientConnected.
 * Subclasses answer the commands they know; a command nobody knows gets no answer (null). A missing
 * params Bundle reads as an empty one.
 */
public class CmdBinder extends BrisatoCmdService.BrisatoCmdServiceStub {
	private final CmdService service;

	public CmdBinder(CmdService service) {
		this.service = service;
	}

	/**
	 * Final so subclasses change the answer only through handleBundleCommand and the other hooks.
	 */
	@Override
	public final Bundle sendBundle(int cmd, Bundle params) throws RemoteException {
		// A null params becomes an empty Bundle, so handlers never get null.
		return handleBundleCommand(cmd, params == null ? new Bundle() : params);
	}

	@Override
	public final Bundle[] sendBundles(int cmd, Bundle params) throws RemoteException {
		// Same null rule as sendBundle.
		return queryBundles(cmd, params == null ? new Bundle() : params);
	}

	@Override
	public final void dispatchBundle(Bundle data) throws RemoteException {
		// Unlike sendBundle, a null data is passed on as is; forwardBundle drops it.
		forwardBundle(data);
	}

	@Override
	public final void registerListener(BrisatoCmdServiceListener listener) throws RemoteException {
		onClientConnected(listener);
	}

	@Override
	public final void unregisterListener(BrisatoCmdServiceListener listener) throws RemoteException {
		// A null listener is ignored.
		if (listener != null)
			service.callbacks.unregister(listener);
	}

	/**
	 * Override to answer known commands; the default null means the command is unknown.
	 */
	public Bundle handleBundleCommand(int cmd, Bundle params) throws RemoteException {
		return null;
	}

	public Bundle[] queryBundles(int dataType, Bundle params) throws RemoteException {
		return null;
	}

	public Bundle queryBundle(int dataType, long dataId) throws RemoteException {
		return null;
	}

	public Bundle[] getPushList(int dataType) throws RemoteException {
		return null;
	}

	/** Hands a client's command message to the service. */
	public void forwardBundle(Bundle data) throws RemoteException {
		// A null message is dropped, never wrapped into a CmdMessage.
		if (data != null)
			service.onMessage(new CmdMessage(data));
	}

	/** Registers the client for the service's broadcasts. */
	public void onClientConnected(BrisatoCmdServiceListener listener) throws RemoteException {
		// A null listener is not registered.
		if (listener != null)
			service.callbacks.register(listener);
	}
}
