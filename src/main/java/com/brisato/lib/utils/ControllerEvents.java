package com.brisato.lib.utils;

/**
 * The controller callbacks under the names the push service API gives them.
 */
public interface ControllerEvents {
	/**
	 * Adds no method; setControllerInfoListener takes only this subtype, not the
	 * ControllerCallbacks one.
	 */
	interface ControllerInfoListener extends ControllerCallbacks.ControllerInfoListener {
	}
}
