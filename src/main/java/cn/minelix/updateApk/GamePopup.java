package cn.minelix.updateApk;

import android.content.Context;
import android.content.SharedPreferences;

import cn.minelix.updateApk.utils.SDKUpdateRunner;

/**
 * Starts the update of the app itself; the runner keeps its download state in these preferences.
 */
public class GamePopup {

	public Context context;
	public SharedPreferences preferences;

	public GamePopup(Context context) {
		this.context = context;
		this.preferences = context.getSharedPreferences("updateApk", Context.MODE_PRIVATE);
	}

	public void update(int newVersion, String updateUrl) {
		new SDKUpdateRunner(this, newVersion, updateUrl).execute(new Void[0]);
	}
}
