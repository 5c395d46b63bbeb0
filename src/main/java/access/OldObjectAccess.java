/*
 * Holds one object's role rules for add, view, edit and remove, plus per-field and per-action
 * rules, and answers each check for a single role. Each check looks at the deny list first, where
 * an empty list refuses every role, then at the allow list, where null refuses and empty admits
 * every role. View falls back to edit, and edit is granted when the object, any field or any
 * subobject allows it, the last through OldAccessManager. Actions are looked up by name in an
 * optional map; a missing map or entry refuses.
 */
package access;

import com.google.common.collect.Maps;

import common.db.schema.DataSchema;
import common.db.schema.ObjectSchema;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Права доступа к объекту, его полям и действиям.
 */
public class OldObjectAccess extends EntityAccess {

	/**
	 * Keyed by field name; a field without an entry is treated by OldAccessManager as visible and
	 * editable by object rules.
	 */
	protected Map<String, OldFieldAccess> fields = Maps.newHashMap();

	/**
	 * null, если действия не заданы
	 */
	protected Map<String, OldActionAccess> actions;

	public OldObjectAccess(String name) {
		super(name);
	}

	public OldFieldAccess getField(String name) {
		return fields.get(name);
	}

	public OldActionAccess getAction(String name) {
		if (actions == null) {
			return null;
		} else {
			return actions.get(name);
		}
	}

	@Override
	protected boolean canAdd(String role) {
		if (denyAdd == null) {
			return checkAllowAdd(role);
		} else if (denyAdd.isEmpty() || denyAdd.contains(role)) {
			return false;
		} else {
			return checkAllowAdd(role);
		}
	}

	private boolean checkAllowAdd(String role) {
		if (allowAdd == null) {
			return false;
		} else if (allowAdd.isEmpty() || allowAdd.contains(role)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected boolean canView(String role) {

		if (denyView == null) {
			return checkAllowView(role);
		} else if (denyView.isEmpty() || denyView.contains(role)) {
			return false;
		} else {
			return checkAllowView(role);
		}
	}

	private boolean checkAllowView(String role) {
		// A role that may edit, directly or through a field or subobject, may view.
		if (allowView == null) {
			return checkAllowEdit(role);
		} else if (allowView.isEmpty() || allowView.contains(role)) {
			return true;
		} else {
			return checkAllowEdit(role);
		}
	}

	@Override
	protected boolean canEdit(String role) {
		if (denyEdit != null && (denyEdit.isEmpty() || denyEdit.contains(role))) {
			return false;
		}
		return checkAllowEdit(role);
	}

	private boolean checkAllowEdit(String role) {
		if (checkDirectAllowEdit(role)) {
			return true;
		}
		return checkAllowEditSomeFieldsOrSubtables(role);
	}

	public boolean checkDirectAllowAdd(String role) {
		return allowAdd != null
				&& (allowAdd.isEmpty() || allowAdd.contains(role));
	}

	boolean checkDirectAllowEdit(String role) {
		return allowEdit != null
				&& (allowEdit.isEmpty() || allowEdit.contains(role));
	}

	/**
	 * Проверка на изменение разрешена по полям и подтаблицам.
	 */
	private boolean checkAllowEditSomeFieldsOrSubtables(String role) {
		boolean ok = false;
		// Stops at the first field whose own edit list admits the role; fields with no edit list
		// do not count.
		for (Iterator<String> iterator = fields.keySet().iterator(); iterator
				.hasNext() && !ok;) {
			String field = iterator.next();
			ok = fields.get(field).checkDirectAllowEdit(role);
		}

		if (!ok) {
			// An object unknown to DataSchema has no subobjects to check.
			ObjectSchema ds = DataSchema.get(getName());
			if (ds == null) {
				return ok;
			}
			for (ObjectSchema sub : ds.getSubObjects()) {
				// The subobject is checked through the manager with the current user's roles
				// rather than the given role, and a subobject without an access entry counts as
				// editable.
				ok = OldAccessManager.self().canEdit(sub);
				if (ok)
					break;
			}
		}

		return ok;
	}

	@Override
	protected boolean canRemove(String role) {
		if (denyRemove == null) {
			return checkAllowRemove(role);
		} else if (denyRemove.isEmpty() || denyRemove.contains(role)) {
			return false;
		} else {
			return checkAllowRemove(role);
		}
	}

	// ------------------------------------------------------ Exec action
	protected boolean canExecAction(String name, String role) {
		if (actions == null) {
			return false;
		}
		OldActionAccess action = actions.get(name);
		return action != null ? action.canExecAction(role) : false;
	}

	public boolean canExecAction(String name, Collection<String> roles) {

		// A null name, no actions, an empty role list or an unknown action all refuse.
		if (name != null && actions != null && !roles.isEmpty()
				&& actions.containsKey(name)) {
			return actions.get(name).canExecAction(roles);
		}

		return false;
	}

	protected boolean canExecSomeAction(String role) {
		if (actions == null) {
			return false;
		}
		for (String name : actions.keySet()) {
			OldActionAccess action = actions.get(name);
            if(action != null && action.canExecAction(role))
                return true;
		}

		return false;
	}

	private boolean checkAllowRemove(String role) {
		if (allowRemove == null) {
			return false;
		} else if (allowRemove.isEmpty() || allowRemove.contains(role)) {
			return true;
		} else {
			return false;
		}
	}

	public boolean notDefinedAction(String name) {
		// True both when no actions are declared and when this name is missing.
		return actions == null || !actions.containsKey(name);
	}

}
