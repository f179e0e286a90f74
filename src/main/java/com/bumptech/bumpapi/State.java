/*
 * Base for the machine's states: it captures the data manager, the UI listener and the owning
 * machine, and keeps an active flag that StateMachine.setState toggles.
 */
package com.bumptech.bumpapi;

/*package*/ class State {

    protected BumpDataManager dataManager;

    protected BumpUIListener ui;

    protected StateMachine machine;

    boolean active;

    public State(StateMachine stateMachine) {
        dataManager = BumpDataManager.getInstance();
        ui = stateMachine.getUIListener();
        machine = stateMachine;
        active = false;
    }

    public void activate() {
        active = true;
    }

    public void deactivate() {
        active = false;
    }
}
