/*
 * Decides view and edit rights of one field per role from the inherited role lists, where null
 * means unset, an empty list covers every role and otherwise only listed roles match. Deny lists
 * are checked before allow lists, and unset edit rights fall back to the owning object's, which
 * setObjectAccess must supply first.
 */
package access;

public class OldFieldAccess extends EntityAccess {
	private OldObjectAccess objectAccess;

	public OldFieldAccess(String name) {
		super(name);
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
		if (allowView == null) {
			return true;// проверка доступа разрешена, других ограничений
		} else if ((allowEdit != null && allowEdit.isEmpty())
				|| (allowEdit != null && allowEdit.contains(role))) {
			// A role allowed to edit may also view, even when absent from the view list.
			return true;
		} else {
			return allowView.isEmpty() || allowView.contains(role);
		}
	}

	// При запрете изменения поле можно менять только при разрешённом
	// добавлении, если checkAllowAddDocs
	protected boolean canEdit(String role, boolean checkAllowAddDocs) {
		if (denyEdit != null
				&& ((denyEdit.isEmpty() && (allowEdit == null || !allowEdit
						.contains(role))) || (denyEdit.contains(role)))) {
			// Only a role named in the add list passes here; an empty add list does not count.
			if (checkAllowAddDocs && allowAdd != null
					&& allowAdd.contains(role)) {
				return true;
			}
			return false;
		}

		return checkAllowEdit(role);
	}

	private boolean checkAllowEdit(String role) {
		if (allowEdit == null) {
			return objectAccess.checkDirectAllowEdit(role);
		} else {
			return allowEdit.isEmpty() || allowEdit.contains(role);
		}
	}

	boolean checkDirectAllowEdit(String role) {
		return allowEdit != null
				&& (allowEdit.isEmpty() || allowEdit.contains(role));
	}

	public void setObjectAccess(OldObjectAccess objectAccess) {
		this.objectAccess = objectAccess;
	}
}
