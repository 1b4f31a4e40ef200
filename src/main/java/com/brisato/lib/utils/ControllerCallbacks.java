package com.brisato.lib.utils;

/**
 * Callbacks the push service client hands on from the controller service.
 */
public interface ControllerCallbacks {
	/** Told when the service has loaded the controller key map. */
	interface ControllerInfoListener {
		/**
		 * Carries no data; it only marks that the key map is ready.
		 */
		void onKeyMapLoaded();
	}
}
