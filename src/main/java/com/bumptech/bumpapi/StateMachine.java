/*
 * Holds one instance of each state in an array indexed by StateIndex ordinal, and switches between
 * them by deactivating the old state before activating the new one. The machine starts in warming.
 * A network-loss report always returns it to warming, regained availability moves warming to idle,
 * and a bump while idle moves to connecting.
 */
package com.bumptech.bumpapi;

/**
 * This class has a few jobs:
 *
 * - Cares about the states that the BUMP system can be in
 * - Manages state change and state logic
 * - Routes events to the current state
 *
 */
/*package*/ class StateMachine implements BumpAcceloListener,
        InternetCommsListener {

    public enum StateIndex {
        WARMING_STATE, IDLE_STATE, CONNECTING_STATE, CONFIRM_STATE, WAITING_STATE, MAILBOX_STATE
    }

    private State[] states;
    private StateIndex current;

    private BumpUIListener ui;

    private StateMachineFinishListener finishListener;

    public StateMachine(BumpUIListener UIListener) {
        ui = UIListener;
        // Six slots, one per enum value. Each state's constructor reads getUIListener, so ui must
        // be assigned before the states are built.
        states = new State[6];
        states[StateIndex.WARMING_STATE.ordinal()] = new WarmingState(this);
        states[StateIndex.IDLE_STATE.ordinal()] = new IdleState(this);
        states[StateIndex.CONNECTING_STATE.ordinal()] = new ConnectingState(
                this);
        states[StateIndex.CONFIRM_STATE.ordinal()] = new ConfirmState(this);
        states[StateIndex.WAITING_STATE.ordinal()] = new WaitingState(this);
        states[StateIndex.MAILBOX_STATE.ordinal()] = new MailboxState(this);
        setState(StateIndex.WARMING_STATE);
    }

    public void setFinishListener(StateMachineFinishListener listener) {
        finishListener = listener;
    }

    public BumpUIListener getUIListener() {
        return ui;
    }

    /**
     * current is null only on the first call. It is updated before activate runs, so a state whose
     * activate calls setState again (as WaitingState can) is correctly deactivated by the nested
     * call.
     */
    public void setState(StateIndex state) {
        if (current != null) {
            states[current.ordinal()].deactivate();
        }

        current = state;

        states[current.ordinal()].activate();
    }

    public StateIndex getState() {
        return current;
    }

    public void finish(BumpConnectFailedReason status) {
        if (finishListener != null) {
            finishListener.stateMachineFinished(status);
        }
    }

    // BumpAcceloListener call backs

    public void acceloServiceBumpOccurred() {
        // Bumps in any state other than idle are ignored.
        if (current == StateIndex.IDLE_STATE) {
            setState(StateIndex.CONNECTING_STATE);
        }
    }

    // InternetCommsListener call backs
    @Override
    public void internetCommsNetworkAvailabilityChange(boolean available) {
        // Loss of network applies from every state, but regained availability only matters while
        // warming.
        if (!available) {
            setState(StateMachine.StateIndex.WARMING_STATE);
        } else if (current == StateMachine.StateIndex.WARMING_STATE) {
            setState(StateMachine.StateIndex.IDLE_STATE);
        }
    }
}
