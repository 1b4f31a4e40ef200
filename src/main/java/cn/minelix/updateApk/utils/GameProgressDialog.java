package cn.minelix.updateApk.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A horizontal progress dialog with an optional title.
 */
public class GameProgressDialog extends ProgressDialog {

	public GameProgressDialog(Context context, String title) {
		super(context);
		setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		if (title != null) {
			setTitle(title);
		}
	}
}
