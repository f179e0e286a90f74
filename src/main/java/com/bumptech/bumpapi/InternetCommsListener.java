/*
 * Callback reporting whether the server is currently reachable.
 */
package com.bumptech.bumpapi;

/**
 * Told by InternetComms when the server becomes reachable or is lost.
 */
interface InternetCommsListener {

	public void internetCommsNetworkAvailabilityChange(boolean available);
}
