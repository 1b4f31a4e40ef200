package com.brisato.lib.utils;

import android.os.Bundle;

/**
 * A push download as the push service reports it to the app.
 */
public class DownloadResult extends DownloadFileTask {
	/**
	 * Built by DownloadProcessListener from the bundle of a task of another type.
	 */
	public DownloadResult(Bundle args) {
		super(args);
	}
}
