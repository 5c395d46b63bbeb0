/*
 * Supplies setup hooks for text fields and comboboxes, a hint text for each field, and a nested
 * set of hooks for a group's inner meta.
 */
package common.swing.form;

import common.base.model.FieldMeta;
import common.base.model.InnerMeta;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.field.MyTextField;

public interface FieldComponentInitializers <F extends FieldMeta, I extends InnerMeta> {
	void initTextField(F fieldMeta, MyTextField field);
	void initCombobox(F fieldMeta, MyCombobox combobox);
	String getHint(F fieldMeta);

	<GF extends FieldMeta, GI extends InnerMeta>
	FieldComponentInitializers<GF, GI> groupInitializers(I innerMeta);

	/**
	 * A no-op implementation: nothing is configured, every hint is the empty string, and groups
	 * get another no-op set, so nested groups stay no-op at any depth.
	 */
	public static <F extends FieldMeta, I extends InnerMeta> FieldComponentInitializers<F, I> emptyInits() {
		return new FieldComponentInitializers<F, I>() {
			@Override
			public void initTextField(F fieldMeta, MyTextField field) {
				// NOP
			}
			@Override
			public void initCombobox(F fieldMeta, MyCombobox combobox) {
				// NOP
			}
			@Override
			public String getHint(F fieldMeta) {
				return "";
			}
			@Override
			public <GF extends FieldMeta, GI extends InnerMeta>
			FieldComponentInitializers<GF, GI> groupInitializers(I innerMeta) {
				return FieldComponentInitializers.emptyInits();
			}
		};
	}
}
