/*
 * Binds to a command service in the app's own package, found by the action in serviceAction, and
 * exchanges Bundles with it through the BrisatoCmdService binder. bindService resolves the
 * component and creates a CmdServiceConnection, whose onServiceConnected stores the binder,
 * registers ServiceCallback and notifies the CmdServiceListener. The send methods then call the
 * binder, returning null or false while it is unset. Events pushed back by the service reach
 * ServiceCallback on a binder thread, are reposted to mHandler and arrive in onMessageReceived,
 * which subclasses override.
 */
package com.brisato.lib.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;

/**
 * cmd service manager
 */
public class CmdServiceManager {
    protected ServiceConnection connection = null;
    /**
     * One callback object serves the manager's whole lifetime, so the instance registered on
     * connect is the same one unregistered in unbindService.
     */
    protected BrisatoCmdServiceListener callback = new ServiceCallback();
    protected String TAG = "CmdServiceManager";
    public String serviceAction = "com.brisato.manager.cmd.service";
    /**
     * Set by bindService and cleared by unbindService; while false, ServiceCallback drops incoming
     * events.
     */
    protected boolean bound = false;

    public CmdServiceManager(Context context, Handler handler) {
        this.mContext = context;
        this.mHandler = handler;
    }

    protected BrisatoCmdService service;
    protected CmdServiceListener listener;
    protected boolean connected;

    final class CmdServiceConnection implements ServiceConnection {
        private CmdServiceManager outer = CmdServiceManager.this;

        @Override
        public final void onServiceConnected(ComponentName className, IBinder obj) {
            outer.service = BrisatoCmdService.BrisatoCmdServiceStub.asInterface(obj);
            if (outer.service != null) {
                try {
                    // A failed registration is only logged; the manager still counts as connected
                    // and can send commands but receives no events.
                    outer.service.registerListener(outer.callback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            outer.connected = true;
            if (outer.service != null && outer.listener != null) {
                outer.listener.onServiceStateChanged(outer, true);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing service makes every send method return early until the next successful
            // bind.
            outer.connection = null;
            outer.service = null;
            outer.connected = false;
        }
    }

    public final Bundle[] sendCommandForResults(int cmdId, Bundle data) {
        if (this.service == null) return null;
        try {
            return this.service.sendBundles(cmdId, data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public final void setListener(CmdServiceListener listener) {
        this.listener = listener;
    }

    public final boolean bindService() {
        this.bound = true;
        Intent intent = new Intent(this.serviceAction);
        intent.putExtra("packageName", this.mContext.getPackageName());
        PackageManager pm = this.mContext.getPackageManager();
        // Services are matched by action alone; the loop then keeps the first match whose package
        // is this app's own, so a service under the same action in another app is not bound.
        List<ResolveInfo> services = pm.queryIntentServices(
                new Intent(this.serviceAction), 0);
        if (services == null || services.size() == 0)
            return false;
        ServiceInfo service = null;
        for (ResolveInfo info : services) {
            if (info.serviceInfo.packageName.equals(this.mContext.getPackageName())) {
                service = info.serviceInfo;
                break;
            }
        }
        if (service == null)
            return false;
        intent.setComponent(new ComponentName(service.applicationInfo.packageName, service.name));
        if (this.mContext == null)
            return false;
        if (this.connection != null)
            this.unbindService();
        this.connection = new CmdServiceConnection();
        boolean ret = this.mContext.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
        // A false result means the system did not start the binding, so the connection is dropped
        // and the caller gets false.
        if (!ret)
            this.connection = null;
        return ret;

    }

    public final void unbindService() {
        // The callback is unregistered through the binder before unbinding, while the binder is
        // still connected.
        if (this.mContext != null && this.connection != null && this.service != null) {
            if (this.callback != null)
                try {
                    this.service.unregisterListener(this.callback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            this.mContext.unbindService(this.connection);
        }
        this.connection = null;
        this.bound = false;
    }

    public final Bundle sendCommand(int cmdId, Bundle data) {
        if (this.service == null) return null;
        try {
            return this.service.sendBundle(cmdId, data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public final boolean sendMessage(CmdMessage msg) {
        if (this.service == null) return false;
        try {
            // dispatchBundle returns nothing, so true only means the call reached the service, not
            // that the command was handled.
            this.service.dispatchBundle(msg.data);
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * called on the handler's thread
     */
    protected void onMessageReceived(CmdMessage msg) {
        // implemented in child
    }

    protected Context mContext;
    protected Handler mHandler;

    final class ServiceCallback extends BrisatoCmdServiceListener.BrisatoCmdServiceListenerStub {
        private CmdServiceManager outer = CmdServiceManager.this;

        @Override
        public final String getPackage() throws RemoteException {
            // With no Context an empty string is returned, so the service never receives a null
            // package name.
            if (outer.mContext == null) return "";
            return outer.mContext.getPackageName();
        }

        @Override
        public final void onBundleEvent(final Bundle bundle) throws RemoteException {
            // Events that arrive before bindService, after unbindService, or with no Handler are
            // discarded.
            if (outer.mHandler == null || !outer.bound)
                return;
            // Reposting moves the work from the binder thread to the Handler's thread, where
            // onMessageReceived expects to run; null Bundles are skipped inside the Runnable.
            outer.mHandler.post(new Runnable() {
                @Override
                public final void run() {
                    if (bundle != null)
                        outer.onMessageReceived(new CmdMessage(bundle));
                }
            });
        }
    }

    public final boolean isServiceEnable() {
        return this.service != null && this.connection != null;
    }
}
