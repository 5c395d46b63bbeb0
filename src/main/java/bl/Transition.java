/*
 * Holds, in final fields, an action name together with the initial and final states it connects.
 */
package bl;

import common.base.HasId;

public class Transition {
    public final String action;
    public final HasId initialState;
    public final HasId finalState;

    public Transition(String action, HasId initialState, HasId finalState) {
        this.action = action;
        this.initialState = initialState;
        this.finalState = finalState;
    }
}
