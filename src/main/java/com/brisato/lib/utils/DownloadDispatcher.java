package com.brisato.lib.utils;

/**
 * The push download starter as the controller service names it.
 */
public interface DownloadDispatcher extends PushEventListener {
}
