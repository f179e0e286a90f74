/*
 * On activation, shows the mailbox status with the other user's name. It then finishes the machine
 * with FAIL_NONE once othermodemeta is non-empty: at once if it already is, otherwise on a later
 * record update. While the state is inactive, updates are ignored and return false.
 */
package com.bumptech.bumpapi;

/**
 * MailboxState class
 * both users confirmed; ends the bump once the server has sent the mailbox for the connection
 */
/*package*/ class MailboxState extends State implements BumpDataManagerListener {

	public MailboxState(StateMachine stateMachine) {
		super(stateMachine);
	}

	public void activate()
	{
		super.activate();
		ui.setStatusMailbox(dataManager.getRecString("othername"));

		if (!recordUpdated("othermodemeta")) {
			dataManager.addRecListeners("othermodemeta", this);
		}
	}

	public boolean recordUpdated(String recname)
	{
		if (!active) return false;

		String meta = dataManager.getRecString("othermodemeta");
		if (meta == null || meta.length() == 0) return false;

		machine.finish(BumpConnectFailedReason.FAIL_NONE);
		return true;
	}
}
