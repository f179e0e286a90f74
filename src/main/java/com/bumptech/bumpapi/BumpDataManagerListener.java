/*
 * Callback for a changed data record; the return value reports whether it was handled.
 */
package com.bumptech.bumpapi;

/**
 * Told when the BumpDataRecord it was registered for changes. Returns whether it handled the
 * change.
 */
interface BumpDataManagerListener {

	public boolean recordUpdated(String recname);
}
