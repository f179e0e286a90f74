/*
 * Waits on the "otheruserconfirms" record: a value of 1 moves to the mailbox state, while 0 shows
 * the other user's cancellation and returns to idle. Any other value keeps waiting.
 */
package com.bumptech.bumpapi;

/**
 * WaitingState class
 * waits for the other user to confirm or cancel the connection
 */
/*package*/ class WaitingState extends State implements BumpDataManagerListener {

	

	public WaitingState(StateMachine stateMachine) {
        super(stateMachine);
	}

	/** called by the app when this state gets activated **/
	public void activate()
	{
        super.activate();
		ui.setStatusWaiting(dataManager.getRecString("othername"));

		// The record is checked once on activation, and the listener is registered only if no
		// decision is present yet.
		if (!recordUpdated("otheruserconfirms")) { // skip registration if record updates occur immediately
			//register to be notified when the records change
			dataManager.addRecListeners("otheruserconfirms", this);

		}
	}


	@Override
	public boolean recordUpdated(String recname)
	{

        // Notifications that arrive while another state is current are ignored, so a stale record
        // change cannot switch states.
        if(!active) return false;   // If this state isn't active, don't do anything!

		if (dataManager.getRecInt("otheruserconfirms") == 1) {
		    machine.setState(StateMachine.StateIndex.MAILBOX_STATE);
            return true;
		}

		if (dataManager.getRecInt("otheruserconfirms")== 0)
		{ // the other user declined
		    ui.showOtherUserCanceled(dataManager.getRecString("othername"));
		    machine.setState(StateMachine.StateIndex.IDLE_STATE);
			//user cancelled while we were waiting
			return true;
		}
		return false;
	}

}
