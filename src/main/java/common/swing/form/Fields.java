/*
 * Base for a group of form fields bound to one model object. It creates fields of many kinds,
 * switches all of them and any nested groups between View and Edit, and moves data in and out
 * through putData and getData. Fields are placed on a form by outputTo, which calls the subclass's
 * output method. Row-visibility changes asked for before any form is attached are queued and run
 * right after output. Mode listeners, rows hidden in View mode and nested groups all follow each
 * setMode call.
 */
package common.swing.form;

import com.google.common.collect.Lists;
import com.jidesoft.swing.DefaultOverlayable;

import common.base.HasId;
import common.base.StreamUtils;
import common.base.model.FieldMeta;
import common.base.model.InnerMeta;
import common.base.model.Obj;
import common.base.model.ObjectBuilder;
import common.base.model.ObjectMeta;
import common.base.util.Match;
import common.date.OptDate;
import common.date.OptDateInterval;
import common.swing.component.FlatDateInterval;
import common.swing.component.MyButton;
import common.swing.component.MyCheckbox;
import common.swing.component.MyLabel;
import common.swing.component.MyStyledLabel;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.combobox.MyEditableCombobox;
import common.swing.component.field.MyLookupField;
import common.swing.component.field.MyTextField;
import beans.field.NumberField;
import common.swing.component.field.TimeField;
import beans.field.DateField;
import common.swing.util.Colors;
import common.swing.util.Swing;

import java.awt.Cursor;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;

public abstract class Fields<T extends Obj, M extends ObjectMeta<?>, F extends FieldMeta, I extends InnerMeta>
		extends PlainFields<T, M, F>
		implements Iterable<Field>
{
	/**
	 * Empty until outputTo; setRowVisible uses it to choose between acting now and queuing.
	 */
	protected Optional<NewFormBuilder> form = Optional.empty();
	/**
	 * Starts as a shared immutable empty list and is swapped for a mutable one on the first add,
	 * so a group that never queues anything allocates no list.
	 */
	private List<Consumer<NewFormBuilder>> onFormOutputActions = Collections.emptyList();
	private FormMode formMode = FormMode.Edit;
	/**
	 * Grows from the empty list to a singleton list to an ArrayList as listeners are added; see
	 * onModeChange.
	 */
	private List<Consumer<FormMode>> modeListeners = Collections.emptyList();

	public abstract <GT extends Obj, GM extends ObjectMeta<?>, GF extends FieldMeta, GI extends InnerMeta>
	Fields<GT, GM, GF, GI> group(I fieldMeta);
	protected abstract List<Fields> groups();

	public Fields<T, M, F, I> setMode(FormMode mode) {
		// The mode is stored before anything else. It is then applied to the fields, row
		// visibility, listeners and finally nested groups, each getting the same mode.
		this.formMode = mode;
		fields().forEach(field -> field.setMode(mode));
		// Rows listed by hideRowInViewMode are shown in Edit and hidden in View, with the gap on
		// top.
		hideRowInViewMode().forEach(field -> setRowVisible(field.editor(), mode.isEdit(), RowGap.TOP));
		modeListeners.forEach(c -> c.accept(mode));
		groups().forEach(group -> group.setMode(mode));
		return this;
	}

	@Override public Iterator<Field> iterator() {
		return fields().iterator();
	}

	public <E extends Fields<T, M, F, I>> E edit() {
		setMode(FormMode.Edit);
		// The returned type is an unchecked cast of this, chosen by the caller.
		return (E) this;
	}

	public <E extends Fields<T, M, F, I>> E view() {
		setMode(FormMode.View);
		return (E) this;
	}

	public void hide() {
		fields().forEach(Field::hide);
	}

	public void outputTo(NewFormBuilder form) {
		// The form is stored before output so that setRowVisible calls made during output apply at
		// once instead of being queued.
		this.form = Optional.of(form);
		this.output(form);
		// Queued actions run only after output has placed the fields.
		runFormActions(form);
	}

	private void runFormActions(NewFormBuilder form) {
		if (this.onFormOutputActions.isEmpty()) return;
		for (Consumer<NewFormBuilder> formAction : this.onFormOutputActions) {
			formAction.accept(form);
		}
		// Cleared after running, so each queued action runs once and a later outputTo does not
		// repeat it.
		this.onFormOutputActions = Collections.emptyList();
	}

	protected abstract void output(NewFormBuilder form);

	public JLabel myLabel() {
		return MyLabel.create();
	}

	public JLabel myStyledLabel() {
		return MyStyledLabel.create();
	}

	public <C extends JComponent, V, AF extends Field<C, V>> AF attached(AF field) {
		// Registers a setup for the field's view label: a click on it switches this whole group to
		// Edit mode, and the cursor becomes a hand.
		field.viewField.with(label -> {
			Swing.onClick(label, this::edit);
			label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		});
		return field;
	}

	public Field.Button buttonField(ImageIcon icon, Runnable action, Consumer<MyButton> init, Consumer<MyButton> renderer) {
		// Button fields have an empty name; Optional.of throws NullPointerException if icon is
		// null.
		return new Field.Button("", Optional.of(icon), action, init, renderer);
	}

	public Field.Text textField(String name) {
		// The one-argument overloads pass a no-op init.
		return textField(name, $ -> {});
	}

	public Field.Int intField(String name) {
		return intField(name, $ -> {});
	}

	public Field.Int shortField(String name) {
		return shortField(name, $ -> {});
	}

	public Field.Int byteField(String name) {
		return byteField(name, $ -> {});
	}

	public Field.StyledText styledTextField(String name) {
		return attached(new Field.StyledText(name, this::myStyledLabel, $ -> {}, Optional.empty()));
	}

	public Field.Text textField(String name, Consumer<MyTextField> init) {
		return attached(new Field.Text(name, this::myLabel, init, Optional.empty()));
	}

	public Field.Int intField(String name, Consumer<NumberField> init) {
		return attached(new Field.Int(name, this::myLabel, init, Optional.empty()));
	}

	public Field.Short shortField(String name, Consumer<NumberField> init) {
		return attached(new Field.Short(name, this::myLabel, init, Optional.empty()));
	}

	public Field.Byte byteField(String name, Consumer<NumberField> init) {
		return attached(new Field.Byte(name, this::myLabel, init, Optional.empty()));
	}

	public Field.Text textField(Consumer<MyTextField> init, String hint) {
		return textField("", init, hint);
	}

	public Field.Text textFieldHinted(String hint) {
		return textField($ -> {}, hint);
	}

	public Field.Text styledTextFieldHinted(String hint) {
		Optional<Function<MyTextField, DefaultOverlayable>> overlay = Optional.of(field -> field.withHint(hint));
		// Unlike the textField overload with a hint, this adds the hint overlay even when the hint
		// is empty.
		return attached(new Field.StyledText("", this::myStyledLabel, $ -> {}, overlay));
	}

	public Field.Text textField(String name, Consumer<MyTextField> init, String hint) {
		// An empty hint means no overlay; any other hint is shown over the field through withHint.
		Optional<Function<MyTextField, DefaultOverlayable>> overlay = hint.isEmpty()
			? Optional.empty()
			: Optional.of(field -> field.withHint(hint));

		return attached(new Field.Text(name, this::myLabel, init, overlay));
	}

	public Field.Checkbox checkboxField(String name) {
		return attached(new Field.Checkbox(name, this::myLabel, $ -> {}, Optional.empty()));
	}

	public Field.Checkbox checkboxField(String name, Consumer<MyCheckbox> init) {
		return attached(new Field.Checkbox(name, this::myLabel, init, Optional.empty()));
	}

	public Field.Date dateField(String name) {
		return attached(new Field.Date(name, this::myLabel, $ -> {}, Optional.empty()));
	}

	public Field.Date dateField(String name, Consumer<DateField> init) {
		return attached(new Field.Date(name, this::myLabel, init, Optional.empty()));
	}

	public Field.Date dateField(String name, Consumer<DateField> init, Optional<Function<DateField, DefaultOverlayable>> overlay) {
		return attached(new Field.Date(name, this::myLabel, init, overlay));
	}

	public Field.Date dateField(Consumer<DateField> init, Function<DateField, DefaultOverlayable> overlay) {
		return dateField("", init, Optional.of(overlay));
	}

	public Field.FlatDate flatDateField(String name) {
		return attached(new Field.FlatDate(name, this::myStyledLabel, $ -> {}));
	}

	public Field.FlatDate flatDateField(String name, Consumer<OptDate> onChange) {
		// The change callback is wired to the field by its init step.
		return attached(new Field.FlatDate(name, this::myStyledLabel, field -> field.onChange(onChange)));
	}

	public Field.DateInterval flatDateIntervalField(String name, Consumer<OptDateInterval> onChange) {
		// The view is a label built lazily from createDateIntervalViewer, and the editor comes
		// from FlatDateInterval.editor with the change callback.
		return attached(new Field.DateInterval(name, Field.lazyView(createDateIntervalViewer()), FlatDateInterval.editor(onChange), Optional.empty()));
	}

	protected Supplier<JLabel> createDateIntervalViewer() {
		// Each call of the supplier builds a new label with 3 pixels of right padding and dark
		// gray text; subclasses may override the method.
		return () -> {
			MyStyledLabel label = MyStyledLabel.create();
			label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));
			label.setForeground(Colors.GRAY_DARKER);
			return label;
		};
	}

	public Field.Time timeField(String name) {
		return attached(new Field.Time(name, this::myLabel, TimeField::new));
	}

	public Field.StyledDate styledDateField(String name) {
		return attached(new Field.StyledDate(name, this::myStyledLabel, $ -> {}, Optional.empty()));
	}

	public Field.StyledDate styledDateField(String name, Consumer<DateField> init) {
		return attached(new Field.StyledDate(name, this::myStyledLabel, init, Optional.empty()));
	}

	public Field.StyledDate styledDateField(Consumer<DateField> init, Function<DateField, DefaultOverlayable> overlay) {
		return attached(new Field.StyledDate("", this::myStyledLabel, init, Optional.of(overlay)));
	}

	public <T> Field.Combobox<T> comboboxField(String name, Consumer<MyCombobox<T>> init) {
		return attached(new Field.Combobox<>(name, this::myLabel, MyCombobox::create, init, Optional.empty()));
	}

	public <T> Field.Combobox<T> comboboxField(String name, Supplier<MyCombobox<T>> create, Consumer<MyCombobox<T>> init, String hint) {
		// Same rule as for text fields: an empty hint gives no overlay.
		Optional<Function<MyCombobox<T>, DefaultOverlayable>> overlay = hint.isEmpty()
			? Optional.empty()
			: Optional.of(field -> field.withHint(hint));

		return attached(new Field.Combobox<>(name, this::myLabel, create, init, overlay));
	}

	public <T> Field.EditableCombobox<T> editableComboboxField(String name, Supplier<MyEditableCombobox<T>> create) {
		return attached(new Field.EditableCombobox<>(name, this::myLabel, create));
	}

	public <T> Field.StyledEditableCombobox<T> styledEditableComboboxField(String name, Supplier<MyEditableCombobox<T>> create) {
		return attached(new Field.StyledEditableCombobox<>(name, this::myStyledLabel, create));
	}

	public <T extends HasId> Field.Lookup<T> lookupField(String name, Consumer<MyLookupField<T>> init) {
		return attached(new Field.Lookup<>(name, this::myLabel, init, Optional.empty()));
	}

	public <T extends HasId> Field.Lookup<T> lookupField(String name, Consumer<MyLookupField<T>> init, T defaultValue) {
		return lookupField(name, init).withDefault(defaultValue);
	}

	public <T extends HasId> Field.Lookup<T> lookupFieldHinted(String hint, Consumer<MyLookupField<T>> init) {
		// The overlay is always added, even for an empty hint.
		Optional<Function<MyLookupField<T>, DefaultOverlayable>> overlay = Optional.of(field -> field.withHint(hint));
		return attached(new Field.Lookup<>("", this::myLabel, init, overlay));
	}

	public <T extends HasId> Field.StyledLookup<T> styledLookupField(String name, Consumer<MyLookupField<T>> init) {
		return attached(new Field.StyledLookup<>(name, this::myStyledLabel, init, Optional.empty()));
	}

	public <T extends HasId> Field.StyledLookup<T> styledLookupField(String name, T defaultValue) {
		// The cast on the lambda selects the Consumer overload, not this (String, T) one.
		return (Field.StyledLookup<T>) styledLookupField(name, (Consumer<MyLookupField<T>>) $ -> {}).withDefault(defaultValue);
	}

	protected void setRowVisible(LazyComp comp, boolean visible, RowGap gap) {
		// If a form is attached, the change is applied now; otherwise it is queued and run by the
		// next outputTo.
		Consumer<NewFormBuilder> action = f -> f.setRowVisible(comp, visible, gap);
		Match.match(form)
			.some(action)
			.none(() -> addOnFormOutputAction(action));
	}

	/**
	 * Hook for subclasses; by default no row is hidden in View mode.
	 */
	protected List<Field> hideRowInViewMode() {
		return Collections.emptyList();
	}

	public void addOnFormOutputAction(Consumer<NewFormBuilder> action) {
		if (this.onFormOutputActions.isEmpty()) {
			this.onFormOutputActions = Lists.newArrayList();
		}
		this.onFormOutputActions.add(action);
	}

	public abstract ObjectBuilder<T, M> getData();
	public abstract void putData(Obj model);

	public void init(Obj model) {
		putData(model);
		// In View mode each field's view is rendered again so it reflects the new data.
		if (formMode == FormMode.View) {
			for (Field field : this) field.rerenderView();
		}
	}

	/**
	 * FieldsList registers an undo step on removal only when this returns false.
	 */
	protected boolean isEmpty() {
		return false;
	}

	public Stream<LazyComp> editors() {
		return fields().stream().map(Field::editor);
	}

	public void onModeChange(Consumer<FormMode> listener) {
		// Starts as an empty list, then becomes a singleton list for the first listener. The
		// second listener copies that one into a new ArrayList, since the singleton list cannot
		// grow.
		if (this.modeListeners.isEmpty()) {
			this.modeListeners = Collections.singletonList(listener);
		}
		else {
			if (this.modeListeners.size() == 1) {
				Consumer<FormMode> l = this.modeListeners.get(0);
				this.modeListeners = Lists.newArrayList();
				this.modeListeners.add(l);
			}
			this.modeListeners.add(listener);
		}
	}

	public List<JComponent> getFocusTraversalSequence(Collection<FieldMeta> fields) {
		// In Edit mode the given metas are turned, in their given order, into editor components.
		// Metas with no matching field or no editor component are skipped. View mode gives an
		// empty list.
		if (formMode == FormMode.Edit) {
			return fields.stream()
				.<JComponent>flatMap(meta -> StreamUtils.optStream(find(meta).flatMap(f -> ((Field<?, ?>) f).editorComponent())))
				.collect(Collectors.toList());
		} else {
			return Collections.emptyList();
		}
	}
}
