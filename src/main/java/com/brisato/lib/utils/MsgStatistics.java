package com.brisato.lib.utils;

import android.content.Context;
import android.os.Handler;

import com.brisato.lib.controller.GlobalLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push statistics. Operations on push messages are saved per package and sent to the server
 * (addOperationRecord) under the package's gid, the count id the server gives for this device and
 * package (getCountId). The device id stands in for the gid until the server has given one.
 */
public final class MsgStatistics implements MsgListener {
	private static final String KEY_RECORDS = "stat_records";
	/**
	 * One instance for the process until exit clears it.
	 */
	private static MsgStatistics instance;
	private Context mContext;
	private PushDataInfoManager unitManager;
	private CoreRequestManager netRequest;

	private MsgStatistics(Context context, Handler handler, PushDataInfoManager unitManager) {
		// The application context, so the long-lived instance never holds an activity.
		this.mContext = context.getApplicationContext();
		this.unitManager = unitManager;
		this.netRequest = CoreRequestManager.create(handler, mContext);
		this.netRequest.addProgressListener(this);
	}

	/**
	 * Only the first call's arguments count; later calls get the same instance until exit.
	 */
	public static synchronized MsgStatistics getInstance(Context context, Handler handler, PushDataInfoManager unitManager) {
		if (instance == null)
			instance = new MsgStatistics(context, handler, unitManager);
		return instance;
	}

	/**
	 * Null or non-numeric text gives -1; callers treat anything not above 0 as no gid yet.
	 */
	private static long parseGid(String gid) {
		try {
			return Long.parseLong(gid);
		} catch (Exception e) {
			return -1;
		}
	}

	private static JSONArray readRecords(PushPkgUnit unit) {
		try {
			// A corrupt saved list reads as empty and is overwritten at the next save.
			String saved = unit.prefs.getString(KEY_RECORDS);
			return saved == null ? new JSONArray() : new JSONArray(saved);
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	/** The gid of this app's package, or the device id while the server has given none. */
	public String getDeviceId() {
		if (unitManager != null) {
			// getPkgUnit(null) is this app's own package.
			String gid = unitManager.getPkgUnit(null).getGid();
			// Only a positive number counts; "0" or text falls back to the device id.
			if (parseGid(gid) > 0)
				return gid;
		}
		return DeviceIdUtil.getDeviceId(mContext);
	}

	/** Asks the server for the unit's count id; the answer becomes the unit's gid. */
	public void sendStat(PushPkgUnit unit) {
		if (netRequest != null && unit != null)
			netRequest.requestId(DeviceIdUtil.getDeviceId(mContext), unit);
	}

	/** Reports this device for this app's package; the server answers its count id. */
	public void reportDeviceId() {
		if (unitManager != null)
			sendStat(unitManager.getPkgUnit(null));
	}

	/** Saves operation op on push pid under the package that holds the push (else this app's). */
	public synchronized void saveOperation(long pid, int op) {
		if (unitManager == null)
			return;
		PushData data = unitManager.findPushData(pid);
		// A pid found in no unit is saved under this app's package.
		PushPkgUnit unit = unitManager.getPkgUnit(data == null ? null : data.belongPkg);
		JSONArray records = readRecords(unit);
		try {
			// Appended at the end, so the list stays oldest first; the trim after a send relies on
			// that order.
			records.put(new JSONObject().put("pid", pid).put("op", op).put("time", System.currentTimeMillis()));
		} catch (JSONException e) {
			return;
		}
		// The whole list is rewritten on each save.
		unit.prefs.putString(KEY_RECORDS, records.toString());
		GlobalLog.v("SAVE OPERATION: " + pid + " op: " + op);
	}

	/** Sends the saved operations of every package; a package without a gid asks for one first. */
	public synchronized void sendSavedStats() {
		if (unitManager == null || netRequest == null)
			return;
		for (PushPkgUnit unit : unitManager.getAllUnits()) {
			JSONArray records = readRecords(unit);
			if (records.length() == 0)
				continue;
			long gid = parseGid(unit.getGid());
			// Records wait until the unit has a gid: sendStat asks for one, task 5 stores it, and
			// a later sendSavedStats sends them.
			if (gid > 0)
				netRequest.sendMessage(gid, records.toString(), unit, DeviceIdUtil.getDeviceId(mContext));
			else
				sendStat(unit);
		}
	}

	@Override
	public synchronized void onRequestResult(int taskId, String token, int state, NetworkTask task) {
		// A failed request or one not tied to a unit changes nothing; its records stay for the
		// next send.
		if (state != 0 || !(task.attach instanceof PushPkgUnit))
			return;
		PushPkgUnit unit = (PushPkgUnit) task.attach;
		// Task 5 is the count id request; its answer body is the gid.
		if (taskId == 5) {
			// A blank or non-positive answer leaves the old gid in place.
			String gid = task.getWebContent() == null ? "" : task.getWebContent().trim();
			if (parseGid(gid) > 0)
				unit.setGid(gid);
		} else if (taskId == 6) {
			// the sent records are the oldest ones; later ones stay for the next send
			try {
				// Drops as many records from the front as were sent, e.g. 3 sent of 5 saved leaves
				// the last 2; if more were sent than remain, nothing is left.
				int sent = new JSONArray(task.getParam("jsonStr")).length();
				JSONArray records = readRecords(unit);
				JSONArray rest = new JSONArray();
				for (int i = sent; i < records.length(); i++)
					rest.put(records.get(i));
				unit.prefs.putString(KEY_RECORDS, rest.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** Stops the statistics: pending requests are cancelled. */
	public synchronized void exit() {
		if (netRequest != null) {
			// The listener is removed before release, so no late result reaches this instance.
			netRequest.removeProgressListener(this);
			netRequest.release();
			netRequest = null;
		}
		unitManager = null;
		// With instance cleared, the next getInstance builds a new one with new arguments.
		instance = null;
	}
}
