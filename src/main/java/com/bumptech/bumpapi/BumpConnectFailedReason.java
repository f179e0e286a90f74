/*
 * Reasons the bump popup can end with, FAIL_NONE meaning success.
 */
package com.bumptech.bumpapi;

/**
 * Why the bump popup ended; returned to the caller as EXTRA_REASON. FAIL_NONE means a connection
 * was made.
 */
public enum BumpConnectFailedReason
{
	FAIL_NONE,
	FAIL_USER_CANCELED,
	FAIL_NETWORK_UNAVAILABLE,
	FAIL_INVALID_AUTHORIZATION
}
