/*
 * Callback interface for a detected bump, real or fake.
 */
package com.bumptech.bumpapi;

/**
 * Told by AndroidAcceloService when a bump (real or fake) has been detected.
 */
interface BumpAcceloListener {

	public void acceloServiceBumpOccurred();
}
