package com.bumptech.bumpapi;

/**
 * The ConfirmState occurs when a Bump occurs between two or more users.
 * The UI then prompts for confirmation from the users.
 */
class ConfirmState extends State implements BumpDataManagerListener {

	public ConfirmState(StateMachine m) {
		super(m);
	}
	
	@Override
	public void activate() {
		super.activate();
		
		dataManager.addRecListeners("otheruserconfirms", this);
		// If othername is already known, the confirm prompt shows at once and no listener is
		// needed. Otherwise the prompt waits for the record to be set. recordUpdated returns false
		// unless active.
		if(!this.recordUpdated("othername")) {
			dataManager.addRecListeners("othername", this);
		}
	}
	
	public boolean recordUpdated(String rec) {
		if(!active)
			return false;
		
		//When the othername is set, the confirm state is where the confirmation
		//of the Bump is entered 
		if(rec.equals("othername")) {
			String otherName = this.dataManager.getRecString("othername");
			// An empty name means the match is not ready, so the caller keeps listening.
			if(otherName.equals(""))
				return false;
			
			ui.setStatusConfirm(otherName);
			return true;
		}
		
		//If the other user cancels his confirmation, jump back to the IdleState
		if(rec.equals("otheruserconfirms")) {
			// Only 0 counts as a cancel. -1 (unanswered) and other values leave the state
			// unchanged.
			if(this.dataManager.getRecInt("otheruserconfirms") == 0) {
				ui.showOtherUserCanceled(dataManager.getRecString("othername"));
				machine.setState(StateMachine.StateIndex.IDLE_STATE);
				return true;
			}
		}
		
		return false;
	}
}
