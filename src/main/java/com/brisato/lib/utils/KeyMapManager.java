/*
 * Keeps a singleton list of controller key-map devices parsed from a key-map file on external
 * storage, and refreshes that file from the server when it is missing or outdated. loadKeyMap
 * starts a KeyMapLoader thread, which hands the file stream and this manager to ControllerConf for
 * parsing; if no usable file exists, the thread asks CoreRequestManager to download one instead.
 * Server replies come back through onRequestResult (type 11, a timestamp check) and
 * onDownloadStateChanged (type 10). A finished download is moved into the key-map path and
 * triggers a forced reload. Completion is reported to the LoadCallback on the Handler passed to
 * getInstance.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.brisato.lib.ControllerDevice;
import com.brisato.lib.controller.ControllerConf;
import com.brisato.lib.controller.DownloadPaths;
import com.brisato.lib.controller.GlobalLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class KeyMapManager implements DownloadListener, MsgListener {
	  private PrefHelper prefs;
	  /**
	   * Shared instance; exit sets it to null, so the next getInstance builds a new manager.
	   */
	  private static KeyMapManager instance;
	  private Context mContext;
	  private Handler mHandler;
	  private int version;
	  private long time;
	  private CoreRequestManager netRequest;
	  private KeyMapLoader loadThread;
	  private LoadCallback listener;
	  public interface LoadCallback {
	    public void onKeyMapLoaded();
	  }
	  /**
	   * running is checked after parsing, so clearing it from loadKeyMap stops an older thread
	   * from firing the completion callback.
	   */
	  final class KeyMapLoader extends Thread {
	    public boolean running = false;
	    private KeyMapManager owner;

	    KeyMapLoader() {
	      this.owner = KeyMapManager.this;
	    }

	    @Override
	    public void run() {
	      if (this.owner.mContext == null)
	        return;
	      this.running = true;
	      try{
	    	  FileInputStream fis = null;
	    	  String sdPath= DownloadPaths.getSdPath(this.owner.mContext);
		      if(sdPath !=null){
			        File file = new File(sdPath + DownloadPaths.KEYMAP_FILE);
			        if (file.exists()) {
			          // Only a regular file longer than 20000 bytes is parsed. Anything else at
			          // that path is passed to delete, so a later download can replace it.
			          if (!file.isDirectory() && file.length() > 20000L) {
		        	    DownloadPaths.setPermissions(file.getParentFile());
				        DownloadPaths.setPermissions(file);
			            fis = new FileInputStream(file);
			          }
			          else{
			            file.delete();
			          }      
			        }
		           
		        }
		      if(fis==null){ 
		        	// no usable local key map: request it from the server
		        	if(this.owner.netRequest !=null){
		        		this.owner.netRequest.addStateListener(this.owner);
						this.owner.netRequest.addProgressListener(this.owner);
		        		// The downloading flag is honoured for at most 600000 ms (ten minutes)
		        		// after the last download start. After that a new download is allowed even
		        		// if no end state ever arrived.
		        		if(System.currentTimeMillis()-this.owner.lastLoadTime>600000)
		        			this.owner.downloading=false;
		        		if(!this.owner.downloading){
		        			this.owner.lastLoadTime=System.currentTimeMillis();
		        			this.owner.netRequest.downloadKeymap();
		        		}
		        	}
		        	// Returning here skips the listener callback; the file is parsed later, when
		        	// onDownloadStateChanged sees the download finish and forces a reload.
		        	return;
		        }     
		      ControllerConf.parseXMLtoControllerKeyMap(fis,this.owner);
	      }catch(IOException e){
	    	  e.printStackTrace();
	      }
	      if (this.owner.deviceList != null) {
	        GlobalLog.d("LOAD CONTROLLER MAP COMPLETE:  devicelist: " + 
	          this.owner.deviceList.size() + 
	          " time: " + 
	          this.owner.time + 
	          " ver: " + 
	          this.owner.version);
	      }
	      else {
	        GlobalLog.d("LOAD CONTROLLER MAP FAILED");
	      }
	      // If a newer loadKeyMap has cleared running, this thread ends without notifying and
	      // without touching loadThread, which by then refers to the newer thread.
	      if (!this.running)
	        return;
	      this.running = false;
	      if (this.owner.mHandler != null)
	        this.owner.mHandler.post(new Runnable(){
	          @Override
	          public void run() {
	            if (KeyMapLoader.this.owner.listener != null)
	              KeyMapLoader.this.owner.listener.onKeyMapLoaded();
	          }
	        });
	      this.owner.loadThread = null;
	    }
	  }

	  public void setVersion(int version){
		  this.version = version;
	  }
	  
	  private List deviceList = new ArrayList();
	  private KeyMapManager(Context ctx,Handler handler) {
			  this.loadThread = null;

			    init(ctx,handler);
	  }

	  /**
	   * Every call re-runs init: it replaces the context and handler, creates a fresh
	   * CoreRequestManager and re-attaches this manager as listener. A null context leaves the
	   * earlier values in place.
	   */
	  public synchronized static KeyMapManager getInstance(Context ctx,Handler handler) {
	    if (instance == null)
	      instance = new KeyMapManager(ctx,handler);
	    instance.init(ctx,handler);
	    return instance;
	  }
	  
	  private boolean downloading=false;
	  private long lastLoadTime=0;
	  private void init(Context ctx,Handler handler) {
	    if(ctx == null) return;
	    this.mContext = ctx;
	    this.mHandler = handler;
	    this.netRequest = CoreRequestManager.create(mHandler, mContext);
		this.netRequest.addStateListener(this);
		this.netRequest.addProgressListener(this);
	    this.prefs = new PrefHelper(this.mContext,"brisato_sdk");
	  }

	  public static boolean hasKeyMapFile(Context ctx) {
	    String sdPath =DownloadPaths.getSdPath(ctx)+ DownloadPaths.KEYMAP_FILE;
	    File file = new File(sdPath);
	    if (file.exists())
	      return true;
	    return false;
	  }

	  /**
	   * Without force, the method first returns early if a live loader is already running. It then
	   * starts a server check when the file is missing or last_check_keymap_time is more than 30
	   * minutes old. Finally, if the device list is already filled, it reports completion without
	   * reparsing. With force, all of these steps are skipped and a new loader always starts.
	   */
	  public final void loadKeyMap(boolean force) {
	    if (!force) {
	      if ((this.loadThread != null) && (this.loadThread.running) && (this.loadThread.isAlive())){
	        GlobalLog.d("LOADING CONTROLLER EXIST");
	        return;
	      }
	      long lastCheck = this.prefs.getLong("last_check_keymap_time");
	      if (((!hasKeyMapFile(mContext)) || ((prefs != null) && (System.currentTimeMillis() - lastCheck > 1800000L))) && 
	        this.mContext != null && CoreRequestManager.canRunTasks(this.mContext)) {
	          this.netRequest = CoreRequestManager.create(mHandler, mContext);
	          GlobalLog.d("check key map from net");

	          // skip the server check if one was made within the last three minutes
	          boolean checkedRecently = false;
	          if (prefs != null) {
	            long lastCheckTime = prefs.getLong("check_keymap_time");
	            // check_keymap_time is written when a check reply arrives, whether it succeeded or
	            // failed. Any reply within the last 180000 ms therefore suppresses another
	            // request.
	            checkedRecently = System.currentTimeMillis() - lastCheckTime < 180000L;
	          }
	          if (!checkedRecently && this.netRequest != null) {
	            this.netRequest.addStateListener(this);
	            this.netRequest.addProgressListener(this);
	            this.netRequest.checkKeymap();
	          }

	        }

	      if (((this.deviceList != null) && (this.deviceList.size() > 0) && (!force))) {
	        GlobalLog.d("DEVICE LIST IS NOT EMPTY, NO NEED LOADING AGAIN");
	        if (this.listener != null)
	          this.listener.onKeyMapLoaded();
	        return;
	      }
	    }
	    // Only the newest loader should notify the listener, so the previous one is marked not
	    // running before it is replaced.
	    if (this.loadThread != null)
	      this.loadThread.running = false;
	    this.loadThread = new KeyMapLoader();
	    this.loadThread.start();
	  }

	  @Override
	  public final void onDownloadStateChanged(int type, int state, DownloadFileTask task) {
		    if ((task != null) && (this.mContext != null) && (type == 10)) {
		      switch(state){
		      // Only type-10 events reach this switch. On 103 the downloaded file is renamed onto
		      // the key-map path, and a forced reload parses it if the rename worked. On -2 and -3
		      // the flag is cleared. On 101 downloading is set, so other triggers do not start a
		      // second download.
		      case 103:
		    	  this.downloading=false;
		    	  File temp = new File(task.filePath);
					if(!temp.exists())
			    		return;
					String sdPath= DownloadPaths.getSdPath(this.mContext);
					File file = new File(sdPath+DownloadPaths.KEYMAP_FILE);
					DownloadPaths.setPermissions(file.getParentFile());
					DownloadPaths.setPermissions(file);
					if (temp.renameTo(file)) {
					      loadKeyMap(true);
					    }
		    	  break;
		    case -3:
		    case -2:
		    		 this.downloading=false;
			    	  GlobalLog.e("DOWNLOAD CONTROLLER KEYMAP FILE FAILED");
		    	  break;
		    case 101:
		    		this.downloading=true;
		    	  break;
		      }
		    }

	  }

	  @Override
	  public final void onRequestResult(int type, String from, int resState, NetworkTask task) {
		    switch(type) {
		    case 11:
		    	switch(resState){
		    	case 0:
		    		// A reply with content records the check time. Then, on the Handler thread,
		    		// the server's controllerKeyMapTime is compared with the time read from the
		    		// local file.
		    		if ((task != null) && (task.getWebContent() != null) && (this.mContext != null)) {
				      if (this.prefs != null) {
				        this.prefs.putLong("check_keymap_time", 
				          System.currentTimeMillis());
				      }
				      final String webContent = task.getWebContent();
				      if ((webContent == null) || (this.mHandler == null)) {
				        return;
				      }
				      this.mHandler.post(new Runnable() {
				        @Override
				        public void run() {
				          JSONObject jsonObject = new JSONObject();
				          // serverTime stays -1 when the field is absent or the JSON cannot be
				          // parsed. cacheTime stays 0 when the local file is missing or
				          // unreadable, so any positive server time then starts a download.
				          long serverTime = -1L;
				          try {
				            jsonObject = new JSONObject(webContent);
				            if (!jsonObject.isNull("controllerKeyMapTime")) {
				              serverTime = jsonObject.getLong("controllerKeyMapTime");
				            }
				          }
				          catch (JSONException e) {
				            e.printStackTrace();
				          }
				          long cacheTime = 0L;
				          try {
				            String sdPath = DownloadPaths.getSdPath(KeyMapManager.this.mContext);
				            if(sdPath !=null){
				              File file = new File(sdPath+ DownloadPaths.KEYMAP_FILE);
				              if (file.exists()) {
				                FileInputStream fis = new FileInputStream(file);
				                cacheTime =ControllerConf.getControllerKeyMapTime(fis);
				              }
				            }
				          }
				          catch (Exception e)
				          {
				            e.printStackTrace();
				          }
				          if ((serverTime > cacheTime) && (KeyMapManager.this.netRequest != null)) {
				            GlobalLog.d("DOWNLOAD CONTRONLLER KEYMAP FILE: File time: " + cacheTime + 
				              " Server time: " + serverTime);
				            // Here the downloading flag expires after 60000 ms, rather than the
				            // loader's ten minutes. A downloadKeymap call that returns false
				            // clears the flag at once.
				            if(System.currentTimeMillis()-lastLoadTime>60000)
			        			  downloading=false;
			        		if(!downloading){
			        			lastLoadTime=System.currentTimeMillis();
			        			if (!KeyMapManager.this.netRequest.downloadKeymap())
				                downloading=false;
			        		}
				          }
				          else
				            GlobalLog.d("NO UPDATE CONTROLLER KEYMAP TIME: " + serverTime);
				        }
				      });
		    		}
		    		return;
		    	// A failed check (-1) still records the check time, so the next request from
		    	// loadKeyMap waits out the three-minute window.
		    	case -1:
		    		if (this.prefs != null) {
				          this.prefs.putLong("check_keymap_time", 
				            System.currentTimeMillis());
				        }
		    		break;
		    	}
		    	break;
		    }

	  }

	  public final void setListener(LoadCallback callback) {
	    this.listener = callback;
	  }

	  public final void setTime(long time) {
	    this.time = time;
	  }

	  /**
	   * Null or empty lists are ignored, so the previous mappings survive. The replacement happens
	   * under the same lock that getDeviceByName holds.
	   */
	  public final void setDeviceList(List devices) {
		    synchronized(this) {
		      if ((devices != null) && (devices.size() > 0)) {
		        this.deviceList.clear();
		        this.deviceList.addAll(devices);
		      }
		    }
	  }

	  /**
	   * Detaches the listeners and clears the singleton. netRequest is null afterwards, so this
	   * object must not be used again; get a new one from getInstance.
	   */
	  public final void exit() {
	    this.mContext = null;
	    this.netRequest.removeStateListener(this);
		this.netRequest.removeProgressListener(this);
	    this.netRequest = null;
	    this.deviceList.clear();
	    instance = null;
	  }

	  /**
	   * Returns the first device with driver type 4 whose trimmed name equals the trimmed
	   * deviceName, or null if none matches. deviceName must be non-null, because it is trimmed
	   * unconditionally.
	   */
	  public final synchronized ControllerDevice getDeviceByName(String deviceName) {
		    List tempList = new ArrayList();
		    tempList.addAll(this.deviceList);
		    Iterator ite = tempList.iterator();
		    while (ite.hasNext()){
		      ControllerDevice tarDevice = (ControllerDevice)ite.next();
		      if ((tarDevice.getDeviceName() == null) || (tarDevice.getDriverType() != 4) || 
		        (!TextUtils.equals(tarDevice.getDeviceName().trim(), deviceName.trim())))
		        continue;
		      return tarDevice;
		    }
		    return null;
		
	  }

}
