package com.bumptech.bumpapi;

/**
 * The ConnectingState waits for the server to report whether a Bump was matched;
 * on a match it moves to the ConfirmState, otherwise back to the IdleState
 */
class ConnectingState extends State implements BumpDataManagerListener {
	
	public ConnectingState(StateMachine m) {
		super(m);
		// Registered once per instance here, not on each activate, so repeated activations add no
		// duplicates.
		dataManager.addRecListeners("bumpmatched", this);
	}
	
	@Override
	public void activate() {
		super.activate();
		
		ui.setStatusConnecting();
	}
	
	public boolean recordUpdated(String rec) {
		if(!active)
			return false;		
		
		if(dataManager.getRecInt("bumpmatched") == 1) {
			machine.setState(StateMachine.StateIndex.CONFIRM_STATE);
			return true;
		}
		
		// 0 and 1000 both end the attempt without a match.
		if(dataManager.getRecInt("bumpmatched") == 0 ||
				dataManager.getRecInt("bumpmatched") == 1000) {
			// With no message yet, the return to idle waits for the first againmessage update,
			// whatever its value.
			if(dataManager.getRecString("againmessage").length() == 0) {
				// wait for the message before returning to idle
				BumpDataManagerListener messagelistener = new BumpDataManagerListener() {
					public synchronized boolean recordUpdated(String record) {
						// The listener removes itself before switching state, so it fires at most
						// once.
						dataManager.removeRecListener("againmessage", this);
						machine.setState(StateMachine.StateIndex.IDLE_STATE);
						return true;
					}
				};
				dataManager.addRecListeners("againmessage", messagelistener);
			} else {
				machine.setState(StateMachine.StateIndex.IDLE_STATE);
			}
			
			return true;
		}
		
		return false;
	}
}
