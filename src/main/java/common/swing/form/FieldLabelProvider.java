/*
 * Maps a field's metadata to the text shown as its label.
 */
package common.swing.form;

import common.base.model.FieldMeta;

public interface FieldLabelProvider {
	public String getFieldLabel(FieldMeta meta);
}
