/*
 * Stores the roles allowed to run one action; a role list passes when it shares at least one role
 * with them, so an empty list never passes.
 */
package access;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class OldActionAccess extends EntityAccess {

	protected List<String> allowedRoles = new ArrayList<String>();

	public OldActionAccess(String name) {
		super(name);
	}

	protected boolean canExecAction(String role) {
		return allowedRoles.contains(role);
	}

	public boolean canExecAction(Collection<String> roles) {
		return !Collections.disjoint(allowedRoles, roles);
	}
}
