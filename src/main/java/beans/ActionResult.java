/*
 * Pairs an action with the untyped object it produced, so both can be handed to result listeners
 * as one read-only value.
 */
package beans;

import bl.Action;

/** Action and result. */
public class ActionResult {
    private Action action;
    private Object result;

    public ActionResult(Action action, Object result) {
        this.action = action;
        this.result = result;
    }

    public Action getAction() {
        return action;
    }

    public Object getResult() {
        return result;
    }
}
