/*
 * On activation, resets the previous attempt's records before showing the idle status: the other
 * user's name and mode metadata become empty, and their confirmation becomes -1.
 */
package com.bumptech.bumpapi;

/**
 * IdleState class
 * waits for the user to bump, with the last attempt's records cleared
 */
/*package*/ class IdleState extends State {

	public IdleState(StateMachine stateMachine) {
		super(stateMachine);
	}

	public void activate()
	{
		super.activate();
		dataManager.setRecString("othername", "");
		dataManager.setRecInt("otheruserconfirms", -1);
		dataManager.setRecString("othermodemeta", "");
		ui.setStatusIdle();
	}
}
