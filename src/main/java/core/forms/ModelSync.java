/*
 * Copies an entity's field values into Swing form components and reads them back into a new
 * entity, driven by the entity's metadata. putData walks the top-level fields and each inner
 * object's fields, and writes each value only where the connector has a component for it. getData
 * starts from the meta's builder, adds id and guid, then takes each field from an explicit
 * connector value, otherwise from its component, otherwise, for top-level fields only, from the
 * originally loaded value. Each value is checked against the Java type that its field type
 * requires, and a mismatch throws IllegalArgumentException naming the field.
 */
package core.forms;

import beans.field.CurrencyField;

import common.base.Money;
import common.base.model.Entity;
import common.base.model.FieldMeta;
import common.base.model.InnerMeta;
import common.base.model.Obj;
import common.base.model.ObjectBuilder;
import common.base.model.ObjectMeta;
import common.base.util.Match;
import common.date.OptDate;
import common.date.OptDateTime;
import common.swing.component.MyCheckbox;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.combobox.MyEditableCombobox;
import beans.field.DateField;

import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

public class ModelSync<T extends Entity<M, F, I, ?>, M extends ObjectMeta<T>, F extends FieldMeta, I extends InnerMeta> {
	private final M meta;
	private final CompConnector<I> dataProvider;
	private final IdProvider idProvider;
	/**
	 * Last-resort source in getData for top-level fields that have neither an explicit value nor a
	 * component, so such fields keep the value they were loaded with.
	 */
	private final ValueProvider loadedValueProvider;

	public ModelSync(M meta, CompConnector<I> dataProvider, IdProvider idProvider, ValueProvider loadedValueProvider) {
		this.meta = meta;
		this.dataProvider = dataProvider;
		this.idProvider = idProvider;
		this.loadedValueProvider = loadedValueProvider;
	}

	/**
	 * Fields without a component are skipped and keep whatever the form already shows; each inner
	 * object's fields go through that inner's own connector.
	 */
	public void putData(T record) {
		for (FieldMeta fieldMeta : meta.fields()) {
			dataProvider.comp(fieldMeta).ifPresent(comp -> {
				putValue(record.getValue((F) fieldMeta), comp, fieldMeta);
			});
		}
		for (InnerMeta innerMeta : meta.inners()) {
			CompConnector<?> innerCompProvider = dataProvider.innerConnectors((I) innerMeta);
			for (FieldMeta f : innerMeta.meta().fields()) {
				innerCompProvider.comp(f).ifPresent(comp -> {
					putValue(record.getInner((I) innerMeta).getValue(f), comp, f);
				});
			}
		}
	}

	/**
	 * The first matching instanceof branch wins, so the order matters when a component fits more
	 * than one type. Date, money and text components require the value's exact Java type, while an
	 * unhandled component type throws IllegalStateException.
	 */
	protected void putValue(Object val, JComponent comp, FieldMeta f) {
		if (comp instanceof DateField) {
			DateField dateField = (DateField) comp;
			OptDate value = checkDateValue(val, f);
			dateField.setOptDate(value);
		} else if (comp instanceof CurrencyField) {
			CurrencyField currencyField = (CurrencyField) comp;
			Money value = checkMoneyValue(val, f);
			currencyField.setValue(value);
		} else if (comp instanceof JTextComponent) {
			JTextComponent textField = (JTextComponent) comp;
			String value = checkStrValue(val, f);
			textField.setText(value);
		} else if (comp instanceof MyEditableCombobox) {
			MyEditableCombobox textField = (MyEditableCombobox) comp;
			String value = checkStrValue(val, f);
			textField.setText(value);
		} else if (comp instanceof MyCombobox) {
			MyCombobox combobox = (MyCombobox) comp;
			combobox.setSelected(val);
		} else if (comp instanceof MyCheckbox) {
			MyCheckbox checkbox = (MyCheckbox) comp;
			// Any non-Boolean value, including null, leaves the checkbox cleared.
			checkbox.setSelected(val instanceof Boolean ? (boolean) val : false);
		} else {
			throw new IllegalStateException("Not implemented putValue() for component " + comp);
		}
	}

	/**
	 * Each check method returns the value unchanged only when it has the exact boxed type, so a
	 * null always fails and is reported as "null".
	 */
	private String checkStrValue(Object val, FieldMeta f) {
		if (val instanceof String) {
			return (String) val;
		} else {
			throw fieldValueError(val, f);
		}
	}

	private Money checkMoneyValue(Object val, FieldMeta f) {
		if (val instanceof Money) {
			return (Money) val;
		} else {
			throw fieldValueError(val, f);
		}
	}

	private OptDate checkDateValue(Object val, FieldMeta f) {
		if (val instanceof OptDate) {
			return (OptDate) val;
		} else {
			throw fieldValueError(val, f);
		}
	}

	private int checkIntValue(Object val, FieldMeta f) {
		if (val instanceof Integer) {
			return (int) val;
		} else {
			throw fieldValueError(val, f);
		}
	}

	private long checkLongValue(Object val, FieldMeta f) {
		if (val instanceof Long) {
			return (long) val;
		} else {
			throw fieldValueError(val, f);
		}
	}

	/**
	 * Accepts either an Optional holding an Obj or a bare Obj, and wraps the latter so the result
	 * is always an Optional. An empty Optional passes as empty, while an Optional holding a
	 * non-Obj falls through to the error.
	 */
	private Optional<? extends Obj> checkRefValue(Object val, FieldMeta f) {
		if (val instanceof Optional) {
			Optional optional = (Optional) val;
			if (!optional.isPresent()) {
				return Optional.empty();
			} else {
				if (optional.get() instanceof Obj) {
					return optional;
				}
			}
		} else if (val instanceof Obj) {
			return Optional.of((Obj) val);
		}
		throw fieldValueError(val, f);
	}

	private OptDateTime checkDateTimeValue(Object val, FieldMeta f) {
		if (val instanceof OptDateTime) {
			return (OptDateTime) val;
		} else {
			throw fieldValueError(val, f);
		}
	}

	private boolean checkBooleanValue(Object val, FieldMeta f) {
		if (val instanceof Boolean) {
			return (boolean) val;
		} else {
			throw fieldValueError(val, f);
		}
	}

	/**
	 * Throws the exception itself. The declared return type lets callers write throw in front, so
	 * the compiler treats each failing branch as ending there.
	 */
	private IllegalArgumentException fieldValueError(Object val, FieldMeta f) {
		throw new IllegalArgumentException("Inpropriate value type of " + (val == null ? "null" : val + " (" + val.getClass().getSimpleName() + ")") + " for field " + f.name() + " of type " + f.type());
	}

	/**
	 * Builds a new entity each call, and component values are read at that moment rather than
	 * cached.
	 */
	public T getData() {
		ObjectBuilder<T, M> builder = meta.getBuilder();
		// Id and guid come from the id provider rather than from components, so they are set even
		// though no form field shows them.
		builder.addField(FieldMeta.id(), idProvider.id());
		builder.addField(FieldMeta.guid(), idProvider.guid());
		for (FieldMeta fieldMeta : meta.fields()) {
			// An explicit connector value takes precedence over the component, and the component
			// over the loaded value.
			Match.match(dataProvider.value(fieldMeta)).some(val -> {
				addValue(val, fieldMeta, builder);
			}).none(() -> {
				Match.match(dataProvider.comp(fieldMeta)).some(comp -> {
					addValue(getValue(comp, fieldMeta), fieldMeta, builder);
				}).none(() -> {
					loadedValueProvider.value(fieldMeta).ifPresent(val -> {
						addValue(val, fieldMeta, builder);
					});
				});
			});
		}
		// Inner fields have no loaded-value fallback, so a field with neither a value nor a
		// component is simply left out of the inner builder.
		for (InnerMeta innerMeta : meta.inners()) {
			ObjectBuilder<Obj, ObjectMeta<Obj>> inner = (ObjectBuilder) innerMeta.meta().builder();
			CompConnector<?> connector = dataProvider.innerConnectors((I) innerMeta);
			for (FieldMeta f : innerMeta.meta().fields()) {
				Match.match(connector.value(f)).some(val -> {
					addValue(val, f, inner);
				}).none(() -> {
					connector.comp(f).ifPresent(comp -> {
						addValue(getValue(comp, f), f, inner);
					});
				});
			}
			// Each inner is built and attached once all of its fields have been added, and an
			// inner whose fields all go missing is still added.
			builder.addInner(innerMeta, inner.build());
		}

		return builder.build();
	}

	private Object getValue(JComponent comp, FieldMeta f) {
		if (comp instanceof DateField) {
			return ((DateField) comp).getOptDate();
		} else if (comp instanceof CurrencyField) {
			return ((CurrencyField) comp).getMoney();
		} else if (comp instanceof JTextComponent) {
			// Plain text is trimmed, so "  abc " is stored as "abc", but editable combobox text is
			// returned as is.
			return ((JTextComponent) comp).getText().trim();
		} else if (comp instanceof MyEditableCombobox) {
			return ((MyEditableCombobox) comp).text();
		} else if (comp instanceof MyCombobox) {
			return ((MyCombobox) comp).selected();
		} else if (comp instanceof MyCheckbox) {
			return ((MyCheckbox) comp).isSelected();
		}
		throw new IllegalStateException("Not implemented ModelSync.getValue() for component " + comp.getClass().getSimpleName() + " of field " + f.name());
	}

	/**
	 * The field's declared type picks the check, and a value whose Java type differs throws rather
	 * than being converted.
	 */
	private void addValue(Object val, FieldMeta f, ObjectBuilder<? extends Obj, ? extends ObjectMeta> builder) {
		switch (f.type()) {
			case String:
			case Text:
				builder.addField(f, checkStrValue(val, f));
				break;
			case Int:
				builder.addField(f, checkIntValue(val, f));
				break;
			case Long:
				builder.addField(f, checkLongValue(val, f));
				break;
			case Date:
				builder.addField(f, checkDateValue(val, f));
				break;
			case DateTime:
				builder.addField(f, checkDateTimeValue(val, f));
				break;
			// Byte and Short fields still expect an Integer value, because they share the Int
			// check.
			case Byte:
				builder.addField(f, checkIntValue(val, f));
				break;
			case Short:
				builder.addField(f, checkIntValue(val, f));
				break;
			case Boolean:
				builder.addField(f, checkBooleanValue(val, f));
				break;
			// An empty reference adds nothing, leaving the field unset in the builder.
			case Ref:
				Match.match(checkRefValue(val, f)).some(val2 -> {
					builder.addField(f, val2);
				}).none(() -> {});

				break;
			case Money:
				builder.addField(f, checkMoneyValue(val, f));
				break;
			default:
				throw new IllegalStateException("Not implemented ModelSync.addValue() for field type " + f.type());
		}
	}
}
