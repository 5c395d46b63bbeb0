/*
 * Two form modes, with helpers to flip between them and test which.
 */
package common.swing.form;

public enum FormMode {
	View, Edit;

	public FormMode toggle() {
		return this == View ? Edit : View;
	}

	public boolean isEdit() {
		return this == Edit;
	}

	public boolean isView() {
		return this == View;
	}
}
