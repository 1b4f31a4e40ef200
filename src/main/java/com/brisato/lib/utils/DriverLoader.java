/*
 * Instantiates the driver classes named in the "brisato_libs.config" list read through
 * DownloadPaths, and keeps those that turn out to be DeviceDriver instances. Each class is built
 * by reflection through a constructor whose single parameter is IDeviceManager, and it receives
 * this loader as that argument. This gives every driver a reference back to the manager.
 */
package com.brisato.lib.utils;

import android.content.Context;

import com.brisato.lib.controller.DownloadPaths;
import com.brisato.lib.controller.GlobalLog;
import com.brisato.lib.driver.DeviceDriver;
import com.brisato.lib.external.IDeviceManager;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DriverLoader implements IDeviceManager
{
  /**
   * Holds only drivers that were built successfully, in the order they appear in the config list.
   */
  private List drivers = new ArrayList();
  private Context mContext;

  public DriverLoader(Context context) {
    this.mContext = context;
  }

  public final void loadDrivers() {
	  // A null or empty list leaves drivers unchanged. The list is never cleared, so calling
	  // loadDrivers again appends the same classes a second time.
	  List driverEntries = DownloadPaths.readConfigList(this.mContext, "brisato_libs.config");
	    if ((driverEntries != null) && (driverEntries.size() > 0))
	    {
	        Iterator ite = driverEntries.iterator();
	        while (ite.hasNext()) {
	          String className = (String)ite.next();
	          try {
	          GlobalLog.v("init new instance");
	          Class<?> refClass = Class.forName(className);
	          Constructor[] constructors = refClass.getDeclaredConstructors();
	          Object driverHolder = null;
	          // look for the constructor taking a single IDeviceManager
	          for (Constructor constructor : constructors)
	          {
	            Class[] paramTypes = constructor.getParameterTypes();
	            // Parameter types are compared by class name string, so a constructor taking a
	            // subtype or supertype of IDeviceManager does not match.
	            String firstParamType = paramTypes.length > 0 ? paramTypes[0].getName() : null;
	            if ((paramTypes != null) && (paramTypes.length == 1) && (firstParamType.equals("com.brisato.lib.external.IDeviceManager"))) {
	              driverHolder = constructor.newInstance(new Object[]{ this });
	              break;
	            }
	          }
	          // A class without the matching constructor, or whose instance is not a DeviceDriver,
	          // is logged and skipped. Exceptions from loading or constructing a class are caught
	          // per entry, so later entries still load.
	          if ((driverHolder == null) || (!(driverHolder instanceof DeviceDriver))) {
	            GlobalLog.v("INIT DRIVER FAILED: " + className);
	          } else {
	            GlobalLog.v("INIT DRIVER SUCCESS: " + className);
	            this.drivers.add(driverHolder);
	          }
	          } catch (Exception e) {
	            e.printStackTrace();
	            GlobalLog.v("INIT DRIVER FAILED2: " + e.getMessage());
	          }
	        }
	    }
  }
}
