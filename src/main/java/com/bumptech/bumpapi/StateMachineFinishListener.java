/*
 * Callback receiving the reason the bump state machine finished with.
 */
package com.bumptech.bumpapi;

/**
 * Told once the state machine ends the bump process, with the reason it ended.
 */
interface StateMachineFinishListener {

	public void stateMachineFinished(BumpConnectFailedReason status);
}
