/*
 * Four reasons a BumpConnection can end.
 */
package com.bumptech.bumpapi;

/**
 * Why a BumpConnection ended; passed to BumpAPIListener.bumpDisconnect.
 */
public enum BumpDisconnectReason
{
	END_USER_QUIT,
	END_OTHER_USER_QUIT,
	END_OTHER_USER_LOST,
	END_LOST_NET
}
