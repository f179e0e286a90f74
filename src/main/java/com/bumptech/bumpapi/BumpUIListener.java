package com.bumptech.bumpapi;

/**
 * Screen hooks the states call. showToast has an overload that takes a display duration.
 */
interface BumpUIListener {

	public void setStatusWarming();
	public void setStatusIdle();
	public void setStatusConnecting();
	public void setStatusConfirm(String username);
	public void setStatusWaiting(String username);
	public void setStatusMailbox(String mailbox);
	
	public void showToast(String message);
	public void showToast(int duration, String message);
	
	public void showOtherUserCanceled(String username);

}
