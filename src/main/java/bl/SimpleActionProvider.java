/*
 * Action provider bound to one object name, passing each lookup to BL.getAction with that name.
 */
package bl;

import javax.swing.Action;

public class SimpleActionProvider implements ActionProvider {
    private String object;
    public SimpleActionProvider(String object) {
        this.object = object;
    }

    public Action getAction(String actionId, Object id) {
        return BL.getAction(actionId, object, id);
    }
}
