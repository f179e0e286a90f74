/*
 * On activation, shows the warming-up status and does nothing else.
 */
package com.bumptech.bumpapi;

/**
 * WarmingState class
 * waits for the network to become available
 */
/*package*/ class WarmingState extends State {

	public WarmingState(StateMachine stateMachine) {
		super(stateMachine);
	}

	public void activate()
	{
		super.activate();
		ui.setStatusWarming();
	}
}
