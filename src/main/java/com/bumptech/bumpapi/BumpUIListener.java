package com.bumptech.bumpapi;

/**
 * Screen hooks the states call. showToast has an overload that formats a string resource with one
 * argument.
 */
interface BumpUIListener {

	public void setStatusWarming();
	public void setStatusIdle();
	public void setStatusConnecting();
	public void setStatusConfirm(String username);
	public void setStatusWaiting(String username);
	public void setStatusMailbox(String username);
	
	public void showToast(String message);
	public void showToast(int formatId, String argument);
	
	public void showOtherUserCanceled(String username);

}
