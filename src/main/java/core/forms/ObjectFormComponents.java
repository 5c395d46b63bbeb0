/*
 * Lazily creates and caches one Swing input component per field, choosing the kind from the
 * field's type. Implementors supply the cache map and a dictionary lookup for titles. The typed
 * getters look the field up through getOrCreateFieldComponent, which stores the first component
 * made for a field and returns that same one later. getEditableCombobox uses the same map but
 * always makes an editable combobox.
 */
package core.forms;

import common.base.model.FieldMeta;
import common.base.util.Locales;
import common.swing.component.MyCheckbox;
import common.swing.component.MyTextArea;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.combobox.MyEditableCombobox;
import common.swing.component.combobox.ObjCombobox;
import common.swing.component.field.MyTextField;
import beans.field.DateField;

import java.util.Map;

import javax.swing.JComponent;

public interface ObjectFormComponents {
	/**
	 * Serves as the cache, so the map must persist across calls for getters to return the same
	 * component twice.
	 */
	Map<FieldMeta, JComponent> fieldComponents();

	String dictValue(String name);

	/**
	 * The getters only cast, so asking for a kind that differs from what the field's type produces
	 * throws ClassCastException.
	 */
	default MyTextField getTextField(FieldMeta f) {
		return (MyTextField) getOrCreateFieldComponent(f);
	}

	default MyTextArea getTextArea(FieldMeta f) {
		return (MyTextArea) getOrCreateFieldComponent(f);
	}

	default MyCheckbox getCheckbox(FieldMeta f) {
		return (MyCheckbox) getOrCreateFieldComponent(f);
	}

	default ObjCombobox getCombobox(FieldMeta f) {
		return (ObjCombobox) getOrCreateFieldComponent(f);
	}

	default DateField getDateField(FieldMeta f) {
		return (DateField) getOrCreateFieldComponent(f);
	}

	default MyEditableCombobox getEditableCombobox(FieldMeta f) {
		// Skips the type switch, so this is the only way to get an editable combobox; the
		// component is cached for the field.
		return (MyEditableCombobox) fieldComponents().computeIfAbsent(f, hf -> createEditableCombobox());
	}

	default JComponent getOrCreateFieldComponent(FieldMeta f) {
		// When creation returns null, as it does for unsupported types, computeIfAbsent records
		// nothing and returns null.
		return fieldComponents().computeIfAbsent(f, this::createFieldComponent);
	}

	default JComponent createFieldComponent(FieldMeta f) {
		switch (f.type()) {
			case Boolean:
				return createCheckbox(f);
			case Date:
				return createDateField();
			case Ref:
				return createCombobox(f);
			case String:
				return createTextField(f);
			case Text:
				return createTextArea(f);
		}
		// Int, Long, Money and other types get no component here.
		return null;
	}

	default MyTextField createTextField(FieldMeta f) {
		MyTextField tf = MyTextField.create();
		tf.maxLength(f.size());
		tf.setMyLocale(f.en() ? Locales.EN : Locales.national);
		return tf;
	}

	default MyTextArea createTextArea(FieldMeta f) {
		MyTextArea tf = MyTextArea.create(3);
		tf.maxLength(f.size());
		tf.setMyLocale(f.en() ? Locales.EN : Locales.national);
		return tf;
	}

	default MyCheckbox createCheckbox(FieldMeta f) {
		return MyCheckbox.create(dictValue(f.title()));
	}

	/**
	 * Simple referenced objects get a plain combobox and others get an ObjCombobox, both set to
	 * the English or national locale according to the field.
	 */
	default <C extends MyCombobox> C createCombobox(FieldMeta f) {
		if (f.refObject().isSimple()) {
			MyCombobox cb = MyCombobox.create();
			cb.setMyLocale(f.en() ? Locales.EN : Locales.national);
			return (C) cb;
		} else {
			ObjCombobox cb = new ObjCombobox();
			cb.setMyLocale(f.en() ? Locales.EN : Locales.national);
			return (C) cb;
		}
	}

	default MyEditableCombobox createEditableCombobox() {
		MyEditableCombobox tf = MyEditableCombobox.create();
		return tf;
	}

	default DateField createDateField() {
		return DateField.create();
	}
}
