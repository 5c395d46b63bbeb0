package common.swing.form;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import common.base.model.FieldMeta;
import common.base.model.InnerMeta;
import common.base.model.Obj;
import common.base.model.ObjectBuilder;
import common.base.model.ObjectMeta;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.JComponent;

/**
 * Fields built from object metadata: the editor follows the field type, labels come from the
 * label provider and editors are set up by the initializers. Inner objects get nested groups.
 */
public class ObjectFields<T extends Obj, M extends ObjectMeta<?>, F extends FieldMeta, I extends InnerMeta>
		extends Fields<T, M, F, I> {
	private final M meta;
	private final FieldComponentInitializers<F, I> initializers;
	private final FieldLabelProvider labelProvider;
	private final Map<FieldMeta, Field> fields = Maps.newLinkedHashMap();
	private final Map<I, Fields> groups = Maps.newLinkedHashMap();

	public ObjectFields(M meta, FieldComponentInitializers<F, I> initializers, FieldLabelProvider labelProvider) {
		this.meta = meta;
		this.initializers = initializers;
		this.labelProvider = labelProvider;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <C extends JComponent, V> Field<C, V> field(F fieldMeta) {
		return fields.computeIfAbsent(fieldMeta, m -> createField(fieldMeta));
	}

	/**
	 * String/Text, Int, Short, Byte, Date, Time, Boolean, Enum and Ref fields have editors; other
	 * types cannot be put on a form.
	 */
	private Field createField(F fieldMeta) {
		String label = labelProvider.getFieldLabel(fieldMeta);
		switch (fieldMeta.type()) {
			case String:
			case Text:
				return textField(label, field -> initializers.initTextField(fieldMeta, field), initializers.getHint(fieldMeta));
			case Int:
				return intField(label);
			case Short:
				return shortField(label);
			case Byte:
				return byteField(label);
			case Date:
				return dateField(label);
			case Time:
				return timeField(label);
			case Boolean:
				return checkboxField(label);
			case Enum:
			case Ref:
				return comboboxField(label, combobox -> initializers.initCombobox(fieldMeta, combobox));
			default:
				throw new IllegalArgumentException("No form field for " + fieldMeta.type() + " field " + fieldMeta.name());
		}
	}

	@Override
	public List<Field> fields() {
		return ImmutableList.copyOf(fields.values());
	}

	@Override
	public Optional<Field> find(FieldMeta fieldMeta) {
		return Optional.ofNullable(fields.get(fieldMeta));
	}

	@Override
	@SuppressWarnings("unchecked")
	public <GT extends Obj, GM extends ObjectMeta<?>, GF extends FieldMeta, GI extends InnerMeta>
	Fields<GT, GM, GF, GI> group(I inner) {
		return groups.computeIfAbsent(inner, i -> new ObjectFields<GT, GM, GF, GI>(
				(GM) i.meta(), initializers.groupInitializers(i), labelProvider));
	}

	@Override
	protected List<Fields> groups() {
		return ImmutableList.copyOf(groups.values());
	}

	/**
	 * One label and editor row per field, then the groups.
	 */
	@Override
	protected void output(NewFormBuilder form) {
		fields.values().forEach(form::row);
		groups.values().forEach(group -> group.outputTo(form));
	}

	/**
	 * Only fields and groups that were requested are put into the builder. Combobox values are
	 * passed as Optional, which the builder accepts for Ref and Enum fields.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public ObjectBuilder<T, M> getData() {
		ObjectBuilder<T, M> builder = (ObjectBuilder<T, M>) (ObjectBuilder) meta.builder();
		fields.forEach((fieldMeta, field) ->
				builder.addField(fieldMeta, field instanceof Field.Combobox ? field.getOptValue() : field.getValue()));
		groups.forEach((inner, group) -> builder.addInner(inner, (Obj) group.getData().build()));
		return builder;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void putData(Obj model) {
		fields.forEach((fieldMeta, field) -> {
			Object value = model.getValue(fieldMeta);
			if (field instanceof Field.Combobox && value instanceof Optional) {
				((Field.Combobox) field).set((Optional) value);
			} else {
				field.setValue(value);
			}
		});
		groups.forEach((inner, group) -> group.putData(model.getInner(inner)));
	}
}
