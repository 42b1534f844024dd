/*
 * Applies queued state changes in order: runTransitions keeps exiting the current state and
 * entering nextState until nothing is queued, so an enterState that sets nextState chains another
 * change within the same call.
 */
package unnamed;

public abstract class StateMachine {
    /**
     * -1 means no state, so the first transition calls exitState(-1).
     */
    public int currentState = -1;
    public int nextState = -1;
    protected GameEngine engine;
    public Animation scene;
    public SceneRenderer view;

    protected final void runTransitions() {
        while (this.nextState != -1) {
            new StringBuffer().append(this.getClass().getName()).append(".updateState").toString();
            this.exitState(this.currentState);
            this.currentState = this.nextState;
            this.nextState = -1;
            this.enterState(this.currentState);
        }

    }

    protected abstract void exitState(int state);

    protected abstract void enterState(int state);
}
