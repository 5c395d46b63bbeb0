/*
 * Holds an entity name and per-operation allow and deny role-name sets, filled in by
 * ObjectAccessCreator, which leaves a set null until some allow or deny mentions its operation.
 * The can methods here return false for any role.
 */
package access;

import java.util.Set;

public class EntityAccess {

    protected String name;

    protected Set<String> allowAdd;
    protected Set<String> allowView;
    protected Set<String> allowEdit;
    protected Set<String> allowRemove;

    protected Set<String> denyAdd;
    protected Set<String> denyView;
    protected Set<String> denyEdit;
    protected Set<String> denyRemove;

    public EntityAccess(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    protected boolean canAdd(String role) {
        return false;
    }

    protected boolean canView(String role) {
        return false;
    }

    protected boolean canEdit(String role) {
        return false;
    }

    protected boolean canRemove(String role) {
        return false;
    }
}
