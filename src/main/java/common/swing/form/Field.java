/*
 * Models one form field as a label plus an editor, with a separate label and text component that
 * stand in for the editor in read-only mode. Each component is a LazyComp built from a factory, a
 * setter and a getter. Each subclass picks the editor type and how its value is written to, read
 * from and shown as text, and most call updateView after set so the view text follows. setMode
 * stores the FormMode and calls show, which runs view() or edit() unless setVisible(false) has
 * hidden the field. The font size and gray-label settings are kept in fields so that view(),
 * edit() and createOverlay can apply them again after a mode switch.
 */
package common.swing.form;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.jidesoft.swing.DefaultOverlayable;

import common.base.HasId;
import common.base.StreamUtils;
import common.base.util.CollectionUtils;
import common.base.util.Match;
import common.date.OptDate;
import common.date.OptDateInterval;
import common.date.OptTime;
import common.swing.component.FlatDateButton;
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

import java.awt.Color;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Поле на форме, состоящее из пары компонентов - наклеечка и редактор.
 * 
 * @param <C> Field's editor component
 * @param <V> Field's value
 */
public abstract class Field<C extends JComponent, V> {
	/**
	 * Label text given to the constructor; Checkbox passes an empty string here and puts its text
	 * on the checkbox itself, and EditableCombobox quotes it in its error message.
	 */
	protected final String labelText;
	/**
	 * Two separate label components built from the same text: viewLabel is used in view mode,
	 * while editLabel is shown in edit mode and, after label() was called, also in view mode.
	 */
	protected final LazyComp<MyLabel, String> viewLabel, editLabel;
	protected final LazyComp<JLabel, String> viewField;
	protected final LazyComp<C, V> editField;
	/**
	 * Present only when the constructor got an overlay factory; editor() then returns it in place
	 * of editField.
	 */
	protected final Optional<LazyComp<DefaultOverlayable, Void>> editOverlay;
	
	/**
	 * When present, setViewText hands the view label to this renderer instead of writing toString
	 * text; the public setters accept it only for StyledView fields.
	 */
	Optional<BiConsumer<JLabel, Optional<V>>> viewRenderer = Optional.empty();
	
	private int customViewFontSize; // applied to the label in view mode
	private int customEditFontSize; // applied to the label and overlay in edit mode
	/**
	 * Zero means viewFontSize never captured a size, and edit() then leaves the label size alone
	 * unless a custom edit size is set.
	 */
	private int normalLabelFontSize; // we have to remember this to restore the size when switching to edit mode
	/**
	 * When true, edit() does not reset the edit label's color to black.
	 */
	private boolean grayLabel;
	/**
	 * Set by label() and never cleared afterwards.
	 */
	private boolean singleLabel; // extracted label is used elsewhere, only use field label for view mode
	public String name;
	/**
	 * Stays null until setMode is called; show() treats any value other than View, null included,
	 * as edit mode.
	 */
	private FormMode mode;
	/**
	 * While true, show() returns at once, so setMode only records the mode until setVisible(true).
	 */
	private boolean hidden;
	
	/**
	 * Marks the label as placed elsewhere, so view() also shows this same component, grayed, when
	 * the value has text to display.
	 */
	public LazyComp<MyLabel, String> label() {
		singleLabel = true;
		return editLabel;
	}
	
	/**
	 * Returns the same component as label() but leaves singleLabel unset, so view() won't show it.
	 */
	public LazyComp<MyLabel, String> editLabel() {
		return editLabel;
	}

	/**
	 * Text form of a value; besides filling the view field, an empty result hides the view label
	 * through isDisplayLabel.
	 */
	protected abstract String toString(Optional<V> v);
	public abstract V getValue();
	/**
	 * Optional.of throws NullPointerException when getValue returns null; Combobox overrides this
	 * because its getValue always throws.
	 */
	public Optional<V> getOptValue() {
		return Optional.of(getValue());
	}
	
	public abstract void setValue(V v);
	public abstract void clear();

	/**
	 * The overlay's setter ignores values and its getter is always empty, because the value lives
	 * in editField.
	 */
	protected Field(String label, LazyComp<JLabel, String> view, LazyComp<C, V> edit, Optional<Function<C, DefaultOverlayable>> overlay) {
		this.labelText = label;
		viewLabel = LazyComp.lazyLabel(label);
		editLabel = LazyComp.lazyLabel(label);
		
		viewField = view;
		editField = edit;
		
		// The overlay factory runs createOverlay on edit.get(), so creating the overlay also
		// creates the editor it wraps.
		editOverlay = overlay.map(overlayFactory -> LazyComp.lazy(
				() -> createOverlay(edit, overlayFactory), 
				(value, ignored) -> {}, // nothing to do with value since it is delegated to editField
				value -> Optional.empty()));
	}
	
	// WARN view does not have the same type as edit since it's a Swing label
	public static LazyComp<JLabel, String> lazyView(Supplier<JLabel> factory) {
		// Empty label text is read back as an absent value.
		Function<JLabel, Optional<String>> takeNonEmpty = value -> value.getText().isEmpty() ? Optional.empty() : Optional.of(value.getText());
		// Writes the value as label text, using an empty string when the value is absent.
		BiConsumer<JLabel, Optional<String>> noSet = (label, $) -> label.setText($.orElse(""));
		return LazyComp.lazy(factory, noSet, takeNonEmpty);
	}
	
	/**
	 * Wraps a factory so the configuration consumer runs on each newly created component before it
	 * is handed out.
	 */
	protected static <T> Supplier<T> editorFactory(Supplier<T> factory, Consumer<T> edit) {
		return () -> {
			T result = factory.get();
			edit.accept(result);
			return result;
		};
	}

	/** Returns the materialized editor, unwrapped from its overlay if there is one. */ 
	@SuppressWarnings("unchecked")
	public <EC extends JComponent> Optional<EC> editorComponent() {
		// editor() yields the overlay when there is one, so the result may need unwrapping below.
		LazyComp<? extends JComponent, ?> editor = editor();
		// When the editor reports not active, no component is fetched and the result is empty.
		if (editor.isActive()) {
			JComponent actual = editor.get();
			// The cast to EC is unchecked, so a wrong type surfaces as ClassCastException where
			// the caller uses the result.
			if (actual instanceof DefaultOverlayable)
				actual = ((DefaultOverlayable)actual).getActualComponent();
			return Optional.of((EC)actual);
		}
		else
			return Optional.empty();
	}
		
	/**
	 * Calls get() on the Optional, so it throws NoSuchElementException when the editor is not
	 * active.
	 */
	@SuppressWarnings("unchecked")
	public <T> MyCombobox<T> getCombobox() {
		return (MyCombobox<T>) editorComponent().get();
	}

	public void setEnabled(boolean enabled) {
		// Only the edit label and the editor change; the view-mode components are left as they
		// are.
		editLabel.with(label -> label.setForeground(enabled ? Color.BLACK : Colors.GRAY));
		withEditor(comp -> comp.setEnabled(enabled));
	}
	
	public void setVisible(boolean visible) {
		// Both states are read before show() runs, since show() may create the editor.
		boolean wasHidden = hidden;
		boolean wasMaterialized = editField.isMaterialized();
		
		hidden = !visible;
		if (visible) {
			show();
			
			// an editor first created on showing needs its parent repainted
			if (wasHidden && !wasMaterialized) 
				repaint();
		}
		else
			hide();
	}
	
	// it's ok to be lazy and not get() component
	private void repaint() {
		editField.with(component -> Swing.repaint(Swing.getParent(component)));
	}

	/**
	 * Field without a value: one button serves view mode and another edit mode, both made with the
	 * same text, icon and action but set up by different consumers. The inherited view component
	 * is a blank JLabel.
	 */
	public static class Button extends Field<MyButton, Void> {
		/**
		 * Raw LazyComp returned by viewer() in place of the inherited viewField.
		 */
		private LazyComp viewButton;

		Button(String text, Optional<ImageIcon> icon, Runnable action, 
			Consumer<MyButton> viewSetup, Consumer<MyButton> editSetup) {
			
			super(text, fakeLabel(), lazyButton(icon, text, action, editSetup), Optional.empty());
			this.viewButton = lazyButton(icon, text, action, viewSetup);
		}

		@Override
		public LazyComp viewer() {
			return viewButton;
		}
		
		/**
		 * Setter and getter both do nothing, so the LazyComp never reports a value.
		 */
		private static LazyComp<MyButton, Void> lazyButton(Optional<ImageIcon> icon, String text, Runnable action, Consumer<MyButton> setup) {
			BiConsumer<MyButton, Optional<Void>> noSet = (button, $) -> {};
			Function<MyButton, Optional<Void>> noGet = $$ -> Optional.empty();
			return LazyComp.lazy(() -> button(icon, text, action, setup), noSet, noGet);
		}
		
		private static MyButton button(Optional<ImageIcon> icon, String text, Runnable action, Consumer<MyButton> setup)  {
			// Uses the icon variant when an icon is given; either way the button is unfocusable
			// before setup runs.
			MyButton button = icon
				.map(icn -> MyButton.button(icn, text, action).unfocusable())
				.orElseGet(() -> MyButton.button(text, action).unfocusable());
			setup.accept(button);
			return button;
		}
		
		/**
		 * Blank label whose setter ignores values and whose getter is always empty, so updateView
		 * leaves it unchanged.
		 */
		private static LazyComp<JLabel, String> fakeLabel() {
			return LazyComp.lazy(JLabel::new, (label, $) -> {}, label -> Optional.empty());
		}
		
		/**
		 * Each override keeps viewButton in step with the mode: visible only in view mode and
		 * hidden otherwise.
		 */
		@Override
		protected void hide() {
			super.hide();
			viewButton.hide();
		}
		
		@Override
		protected void view() {
			super.view();
			viewButton.show();
		}
		
		@Override
		protected void edit() {
			super.edit();
			viewButton.hide();
		}
		
		/**
		 * Empty text makes isDisplayLabel false, which hides the view label.
		 */
		@Override
		protected String toString(Optional<Void> v) {
			return "";
		}

		/**
		 * There is no value: getValue returns null and setValue and clear do nothing.
		 */
		@Override
		public Void getValue() {
			return null;
		}

		@Override
		public void setValue(Void v) {
		}

		@Override
		public void clear() {
		}
	}

	/**
	 * Marker interface; both viewRenderer methods throw IllegalArgumentException for fields that
	 * don't implement it.
	 */
	public interface StyledView {}
	/**
	 * Text field that accepts a view renderer; renderers cast the view label to MyStyledLabel, so
	 * the view supplier must produce one.
	 */
	public static class StyledText extends Text implements StyledView {
		StyledText(String label, Supplier<JLabel> view, Consumer<MyTextField> edit, Optional<Function<MyTextField, DefaultOverlayable>> overlay) {
			super(label, view, edit, overlay);
		}
	}
	
	/**
	 * Boolean field whose text sits on the checkbox itself; its empty toString keeps the view
	 * label hidden and the view field blank.
	 */
	public static class Checkbox extends Field<MyCheckbox, Boolean> {
		
		protected Checkbox(String label, Supplier<JLabel> view, Consumer<MyCheckbox> edit, Optional<Function<MyCheckbox, DefaultOverlayable>> overlay) {
			// The caller's consumer runs first, so setText(label) replaces any text it set.
			super("", Field.lazyView(view), lazyEdit(comp -> {
				edit.accept(comp);
				comp.setText(label);
			}), overlay);
		}
		
		private static LazyComp<MyCheckbox, Boolean> lazyEdit(Consumer<MyCheckbox> edit) {
			// The getter yields a value whenever it runs; value() still falls back to false when
			// the LazyComp reports none.
			Function<MyCheckbox, Optional<Boolean>> takeValue = checkbox -> Optional.of(checkbox.isSelected());
			// An absent value leaves the checkbox unselected.
			BiConsumer<MyCheckbox, Optional<Boolean>> setValue = (checkbox, value) -> checkbox.setSelected(value.orElse(false));
			return LazyComp.lazy(editorFactory(MyCheckbox::new, edit), setValue, takeValue);
		}
		
		protected String toString(Optional<Boolean> value) { return ""; }
		
		/**
		 * Unlike Text and Int, this does not call updateView.
		 */
		public void set(boolean value) {
			editField.set(value);
		}
		
		public boolean value() {
			return editField.value().orElse(false);
		}
		
		@Override public Boolean getValue() {
			return value();
		}
		
		/**
		 * Null is treated as false.
		 */
		@Override public void setValue(Boolean v) {
			set(v == null ? false : v);
		}

		@Override public void clear() {
			set(false);
		}
	}
	
	/**
	 * String field in which empty editor text counts as no value.
	 */
	public static class Text extends Field<MyTextField, String> {
		
		Text(String label, Supplier<JLabel> view, Consumer<MyTextField> edit, Optional<Function<MyTextField, DefaultOverlayable>> overlay) {
			super(label, lazyView(view), lazyEdit(edit), overlay);
		}
		
		private static LazyComp<MyTextField, String> lazyEdit(Consumer<MyTextField> edit) {
			// Empty text reads as absent, so value() returns an empty string either way.
			Function<MyTextField, Optional<String>> takeValue = textField -> textField.text().isEmpty() ? Optional.empty() : Optional.of(textField.text());
			BiConsumer<MyTextField, Optional<String>> setValue = (textField, value) -> {
				textField.setText(value.orElse(""));
				textField.setCaretPosition(0); // to avoid scrolling to the end and showing no text
			};
			return LazyComp.lazy(editorFactory(MyTextField::create, edit), setValue, takeValue);
		}
		
		public String value() {
			return editField.value().orElse("");
		}
		
		/**
		 * Optional.of throws on null, which setValue avoids with nullToEmpty; set("") hides the
		 * view label because its text is empty.
		 */
		public void set(String value) {
			editField.set(value);
			
			// also refresh view in case text was changed without setMode() being called
			updateView(Optional.of(value));
		}

		@Override
		protected String toString(Optional<String> value) {
			return value.orElse("");
		}

		@Override public String getValue() {
			return value();
		}
		
		@Override public void setValue(String v) {
			set(Strings.nullToEmpty(v));
		}

		@Override public void clear() {
			set("");
		}
	}
	
	/**
	 * Int field whose NumberField bounds are set to 0 through 127 before the caller's consumer
	 * runs.
	 */
	public static class Byte extends Int {
		Byte(String label, Supplier<JLabel> view, Consumer<NumberField> edit, Optional<Function<NumberField, DefaultOverlayable>> overlay) {
			super(label, view, numberField -> {
					numberField.bounds(0, 127); // CRAP hardcoded
					edit.accept(numberField);
				}, 
					overlay
			);
		}
	}
	
	/**
	 * Same as Byte, with bounds 0 through 0x7fff, which is 32767.
	 */
	public static class Short extends Int {
		Short(String label, Supplier<JLabel> view, Consumer<NumberField> edit, Optional<Function<NumberField, DefaultOverlayable>> overlay) {
			super(label, view, numberField -> {
					numberField.bounds(0, 0x7fff);
					edit.accept(numberField);
				}, 
					overlay
			);
		}
	}

	/**
	 * Integer field over a NumberField; empty text reads as absent and value() turns that into 0.
	 */
	public static class Int extends Field<NumberField, Integer> {
		Int(String label, Supplier<JLabel> view, Consumer<NumberField> edit, Optional<Function<NumberField, DefaultOverlayable>> overlay) {
			super(label, lazyView(view), lazyEdit(edit), overlay);
		}
		
		private static LazyComp<NumberField, Integer> lazyEdit(Consumer<NumberField> edit) {
			Function<NumberField, Optional<Integer>> takeValue = numberField -> numberField.text().isEmpty() ? Optional.empty() : Optional.of(numberField.getInt());
			// An absent value is written as 0 through setInt.
			BiConsumer<NumberField, Optional<Integer>> setValue = (numberField, value) -> numberField.setInt(value.orElse(0));
			return LazyComp.lazy(editorFactory(NumberField::create, edit), setValue, takeValue);  
		}

		public int value() {
			return editField.value().orElse(0);
		}

		/**
		 * Unlike empty text, 0 gives the non-empty text "0", so the view label stays visible.
		 */
		public void set(int value) {
			editField.set(value);
			
			// also refresh view in case text was changed without setMode() being called
			updateView(Optional.of(value));
		}

		@Override
		protected String toString(Optional<Integer> i) {
			// Example: 42 becomes "42"; absent becomes an empty string.
			return i.map(String::valueOf).orElse("");
		}

		@Override public Integer getValue() {
			return value();
		}

		/**
		 * Null is treated as 0.
		 */
		@Override public void setValue(Integer v) {
			set(v == null ? 0 : v);
		}

		@Override public void clear() {
			set(0);
		}
	}

	/**
	 * Date field that accepts a view renderer, plus a date-specific renderer setter.
	 */
	public static class StyledDate extends Date implements StyledView {
		StyledDate(String label, Supplier<JLabel> view, Consumer<DateField> edit, Optional<Function<DateField, DefaultOverlayable>> overlay) {
			super(label, view, edit, overlay);
		}
		
		public StyledDate dateViewRenderer(BiConsumer<MyStyledLabel, OptDate> renderer) {
			// The renderer runs only for a present value; with no value the styled label keeps
			// whatever it showed before.
			viewRenderer = Optional.of((label, value) -> value.ifPresent(date -> renderer.accept((MyStyledLabel)label, date)));
			return this;
		}
	}
	
	/**
	 * Date field over a DateField; an OptDate that holds no date counts as absent.
	 */
	public static class Date extends Field<DateField, OptDate> {
	
		Date(String label, Supplier<JLabel> view, Consumer<DateField> edit, Optional<Function<DateField, DefaultOverlayable>> overlay) {
			super(label, lazyView(view), lazyEdit(edit), overlay);
		}
		
		private static LazyComp<DateField, OptDate> lazyEdit(Consumer<DateField> edit) {
			// An absent value is written as OptDate.noDate().
			BiConsumer<DateField, Optional<OptDate>> setValue = (dateField, value) -> dateField.setOptDate(value.orElse(OptDate.noDate()));
			// Reports a value only when the field's OptDate is present.
			Function<DateField, Optional<OptDate>> takeValue = dateField -> dateField.getOptDate().isPresent() ? Optional.of(dateField.getOptDate()) : Optional.empty();  
			return LazyComp.lazy(editorFactory(DateField::create, edit), setValue, takeValue);
		}

		public OptDate value() {
			return editField.value().orElse(OptDate.noDate());
		}

		/**
		 * updateView wraps the OptDate in Optional.of even when it holds no date, so the view text
		 * then comes from formatFullYear.
		 */
		public void set(OptDate date) {
			editField.set(date);
			updateView(date);
		}

		/**
		 * The LocalDate is converted with OptDate.optDate before the editor and view are updated.
		 */
		public void set(LocalDate date) {
			OptDate d = OptDate.optDate(date);
			editField.set(d);
			updateView(d);
		}
	
		@Override
		protected String toString(Optional<OptDate> date) {
			return date.map(OptDate::formatFullYear).orElse("");
		}
	
		@Override public OptDate getValue() {
			return value();
		}
	
		@Override public void setValue(OptDate v) {
			set(v);
		}
	
		@Override public void clear() {
			set(OptDate.empty());
		}
	}
	
	/**
	 * Date field edited through a FlatDateButton with no overlay; its view text uses formatDDMM
	 * instead of formatFullYear.
	 */
	public static class FlatDate extends Field<FlatDateButton, OptDate> implements StyledView {

		FlatDate(String label, Supplier<JLabel> view, Consumer<FlatDateButton> edit) {
			// initView styles each view label as it is created.
			super(label, lazyView(() -> initView(view.get())), lazyEdit(edit), Optional.empty());
		}

		private static JLabel initView(JLabel label) {
			// Adds 3 pixels of empty space on the right and a darker gray text color.
			label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 3));
			label.setForeground(Colors.GRAY_DARKER);
			return label;
		}
		
		private static LazyComp<FlatDateButton, OptDate> lazyEdit(Consumer<FlatDateButton> edit) {
			BiConsumer<FlatDateButton, Optional<OptDate>> setValue = (dateBtn, value) -> dateBtn.setValue(value.orElse(OptDate.noDate()));
			// Reports a value only when the button's OptDate is present.
			Function<FlatDateButton, Optional<OptDate>> takeValue = dateBtn -> dateBtn.getValue().isPresent() ? Optional.of(dateBtn.getValue()) : Optional.empty();  
			return LazyComp.lazy(editorFactory(FlatDateButton::create, edit), setValue, takeValue);
		}

		public OptDate value() {
			return editField.value().orElse(OptDate.noDate());
		}

		public void set(OptDate date) {
			editField.set(date);
			updateView(date);
		}

		public void set(LocalDate date) {
			OptDate d = OptDate.optDate(date);
			editField.set(d);
			updateView(d);
		}
	
		@Override
		protected String toString(Optional<OptDate> date) {
			return date.map(OptDate::formatDDMM).orElse("");
		}
	
		@Override public OptDate getValue() {
			return value();
		}
	
		@Override public void setValue(OptDate v) {
			set(v);
		}
	
		@Override public void clear() {
			set(OptDate.empty());
		}
	}
	
	/**
	 * Date-interval field built from ready-made LazyComps; begin, end and nights are all derived
	 * from the editor's interval.
	 */
	public static class DateInterval extends Field<FlatDateInterval, OptDateInterval> implements StyledView {
		
		public DateInterval(String label, 
				LazyComp<JLabel, String> view, 
				LazyComp<FlatDateInterval, OptDateInterval> edit, 
				Optional<Function<FlatDateInterval, DefaultOverlayable>> overlay) {
			
			super(label, view, edit, overlay);
		}
		
		@Override
		protected String toString(Optional<OptDateInterval> dateSpan) {
			// An absent interval gives "? — ?", but isDisplayLabel still hides the view label
			// because the value is absent.
			return dateSpan.map(Object::toString).orElse("? \u2014 ?");
		}
	
		/**
		 * Both ends fall back to noDate() when the editor reports no interval.
		 */
		public OptDate begin() { return editField.value().map(it -> it.begin).orElse(OptDate.noDate()); }
		public OptDate end() { return editField.value().map(it -> it.end).orElse(OptDate.noDate()); }
		/**
		 * Count of nights from begin to end, computed by OptDate.until.
		 */
		public int nights() { return begin().until(end()); }
		
		public void set(OptDate begin, int nights) {
			// The end is derived as begin.add(nights) instead of being passed in.
			OptDateInterval span = new OptDateInterval(begin, begin.add(nights));
			editField.set(span);
			
			// also refresh view in case text was changed without setMode() being called
			updateView(span);
		}

		/**
		 * Builds a new interval from begin() and end() instead of returning the editor's object.
		 */
		@Override public OptDateInterval getValue() {
			return new OptDateInterval(begin(), end());
		}
	
		/**
		 * Converts to begin plus nights, so set recomputes the end from them.
		 */
		@Override public void setValue(OptDateInterval v) {
			set(v.begin, v.nights());
		}
	
		@Override public void clear() {
			// OptDateInterval.undefined goes through the same begin-plus-nights path as any other
			// value.
			setValue(OptDateInterval.undefined);
		}
	}
	
	/**
	 * Time field whose editor supplier is used as given, with no configuration step and no
	 * overlay.
	 */
	public static class Time extends Field<TimeField, OptTime> {
	
		public Time(String label, 
				Supplier<JLabel> view, 
				Supplier<TimeField> edit) {
			
			super(label, 
				lazyView(view), 
				lazyEdit(edit),
				Optional.empty());
		}

		private static LazyComp<TimeField, OptTime> lazyEdit(Supplier<TimeField> edit) {
			// An absent value leaves the editor's current time untouched.
			BiConsumer<TimeField, Optional<OptTime>> setValue = (timeField, value) -> value.ifPresent(timeField::setTime);
			Function<TimeField, Optional<OptTime>> takeValue = timeField -> {
				OptTime time = timeField.getOptTime();
				// Only a present OptTime is reported as a value.
				return time.isPresent() ? Optional.of(time) : Optional.empty();
			};
			return LazyComp.lazy(edit, setValue, takeValue);
		}

		@Override
		protected String toString(Optional<OptTime> time) {
			return time.map(OptTime::toString).orElse("");
		}
	
		/**
		 * No updateView here; the view text catches up on the next call to view().
		 */
		public void set(OptTime time) {
			editField.set(time);
		}
	
		public OptTime value() {
			return editField.value().orElseGet(OptTime::noTime);
		}
	
		@Override public OptTime getValue() {
			return value();
		}
	
		@Override public void setValue(OptTime v) {
			set(v);
		}
	
		@Override public void clear() {
			set(OptTime.noTime());
		}
	}
	
	/**
	 * Field over a MyCombobox; getValue always throws, so callers read the selection through
	 * getOptValue.
	 */
	public static class Combobox<T> extends Field<MyCombobox<T>, T> {
		
		Combobox(String label, Supplier<JLabel> view, Supplier<MyCombobox<T>> comboboxFactory, Consumer<MyCombobox<T>> edit, Optional<Function<MyCombobox<T>, DefaultOverlayable>> overlay) {
			super(label, lazyView(view), lazyEdit(comboboxFactory, edit), overlay);
		}
		
		private static <T> LazyComp<MyCombobox<T>, T> lazyEdit(Supplier<MyCombobox<T>> factory, Consumer<MyCombobox<T>> edit) {
			// setSelected and selected serve directly as the LazyComp setter and getter.
			return LazyComp.lazy(editorFactory(factory, edit), MyCombobox::setSelected, MyCombobox::selected);
		}

		/**
		 * Reads the editor directly, bypassing getValue, which throws.
		 */
		@Override public Optional<T> getOptValue() {
			return editField.value();
		}
	
		public void set(Optional<T> item) {
			editField.set(item);
			updateView(item);
		}
		
		/**
		 * Items are added through editField.with, which hands the editor to the consumer.
		 */
		public void addItems(List<T> items) {
			editField.with(comp -> comp.addAll(items));
		}

		@Override
		protected String toString(Optional<T> t) {
			return t.map(Object::toString).orElse("");
		}
	
		/**
		 * Empty string when nothing is selected.
		 */
		public String stringValue() {
			return toString(getOptValue());
		}
	
		@Override public T getValue() {
			throw new IllegalStateException("getOptValue() should be called for combobox field instead of getValue()");
		}
	
		@Override public void setValue(T v) {
			editField.set(v);
			updateView(v);
		}
	
		/**
		 * After set(Optional.empty()), the selection is also cleared directly on the component
		 * with setSelectedItem(null).
		 */
		@Override public void clear() {
			set(Optional.empty());
			editField.with(comp -> comp.setSelectedItem(null));
		}
	}
	
	/**
	 * Editable combobox that accepts a view renderer.
	 */
	public static class StyledEditableCombobox<T> extends EditableCombobox<T> implements StyledView {
		StyledEditableCombobox(String label, Supplier<JLabel> view, Supplier<MyEditableCombobox<T>> edit) {
			super(label, view, edit);
		}
	}
	
	/**
	 * Field over a MyEditableCombobox, whose supplier is used as given, with no overlay.
	 */
	public static class EditableCombobox<T> extends Field<MyEditableCombobox<T>, T> {
		
		EditableCombobox(String label, Supplier<JLabel> view, Supplier<MyEditableCombobox<T>> edit) {
			super(label, lazyView(view), lazyEdit(edit), Optional.empty());
		}
		
		private static <T> LazyComp<MyEditableCombobox<T>, T> lazyEdit(Supplier<MyEditableCombobox<T>> edit) {
			return LazyComp.lazy(edit, MyCombobox::setSelected, MyCombobox::selected);
		}

		public Optional<T> value() {
			return editField.value();
		}
	
		public void set(Optional<T> item) {
			editField.set(item);
			updateView(item);
		}
		
		public void set(T item) {
			editField.set(item);
			updateView(item);
		}
		
		/**
		 * Casts the value to Integer, so a non-Integer item throws ClassCastException; absent
		 * gives 0.
		 */
		public int intValue() {
			return value().map(Integer.class::cast).orElse(0);
		}

		@Override
		protected String toString(Optional<T> t) {
			return t.map(Object::toString).orElse("");
		}
	
		public String stringValue() {
			// Casts the value to String; absent gives an empty string.
			return value().map(String.class::cast).orElse("");
		}
	
		@Override public T getValue() {
			// With nothing selected this throws IllegalStateException naming the field's label
			// text.
			return value().orElseThrow(() -> new IllegalStateException("No default value defined for " + labelText));
		}
	
		@Override public void setValue(T v) {
			set(v);
		}
	
		@Override public void clear() {
			set(Optional.empty());
			editField.with(comp -> comp.setSelectedItem(null));
		}
	}
	
	/**
	 * Lookup field that accepts a view renderer.
	 */
	public static class StyledLookup<T extends HasId> extends Lookup<T> implements StyledView {

		StyledLookup(String label, Supplier<JLabel> view, Consumer<MyLookupField<T>> edit, Optional<Function<MyLookupField<T>, DefaultOverlayable>> overlay) {
			super(label, view, edit, overlay);
		}
	}
	
	/**
	 * Field over a MyLookupField holding a list of selected HasId items; single-value reads need
	 * exactly one selection, or fall back to defaultValue.
	 */
	public static class Lookup<T extends HasId> extends Field<MyLookupField<T>, List<T>> {
		/**
		 * Set through withDefault; while null, value() throws.
		 */
		private T defaultValue; 
		
		Lookup(String label, Supplier<JLabel> view, Consumer<MyLookupField<T>> edit, Optional<Function<MyLookupField<T>, DefaultOverlayable>> overlay) {
			super(label, lazyView(view), lazyEdit(edit), overlay);
		}
		
		private static <S extends HasId> LazyComp<MyLookupField<S>, List<S>> lazyEdit(Consumer<MyLookupField<S>> edit) {
			Supplier<MyLookupField<S>> factory = editorFactory(MyLookupField::create, edit);
			Function<MyLookupField<S>, Optional<List<S>>> takeValue = field -> {
				// An empty selection reads as absent.
				List<S> values = field.multiSelected();
				return values.isEmpty() ? Optional.empty() : Optional.of(values);
			};
			// An absent value selects an empty list.
			BiConsumer<MyLookupField<S>, Optional<List<S>>> setValue = (field, obj) -> field.select(obj.orElse(Collections.emptyList()));
			return LazyComp.lazy(factory, setValue, takeValue);  
		}

		/**
		 * Example: one selected item gives that item; zero or two give empty.
		 */
		public Optional<T> optValue() {
			Optional<List<T>> value = editField.value();
			if (value.isPresent() && value.get().size() == 1)
				return Optional.of(value.get().get(0));
			else
				return Optional.empty();
		}

		/**
		 * The default is checked first, so this throws even when exactly one item is selected.
		 */
		public T value() {
			if (defaultValue == null)
				throw new IllegalStateException("Default value is undefined");
			
			return optValue().orElse(defaultValue);
		}

		/**
		 * Empty list when nothing is selected.
		 */
		public List<T> multiValue() {
			return editField.value().orElse(Collections.<T>emptyList());
		}
	
		/**
		 * Only the edit label's text changes; the view label keeps its text.
		 */
		public void set(String label, List<T> values) {
			editLabel.with(l -> l.setText(label));
			set(values);
		}
	
		public void set(List<T> values) {
			editField.set(values);
			updateView(values);
		}

		public void set(T item) { 
			set(Collections.singletonList(item));
		}
		
		public void set(Optional<T> item) { 
			set(StreamUtils.toList(item));
		}
		
		/**
		 * Unchecked cast lets chained calls keep the caller's Lookup subtype.
		 */
		@SuppressWarnings("unchecked")
		public <S extends Lookup<T>> S withDefault(T value) {
			defaultValue = value;
			return (S) this;
		}

		@Override
		protected String toString(Optional<List<T>> values) {
			// Example: items A and B give "A, B"; absent gives an empty string.
			return values.map(vals -> Joiner.on(", ").join(StreamUtils.map(vals, Object::toString))).orElse("");
		}
	
		/**
		 * Built from value(), not the joined list, so it needs a default and shows a single item.
		 */
		public String stringValue() {
			return value().toString();
		}
	
		/**
		 * Wraps value() with CollectionUtils.list; with several items selected, optValue is empty
		 * and value() yields the default.
		 */
		@Override public List<T> getValue() {
			return CollectionUtils.list(value());
		}
	
		@Override public void setValue(List<T> v) {
			set(v);
		}
	
		/**
		 * An empty Optional becomes an empty list, which the getter then reads back as absent.
		 */
		@Override public void clear() {
			set(Optional.empty());
		}
	}
	
	/**
	 * Runs once, when the overlay is created; editFontSize touches only the edit label and editor,
	 * so the overlay gets a custom edit size only here.
	 */
	private DefaultOverlayable createOverlay(LazyComp<C, V> edit, Function<C, DefaultOverlayable> overlayFactory) {
		DefaultOverlayable overlay = overlayFactory.apply(edit.get());

		// apply the custom edit font size to the overlay component as well
		if (customEditFontSize != 0)
			Swing.setFontSize(overlay.getOverlayComponents()[0], customEditFontSize);
		
		return overlay;
	}
	
	/**
	 * Entry point that subclasses call after set so the view text follows the editor.
	 */
	protected void updateView(Optional<V> value) {
		setViewText(value);
	}
	
	/**
	 * Optional.of throws NullPointerException on a null value.
	 */
	protected void updateView(V value) {
		updateView(Optional.of(value));
	}

	/**
	 * 14-point view size; the return type is inferred from the caller's assignment.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Field<C, V>> T mediumView() {
		return viewFontSize(14); 
	}
	
	@SuppressWarnings("unchecked")
	public <T extends Field<C, V>> T mediumEdit() {
		return editFontSize(14);
	}
	
	@SuppressWarnings("unchecked")
	public <T extends Field<C, V>> T largeView() {
		return viewFontSize(16); 
	}
	
	@SuppressWarnings("unchecked")
	public <T extends Field<C, V>> T largeEdit() {
		return editFontSize(16);
	}
	
	/**
	 * Sets the edit size before the view size, so viewFontSize records the already-resized edit
	 * label as its normal size.
	 */
	public <T extends Field<C, V>> T mediumSize() {
		mediumEdit();
		return mediumView();
	}
	
	public <T extends Field<C, V>> T largeSize() {
		largeEdit();
		return largeView();
	}

	/**
	 * Grays the edit label now and stops edit() from turning it black again.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Field<C, V>> T grayLabel() {
		grayLabel = true;
		editLabel.with(MyLabel::grayed);
		
		return (T) this;
	}
	
	@SuppressWarnings("unchecked")
	private <T extends Field<C, V>> T viewFontSize(final int fontSize) {
		customViewFontSize = fontSize;
		editLabel.with(it -> {
			normalLabelFontSize = it.getFont().getSize(); // remember default size 
			it.fontSize(fontSize);				
		});
		viewField.with(it -> Swing.setFontSize(it, fontSize));
		viewLabel.with(it -> Swing.setFontSize(it, fontSize));
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	private <T extends Field<C, V>> T editFontSize(final int fontSize) {
		customEditFontSize = fontSize;
		editLabel.with(it -> it.fontSize(fontSize));				
		editField.with(it -> Swing.setFontSize(it, fontSize));
		return (T) this;
	}
	
	@SuppressWarnings("unchecked")
	public <T extends Field<C, V>> T withEditor(Consumer<C> consumer) {
		with(consumer);
		return (T) this;
	}

	protected void hide() {
		editLabel.hide();
		
		viewField.hide();
		viewLabel.hide();
		
		editField.hide();
		editOverlay.ifPresent(LazyComp::hide);
	}

	/**
	 * Runs only through show() when the mode is View.
	 */
	protected void view() {
		// we don't show edit label unless we have one assigned using label()
		if (singleLabel && isDisplayLabel(editField.value())) {
			editLabel.with(it -> {
				it.grayed();
				if (customViewFontSize != 0)
					it.fontSize(customViewFontSize);
			});
			editLabel.show();
		}
		
		viewField.show();
		viewLabel.show();
		// The view text is read from the editor, so it reflects what was entered in edit mode.
		updateView(editField.value());
		
		editField.hide();
		editOverlay.ifPresent(LazyComp::hide);
	}
	
	/**
	 * Without a renderer nothing happens; with one, the view is rendered again from the editor's
	 * current value.
	 */
	public void rerenderView() {
		viewRenderer.ifPresent(renderer -> updateView(editField.value()));
	}

	protected void edit() {
		// The color resets to black unless grayLabel was called; the custom edit size wins over
		// the remembered normal size, and with neither set the size is left alone.
		editLabel.with(it -> {
			if (!grayLabel)
				it.foreground(Color.BLACK);
			if (customEditFontSize != 0)
				it.fontSize(customEditFontSize);
			else if (normalLabelFontSize != 0)
				it.fontSize(normalLabelFontSize);
		});
		editLabel.show();

		viewField.hide();
		viewLabel.hide();
		
		editField.show();
		editOverlay.ifPresent(LazyComp::show);
	}
	
	/**
	 * Passes the consumer straight to editField.with.
	 */
	private void with(Consumer<C> consumer) {
		editField.with(consumer);
	}

	/**
	 * The mode is stored before show(), so a hidden field applies it later in setVisible(true).
	 */
	public void setMode(FormMode mode) {
		this.mode = mode;
		show();
	}

	/**
	 * Shared by setMode and setVisible; does nothing while the field is hidden.
	 */
	private void show() {
		if (hidden)
			return;
		
		if (mode == FormMode.View)
			view();
		else
			edit();
	}

	/**
	 * Button overrides this to return its view button.
	 */
	public LazyComp viewer() {
		return viewField;
	}

	public LazyComp<MyLabel, String> viewerLabel() {
		return viewLabel;
	}

	/**
	 * Layout code gets the overlay, which wraps the editor, whenever one exists.
	 */
	public LazyComp editor() {
		if (editOverlay.isPresent()) 
			return editOverlay.get();
		else
			return editField;
	}

	@SuppressWarnings("unchecked")
	public <T extends Field<C, V>> T name(String name) {
		this.name = name;
		viewField.setName("view-" + name);
		editField.setName("edit-" + name);
		return (T) this;
	}
	
	@SuppressWarnings("unchecked")
	public <T extends Field<C, V>> T viewRenderer(BiConsumer<MyStyledLabel, Optional<V>> renderer) {
		if (!(this instanceof Field.StyledView))
			throw new IllegalArgumentException("Can't set renderer for non-StyledView field");
		
		this.viewRenderer = Optional.of((label, obj) -> renderer.accept((MyStyledLabel)label, obj));
		return (T) this;
	}
	
	// renderer that ignores the value and renders from the label itself
	@SuppressWarnings("unchecked")
	public <T extends Field<C, V>> T viewRenderer(Consumer<MyStyledLabel> renderer) {
		// Same StyledView check as the other renderer setter.
		if (!(this instanceof Field.StyledView))
			throw new IllegalArgumentException("Can't set renderer for non-StyledView field");
		
		this.viewRenderer = Optional.of((label, obj) -> renderer.accept((MyStyledLabel)label));
		return (T) this;
	}

	/**
	 * Uses the overridable viewer() and editor(), so a Button gets its view button and other
	 * fields get their overlay when they have one.
	 */
	public Comp viewerAndEditor() {
		return NewFormBuilder.combine(viewer(), editor());
	}

	@SuppressWarnings("unchecked")
	public LazyComp<DefaultOverlayable, Void> overlay() {
		return editOverlay.orElseThrow(
				() -> new IllegalArgumentException("Overlay is not defined"));
	}

	@SuppressWarnings("unchecked")
	private void setViewText(Optional<V> obj) {
		Match.match(viewRenderer)
			 .some(renderer -> viewField.with(label -> renderer.accept(label, obj)))
			 .none(() -> viewField.set(toString(obj)));
		
		viewLabel.with(it -> it.setVisible(isDisplayLabel(obj)));
	}

	/**
	 * Example: Text with "" gives false, Int with 0 gives "0" and true, and Checkbox always gives
	 * false.
	 */
	private boolean isDisplayLabel(Optional<V> obj) {
		return obj.isPresent() && !toString(obj).isEmpty();
	}		
}
