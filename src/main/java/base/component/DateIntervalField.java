/*
 * A combobox of preset date intervals that passes each choice to the onChange callback as a
 * LocalDateInterval. Choosing UserDefined opens a popup with two date fields. If a custom range is
 * already stored, it shows the pencil button instead, which reopens that popup. Confirming a
 * complete range stores from and till, calls onChange and repaints, so the UserDefined row shows
 * the range. lastSelected remembers the last preset other than AllTime and UserDefined, and
 * selectLast and a cancelled first popup both fall back to it.
 */
package base.component;

import base.Dict;
import base.model.DateInterval;

import beans.field.DateField;

import com.jidesoft.popup.JidePopup;

import common.base.date.DateUtils;
import common.date.LocalDateInterval;
import common.swing.component.MyButton;
import common.swing.component.MyLabel;
import common.swing.component.combobox.MyCombobox;
import common.swing.form.ComponentBar;
import common.swing.quickedit.QuickEdit;
import common.swing.util.PopupMenuCancelledAdapter;
import common.swing.util.Swing;

import java.time.LocalDate;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;

public class DateIntervalField extends MyCombobox<DateInterval> {

    private final Consumer<LocalDateInterval> onChange;
    /**
     * Starts as Today, so a fallback exists before the user picks any preset.
     */
    private DateInterval lastSelected = DateInterval.Today;
    private ImageIcon icon = new ImageIcon(DateIntervalField.class.getResource("resources/pencil.png"));
    /**
     * Built on the first showChooser and reused afterwards, together with its date fields.
     */
    JidePopup intervalPopup;
    /**
     * Hidden until a custom range exists; it reopens the popup so the range can be edited.
     */
    MyButton chooseIntervalButton = MyButton.iconButton(icon, Dict.$("chooseInterval"), this::showChooser).hidden();
    /**
     * Both stay empty until the first confirmed custom range, and intervalChosen sets them
     * together.
     */
    private Optional<LocalDate> from = Optional.empty();
    private Optional<LocalDate> till = Optional.empty();

    public static DateIntervalField create(DateInterval selectedInterval, Consumer<LocalDateInterval> onChange) {
        return new DateIntervalField(selectedInterval, onChange);
    }

    private DateIntervalField(DateInterval selectedInterval, Consumer<LocalDateInterval> onChange) {
        this.onChange = onChange;
        width(160);
        Swing.addInlineComponents(this, 15, 0, chooseIntervalButton);
        addAll(DateInterval.values());
        // Changes the row text only for UserDefined, only while it is selected and only once both
        // dates are stored, showing "from – till"; separators follow UserDefined and
        // LastFortnight.
        addSeparatorsAfter((label, item) -> {
            if (item == DateInterval.UserDefined && item == getSelected() && from.isPresent() && till.isPresent()) {
                label.setText(DateUtils.format(from.get()) + " \u2013 " + DateUtils.format(till.get()));
            }
        }, DateInterval.UserDefined, DateInterval.LastFortnight);
        // Shows every interval at once, without a scrollbar.
        setMaximumRowCount(DateInterval.values().length);
        setSelected(selectedInterval);
        onSelectionChange(e -> {
            if (e == DateInterval.UserDefined) {
                // Re-selecting UserDefined with a stored range only reveals the button and does
                // not call onChange again.
                if (this.from.isPresent() && this.till.isPresent()) {
                    chooseIntervalButton.setVisible(true);
                } else showChooser();
            } else {
                onChange.accept(e.toLocalDateInterval());
                chooseIntervalButton.setVisible(false);
                // Neither AllTime nor UserDefined is remembered, so selectLast and the popup
                // cancel fall back only to other presets.
                if (e != DateInterval.AllTime) lastSelected = e;
            }
        });
    }

    public void selectLast() {
        setSelected(lastSelected);
    }

    private void showChooser() {
        if (intervalPopup == null) {
            intervalPopup = createDateChooser();
        }
        intervalPopup.showPopup(this);
    }

    private JidePopup createDateChooser() {
        DateField fromField = new DateField();
        DateField tillField = new DateField();
        Stream.of(fromField, tillField).forEach(e -> e.setHighlightRequired(true));
        Runnable chooseInterval = () -> {
            // Applies the range only when both fields are filled; otherwise it highlights the
            // empty fields and leaves the popup open.
            if (fromField.isFilled() && tillField.isFilled()) {
                intervalPopup.hidePopup();
                intervalChosen(fromField.getLocalDate(), tillField.getLocalDate());
            } else {
                fromField.checkRequired();
                tillField.checkRequired();
            }
        };
        ComponentBar componentBar = ComponentBar.of(fromField, MyLabel.label("–"), tillField, MyButton.button("   OK   ", chooseInterval).fieldSized());
        componentBar.setBorder(BorderFactory.createEmptyBorder(7, 9, 7, 9));
        JidePopup jidePopup = QuickEdit.createPopup(componentBar, this);
        jidePopup.setFocusable(true);
        jidePopup.addPopupMenuListener(PopupMenuCancelledAdapter.onCancel(() -> {
            // Reverts the selection only if no range was ever confirmed, so the box does not stay
            // on UserDefined with nothing behind it.
            if (!from.isPresent() && !till.isPresent()) setSelected(lastSelected);
        }));
        return jidePopup;
    }

    private void intervalChosen(Optional<LocalDate> from, Optional<LocalDate> till) {
        this.from = from;
        this.till = till;
        if (from.isPresent() && till.isPresent()) {
            chooseIntervalButton.setVisible(true);
            onChange.accept(new LocalDateInterval(from.get(), till.get()));
            Swing.repaint(this);
        }
    }

    public LocalDateInterval getLocalDateInterval() {
        if (getSelected() == DateInterval.UserDefined) {
            // A UserDefined selection without a stored range falls back to the wide fixed bounds
            // written here.
            LocalDate from = this.from.orElseGet(() -> LocalDate.of(1900, 1, 1));
            LocalDate till = this.till.orElseGet(() -> LocalDate.of(2100, 1, 1));
            return new LocalDateInterval(from, till);
        }
        else return getSelected().toLocalDateInterval();
    }
}
