/*
 * Keeps one PushPkgUnit per package name in a map, creating units on demand, and routes push item
 * storage, lookup, dismissal and cleanup to the right unit. The set of package names is stored in
 * a "push_service" preference as a pipe-joined string by saveUnitList and rebuilt by loadUnitList.
 * syncPackages reconciles that set with incoming package configs and with which apps are still
 * installed, always keeping the running app's own package. Push items are cached inside each unit
 * in lists keyed by type, guarded by synchronizing on the unit's pushCache and persisted by
 * savePushData after each change.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.util.Log;

import com.brisato.lib.AppUtils;
import com.brisato.lib.controller.GlobalLog;
import com.brisato.lib.controller.PackageChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public final class PushDataInfoManager {

	/**
	 * Raw Hashtable from package name to PushPkgUnit; its key set is exactly what saveUnitList
	 * writes out.
	 */
	Map unitMap;
	private Context mContext;
	
	/**
	 * The application context is kept and later passed to every unit it creates.
	 */
	public PushDataInfoManager( Context context ) {
		mContext = context.getApplicationContext();
		unitMap = new Hashtable();
		prefs = new PrefHelper( context, "push_service" );
	}
	
	/**
	 * A null pkg means the running app's own package; a unit created here is cached but not added
	 * to the stored list until saveUnitList runs.
	 */
	public final PushPkgUnit getPkgUnit( String pkg ) {
		if( mContext == null ) return null;
		if( pkg == null ) pkg = mContext.getPackageName();
		PushPkgUnit dc = (PushPkgUnit) unitMap.get( pkg );
		if( dc == null ) {
			dc = new PushPkgUnit( mContext, pkg );
			unitMap.put( pkg, dc );
		}
		return dc;
	}
	
	public final void saveAppIconId( int id, String packageName ) {
		PushPkgUnit unit = getPkgUnit(null);
		if( unit != null ) {
			unit.prefs.putInt( "app_icon_id", id );
		}
	}
	
	/**
	 * Reads from the unit of the running app's own package, returning 0 only when no unit can be
	 * obtained.
	 */
	public final int getAppIconId( String packageName ) {
		PushPkgUnit dc = getPkgUnit( null );
		if( dc != null ) return dc.prefs.getInt( "app_icon_id" );
		return 0;
	}
	
	public final void setChannelCode( String channelcode, String packageName ) {
		PushPkgUnit dc = getPkgUnit( packageName );
		if( dc != null ) dc.setChannelCode( channelcode );
	}
	
	/**
	 * Falls back to "N0000" when no unit can be obtained.
	 */
	public final String getChannelCode( String packageName ) {
		PushPkgUnit dc = getPkgUnit( null );
		if( dc != null ) return dc.getChannelCode();
		return "N0000";
	}
	
	public final void setApkCode( int apkCode, String packageName ) {
		PushPkgUnit dc = getPkgUnit( packageName );
		if( dc != null ) dc.setApkCode( apkCode );
	}
	
	public final void setVersion( int version, String packageName ) {
		PushPkgUnit dc = getPkgUnit( packageName );
		if( dc != null ) dc.setVersionId( version );
	}
	
	/**
	 * A new package gets a unit whose apk code comes from the installed app and whose channel and
	 * version come from the global config, and the stored list is saved; a known package only has
	 * its gid replaced.
	 */
	public final void addPackage( String packageName, String gid ) {
		if( !unitMap.containsKey( packageName ) ) {
			PushPkgUnit unit = new PushPkgUnit( mContext, packageName );
			unit.setApkCode( AppUtils.getApkCode( mContext, packageName ) );
			unit.setChannelCode( BrisatoConfig.getInstance().channelCode );
			unit.setVersionId( BrisatoConfig.getInstance().brisatoCode );
			unit.setGid( gid );
			unitMap.put( packageName, unit );
			Log.v( "PushDataInfoManager", "ADD UNIT: " + unit );
			saveUnitList();
			return;
		}
		PushPkgUnit unit = (PushPkgUnit) unitMap.get( packageName );
		if( unit != null ) {
			GlobalLog.v( "UPDATE GID: " + gid );
			unit.setGid( gid );
		}
	}
	
	/**
	 * Negative ids are ignored; every unit is asked to remove the id, since the owning package is
	 * not passed in.
	 */
	public final void dismissPushData( long id, boolean isDismiss ) {
		if( id < 0 ) return;
		List<PushPkgUnit> all = getAllUnits();
		for( PushPkgUnit unit : all ) {
			if( unit != null ) unit.removePush( id, isDismiss );
		}
	}
	
	/**
	 * Returns the first match in Hashtable iteration order, which is unspecified if several units
	 * hold the same id.
	 */
	public final PushData findPushData( long id ) {
		List<PushPkgUnit> all = getAllUnits();
		for( PushPkgUnit unit : all ) {
			if( unit != null ) {
				PushData pd = unit.findPushData( id );
				if( pd != null ) return pd;
			}
		}
		return null;
	}
	
	/**
	 * A copy is stored so later changes to push do not reach the cache; there is no duplicate
	 * check, so adding the same id twice keeps two entries, and updatePushData is the replacing
	 * path.
	 */
	public final void addPushData( PushData push, String packageName ) {
		if( push == null || push.id < 0 || push.type < 0 ) return;
		PushPkgUnit dc = getPkgUnit( packageName );
		if( dc != null ) {
			if( push == null || push.id < 0 || push.type < 0 ) return;
			PushData copy = new PushData( push );
			synchronized( dc.pushCache ) {
				List<PushData> list = dc.pushCache.get( copy.type );
				if( list == null ) {
					list = new ArrayList<PushData>();
					dc.pushCache.append( copy.type, list );
				}
				
				list.add( copy );
			}
			
			// Persisting happens outside the lock, after the list change is visible.
			dc.savePushData();
		}
	}
	
	/**
	 * Replaces by id: the old entry is looked up across the unit but removed only from the list
	 * for the new copy's type, and nothing is removed when that list did not exist yet.
	 */
	public final void updatePushData( PushData push, String packageName ) {
		if( push == null || push.id < 0 || push.type < 0 ) return;
		PushPkgUnit dc = getPkgUnit( packageName );
		if( dc != null ) {
			if( push == null || push.id < 0 || push.type < 0 ) return;
			PushData copy = new PushData( push );
			synchronized( dc.pushCache ) {
				List<PushData> list = dc.pushCache.get( copy.type );
				if( list == null ) {
					list = new ArrayList<PushData>();
					dc.pushCache.append( copy.type, list );
				} else {
					PushData old = dc.findPushData( copy.id );
					if( old != null ) list.remove( old );
				}
				
				list.add( copy );
			}
			
			dc.savePushData();
		}
	}
	
	public final PushData getPushData( long id, String packageName ) {
		PushPkgUnit dc = getPkgUnit( packageName );
		if( dc == null ) return null;
		return dc.findPushData( id );
	}
	
	/**
	 * Returns 1 always in DEBUG; for types 4 and 5 it returns 1 and stores the current time when
	 * at least updateTipTime ms have passed since "update_gen_time" plus the type, else -1; other
	 * types give 0. Types 4 and 5 keep separate timestamps, so each is throttled on its own.
	 */
	final int checkUpdateGenTime( PushData pd, String packageName ) {
		if( BrisatoConfig.getInstance().DEBUG ) return 1;
		PushPkgUnit dc = getPkgUnit( packageName );
		if( dc != null ) {
			if( pd.type == 5 || pd.type == 4 ) {
				boolean res = ( System.currentTimeMillis() - dc.prefs.getLong( "update_gen_time" + pd.type ) ) >= BrisatoConfig.getInstance().updateTipTime;
				if( res ) {
					dc.prefs.putLong( "update_gen_time" + pd.type, System.currentTimeMillis() );
					return 1;
				} else {
					return -1;
				}
			}
		}
	
		return 0;
	}
	
	/**
	 * Passes through the unit's validation status, or 0 when there is no unit.
	 */
	final int getPushStatus( PushData push, String packageName ) {
		PushPkgUnit unit = getPkgUnit( packageName );
		if( unit != null ) {
			return unit.validatePushData( push );
		}
		return 0;
	}
	
	/**
	 * Reloads the unit from storage first, then keeps only items with bigImgId > 0 whose big image
	 * exists at bigImgDir + bigImgId + ".png", in type-slot order and then list order.
	 */
	public final List<PushData> getAvailablePushData( String packageName ) {
		PushPkgUnit unit = getPkgUnit( packageName );
		if( unit != null ) {
			List<PushData> results = new ArrayList<PushData>();
			unit.loadPushData();
			for( int t = 0; t < unit.pushCache.size(); t++ ) {
				List<PushData> list = unit.pushCache.valueAt( t );
				if( list != null && list.size() > 0 ) {
					for( PushData pd : list ) {
						if( pd != null && pd.bigImgId > 0 ) {
							String path = unit.bigImgDir + pd.bigImgId + ".png";
							if( new File( path ).exists() ) {
								results.add( pd );
							}
						}
					}
				}
			}
			return results;
		}
		
		return new ArrayList<PushData>();
	}
	
	/**
	 * Uses the in-memory cache without reloading, preferring the head of the type 5 list and
	 * falling back to type 4.
	 */
	public final PushData getFirstPushData( String packageName ) {
		PushPkgUnit unit = getPkgUnit( packageName );
		if( unit != null ) {
			List<PushData> list = unit.pushCache.get( 5 );
			if( list != null && list.size() > 0 ) {
				return list.get( 0 );
			} else {
				list = unit.pushCache.get( 4 );
				if( list != null && list.size() > 0 ) return list.get( 0 );
			}
		}
		
		return null;
	}
	
	public final void cleanFiles( String packageName ) {
		// runs at most once every two hours
		long last = prefs.getLong( "is_check_files" );
		// The timestamp is written before scanning, so an interrupted scan still waits out the
		// full interval.
		boolean isCheck = System.currentTimeMillis() - last >= 7200000L;
		if( !isCheck ) return;
		prefs.putLong( "is_check_files", System.currentTimeMillis() );
		PushPkgUnit unit = getPkgUnit( packageName );
		if( unit == null ) return;
		File dir = new File( unit.filesDir );
		if( !dir.exists() ) return;
		File files[] = dir.listFiles();
		if( files != null && files.length > 0 ) {
			for( File file : files ) {
				String name = file.getName();
				// The name before the first dot is parsed as a push id: "123.apk" gives 123,
				// ".apk" is skipped because the dot is at index 0, and "abc.temp" throws, is
				// logged and is left in place.
				if( name.endsWith( ".apk" ) || name.endsWith( ".temp" ) ) {
					if( name.indexOf( "." ) > 0 ) {
						String code = name.substring( 0, name.indexOf( "." ) );
						try { 
							long id = Long.parseLong( code );
							if( id > 0 ) {
								PushData push = unit.findPushData( id );
								if( push == null ) {
									// An apk or temp file with no matching push is deleted only
									// once it is at least a day old (86400000 ms).
									if( System.currentTimeMillis() - file.lastModified() >= 86400000L ) {
										file.delete();
									}
								}
							}
						} catch ( Exception e ) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		// listFiles returns null for a missing directory, which the null check below covers;
		// images with no matching push id are deleted at once, with no age limit.
		File imgFiles[] =  new File( unit.imgDir ).listFiles();
		if( imgFiles != null && imgFiles.length > 0 ) {
			for( File file : imgFiles ) {
				String name = file.getName();
				if( name.endsWith( ".png" ) || name.endsWith( ".temp" ) ) {
					if( name.indexOf( "." ) > 0 ) {
						String code = name.substring( 0, name.indexOf( "." ) );
						try { 
							long id = Long.parseLong( code );
							if( id > 0 ) {
								PushData push = unit.findPushData( id );
								if( push == null ) file.delete();
							}
						} catch ( Exception e ) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Scans the type 6 list from last to first, so the most recently appended items are checked
	 * first; targets already installed are removed, and the first item whose apk is present is
	 * returned.
	 */
	public final PushData findActivePushData() {
		PushPkgUnit unit = getPkgUnit( mContext.getPackageName() );
		if( unit != null ) {
			List<PushData> list = unit.pushCache.get( 6 );
			if( list != null && list.size() > 0 ) {
				for( int t = list.size() - 1; t >= 0; t-- ) {
					PushData push = list.get( t );
					boolean isInstalled = PackageChecker.isInstalled( unit.mContext, push.packageName );
					if( isInstalled ) {
						unit.removePush( push.id, true );
					} else {
						if( unit.hasApk( push ) ) {
							return push;
						}
					}
				}
			} 
		}
		
		return null;
	}
	
	/**
	 * loadUnitList first rebuilds the map from the stored names, dropping in-memory units; configs
	 * with a package, a channel and versionId > 0 are then added if absent. Pruning runs after
	 * that, so any unit, new or old, whose app is not installed has its prefs cleared and is
	 * removed; the own package is then re-added if missing and the list saved.
	 */
	public final void syncPackages( List<PackageConfig> list ) {
		loadUnitList();
		for( PackageConfig pc : list ) {
			final String packageName = pc.packageName;
			final String channelCode = pc.channelCode;
			final int versionId = pc.versionId;
			final int apkCode = pc.apkCode;
			if( packageName != null && channelCode != null && versionId > 0 && !unitMap.containsKey( packageName ) ) {
				PushPkgUnit unit = new PushPkgUnit( mContext, packageName );
				unit.setChannelCode( channelCode );
				unit.setVersionId( versionId );
				unit.setApkCode( apkCode );
				unitMap.put( packageName, unit );
			}
		}
		
		List<PushPkgUnit> units = getAllUnits();
		// Iterating over a snapshot from getAllUnits lets units be removed from unitMap inside the
		// loop.
		for( PushPkgUnit pp : units ) {
			boolean isInstalled = pp.packageName != null && AppUtils.isAppInstalled( mContext, pp.packageName );
			if( isInstalled ) continue;
			pp.prefs.clearAll();
			unitMap.remove( pp.packageName );
		}
		
		if( !unitMap.containsKey( mContext.getPackageName() ) ) {
			PushPkgUnit unit = new PushPkgUnit( mContext, mContext.getPackageName() );
			unitMap.put( unit.packageName, unit );
		}
		saveUnitList();
	}
	
	/**
	 * getPkgUnit creates a unit when none exists, so the prefs cleared may belong to a freshly
	 * built unit.
	 */
	public final void clearPackage( String packageName ) {
		PushPkgUnit pp = getPkgUnit( packageName );
		if( pp == null ) return;
		pp.prefs.clearAll();
		unitMap.remove( packageName );
		saveUnitList();
	}
	
	public final void reloadPackage( String packageName ) {
		PushPkgUnit pp = getPkgUnit( packageName );
		if( pp == null ) return;
		pp.loadPushData();
	}
	
	/**
	 * Returns a new list, so callers may change unitMap while iterating.
	 */
	public final List<PushPkgUnit> getAllUnits() {
		List<PushPkgUnit> list = new ArrayList<PushPkgUnit>();
		list.addAll( unitMap.values() );
		return list;
	}
	
	public final List<PushData> getPushList( String packageName ) {
		PushPkgUnit pp = getPkgUnit( packageName );
		if( pp != null ) return pp.getAllPushData();
		return new ArrayList<PushData>();
	}
	
	/**
	 * Items with a negative validation status are skipped; of the rest, only those whose target
	 * packageName equals the unit's own package are removed.
	 */
	public final void dismissPackageData( String packageName ) {
		PushPkgUnit pp = getPkgUnit( packageName );
		if( pp == null ) return;
		List<PushData> list = pp.getAllPushData();
		if( list == null ) return;
		for( PushData pd : list ) {
			int s = pp.validatePushData( pd );
			if( s < 0 ) continue;
			if( pd.packageName != null && pd.packageName.equals( packageName ) ) {
				pp.removePush( pd.id, true );
			}
		}
	}
	
	/**
	 * Names are joined with a trailing "|", e.g. "a.b|c.d|"; an empty map stores an empty string.
	 */
	public final void saveUnitList() {
		List<PushPkgUnit> list = getAllUnits();
		String info = "";
		if( list != null ) {
			for( PushPkgUnit unit : list ) {
				if( unit != null ) {
					info += unit.packageName + "|";
				}
			}
		}
		prefs.putString( "unit_list", info );
	}
	
	/**
	 * A null stored value leaves the map untouched; otherwise the map is cleared and rebuilt with
	 * fresh units, e.g. "a.b|c.d|" gives two units because split drops the trailing empty part.
	 */
	public final void loadUnitList() {
		String parts = prefs.getString( "unit_list" );
		if( parts == null ) return;
		String[] arr = parts.split( "\\|" );
		unitMap.clear();
		if( arr != null && arr.length > 0 ) {
			for( String part : arr ) {
				if( part != null && part.length() > 0 ) {
					PushPkgUnit unit = new PushPkgUnit( mContext, part );
					unitMap.put( part, unit );
				}
			}
		}
		
		// Guarantees at least the own package's unit, as happens when the stored string is empty.
		if( unitMap.size() == 0 ) {
			PushPkgUnit unit = new PushPkgUnit( mContext, mContext.getPackageName() );
			unitMap.put( unit.packageName, unit );
		}
	}
	
	/**
	 * Preferences named "push_service" that hold "unit_list" and "is_check_files", apart from each
	 * unit's own prefs.
	 */
	private PrefHelper prefs;
	
}
