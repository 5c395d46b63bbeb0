/*
 * Couples a from date field, an until date field and an editable duration combo box, so that
 * editing one updates the others, counting duration in nights or inclusive days. Every listener
 * funnels into syncDates, which syncLock keeps from re-entering while its own setters fire more
 * change events. In DEPENDENT_UNTIL a typed duration moves the until date; in DEPENDENT_UNIT the
 * duration follows the dates and the box is editable only while a date is missing. getFullPanel or
 * getDatesPanel must run before the label getters and setVisible have anything to act on.
 */
package tourism.beans;

import beans.field.DateField;

import common.base.date.DateUtils;
import common.base.util.MyResources;
import common.swing.Resources;
import common.swing.form.ComponentBar;
import common.swing.util.Colors;
import common.swing.util.Swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import util.datetime.DateUtil;

import validation.ChangeEvent;
import validation.ChangeListener;

/**
 * Дата "с" ... дата "по" ... (кол-во ночей)
 */

public class PeriodPanel {
    private JLabel untilLabel;
    private JLabel fromLabel;
    private JPanel panel;
    private boolean shortLabel;
    public final DateField from;
    public final DateField until;
    /**
     * Holds the duration text; its list offers preset lengths for the chosen unit.
     */
    private final JComboBox unitBox;


    public static enum Unit {
        NIGHTS, DAYS
    }

    ;
    private JLabel nightsOrDaysLabel;
    private Unit unit;

    public static enum Mode {
        DEPENDENT_UNTIL,
        DEPENDENT_UNIT
    }

    ;
    /**
     * The five-argument constructor sets its mode only after the chained constructor's initial
     * sync has already run in DEPENDENT_UNIT.
     */
    private Mode mode = Mode.DEPENDENT_UNIT;

    public PeriodPanel() {
        this(new DateField(), new DateField());
    }

    public PeriodPanel(DateField from, DateField until) {
        this(from, until, Unit.NIGHTS);
    }

    public PeriodPanel(DateField from, DateField until, Unit unit) {
        this(from, until, unit, false);
    }

    /**
     * Fields are assigned before initControls attaches listeners to them; the initial syncDates
     * fills the duration when both dates already hold values.
     */
    public PeriodPanel(DateField from, DateField until, Unit unit, boolean shortLabel) {
        this.unit = unit;
        this.shortLabel = shortLabel;
        if (Unit.DAYS.equals(this.unit)) {
            unitBox = new JComboBox(new String[]{"8", "10", "11", "12", "13", "15"});
            nightsOrDaysLabel = new JLabel(getDayLabel(7));
        } else if (Unit.NIGHTS.equals(this.unit)) {
            unitBox = new JComboBox(new String[]{"7", "9", "10", "11", "12", "14"});
            nightsOrDaysLabel = new JLabel(getNightLabel(7));
        } else {
            unitBox = null;
        }

        this.from = from;
        this.until = until;

        initControls();
        syncDates(this.from);
        this.from.setDependent(this.until);
    }

    /**
     * Short mode uses a fixed abbreviation; otherwise the resource text receives the count, so the
     * wording can depend on the number.
     */
    private String getNightLabel(int val) {
        return (shortLabel) ? "\u043d." : MyResources.getText("nights", val, PeriodPanel.class);
    }

    private String getDayLabel(int val) {
        return (shortLabel) ? "\u0434\u043d." : MyResources.getText("days", val, PeriodPanel.class);
    }

    public PeriodPanel(DateField from, DateField until, Unit unit, boolean shortLabel, Mode mode) {
        this(from, until, unit, shortLabel);
        this.mode = mode;
    }

    /**
     * Affects only labels produced afterwards, such as at the next updateUnitLabel, not the text
     * set in the constructor.
     */
    public PeriodPanel useShortLabel() {
        shortLabel = true;
        return this;
    }

    private void initControls() {
        // Starts with an empty duration, so getNightCount returns null until the user or a date
        // calculation supplies one.
        unitBox.setSelectedItem(null);


        from.setCanBeCleared(true);
        until.setCanBeCleared(true);

        from.addChangeListener(new ChangeListener() {
            public void controlValueChanged(ChangeEvent e) {
                syncDates(from);
            }
        });

        until.addChangeListener(new ChangeListener() {
            public void controlValueChanged(ChangeEvent e) {
                syncDates(until);
            }
        });

        //Ввод продолжительности
        unitBox.setEditable(true);
        // Narrows the box to a font-scaled width of 40 while keeping its natural height.
        unitBox.setPreferredSize(new Dimension(Swing.scaleByFontSize(40), (int) unitBox.getPreferredSize().getHeight()));


        // With a text editor every document change resyncs, but only in DEPENDENT_UNTIL; otherwise
        // a key listener resyncs on each typed key regardless of mode.
        if (JTextComponent.class.isInstance(unitBox.getEditor().getEditorComponent())) {

            ((JTextComponent) unitBox.getEditor().getEditorComponent()).getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    sync();
                }

                public void removeUpdate(DocumentEvent e) {
                    sync();
                }

                public void changedUpdate(DocumentEvent e) {
                    sync();
                }

                private void sync() {
                    if (Mode.DEPENDENT_UNTIL.equals(mode)) {
                        syncDates(unitBox);
                    }
                }
            });
        } else {
            unitBox.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
                public void keyTyped(KeyEvent e) {
                    syncDates(unitBox);
                }
            });
        }

        //Enter в combobox - заставляет календарь пересчитать даты
        unitBox.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent e) {
                int modForEnterInComboBox = 0;
                // Reacts only to Enter without modifiers, forcing a recalculation from the typed
                // duration.
                if (e.getModifiers() == modForEnterInComboBox && e.getKeyChar() == '\n') {
                    syncDates(unitBox);
                }
            }
        });

        unitBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                syncDates(unitBox);
            }
        });
    }

    public JComboBox getUnitBox() {
        return unitBox;
    }

    public JLabel getUnitLabel() {
        return nightsOrDaysLabel;
    }

    /**
     * Дата "с" (и кнопка-календарь) ... дата "по" ... (кол-во ночей)
     */
    public JPanel getFullPanel() {
        // Creates fresh labels on each call and refreshes the unit label before laying out the
        // bar; fromLabel is assigned only here.
        untilLabel = Resources.createLabel("label.until", PeriodPanel.class);
        fromLabel = Resources.createLabel("label.from", PeriodPanel.class);
        updateUnitLabel();
        panel = new ComponentBar(fromLabel, from, untilLabel, until, unitBox, nightsOrDaysLabel);
        return panel;
    }

    /**
     * Дата ... дата "по" ... (кол-во ночей)
     */
    public JPanel getDatesPanel() {
        // Omits the from label, so getFromLabel stays null unless getFullPanel was called.
        untilLabel = Resources.createLabel("label.until", PeriodPanel.class);
        panel = new ComponentBar(from, untilLabel, until, unitBox, nightsOrDaysLabel);
        return panel;
    }

    /**
     * Set while syncDates runs, so updates it makes, which fire listeners that call syncDates
     * again, return at once.
     */
    private boolean syncLock = false;

    private void syncDates(Component sender) {

        if (syncLock) {
            return;
        }
        syncLock = true;

        boolean bothDatesExists = !from.isClear() && !until.isClear();
        Integer nights = getNightCount();

        // With both dates and a duration, an edit of until recomputes the duration; any other
        // sender moves until: 7 nights from day D gives D+7, 8 days gives D+7.
        if (Mode.DEPENDENT_UNTIL.equals(mode)) {
            if (bothDatesExists) {
                if (nights != null) {
                    if (sender == until) {
                        calcUnitValue(sender);
                    } else {
                        until.setJavaDate(DateUtils.shift(from.getDate(), nights - dayHandicap()));
                    }
                } else {
                    calcUnitValue(sender);
                }
            } else {
                // With a date missing, the known date and the duration fill the other; if until is
                // still empty the duration is cleared unless the box itself is the sender.
                if (nights != null) {
                    calcEmptyDate(sender, nights);
                    if (until.isClear() && unitBox != sender) {
                        clearUnit();
                    }
                }
            }
        } else {
            if (bothDatesExists) {
                calcUnitValue(sender);
            } else {
                if (nights != null) {
                    calcEmptyDate(sender, nights);
                    if (from.isClear() || until.isClear()) {
                        if (unitBox != sender) {
                            clearUnit();
                        }
                    }
                }
            }
            // With both dates set the duration is derived from them, so the box is enabled only
            // while a date is missing.
            unitBox.setEnabled(from.isClear() || until.isClear());
        }
        updateUnitLabel();

        syncLock = false;
    }

    private void clearUnit() {
        unitBox.getEditor().setItem("");
    }

    /**
     * Falls back to 7 for the label's count when the duration cannot be parsed.
     */
    private void updateUnitLabel() {
        Integer nights = getNightCount();
        int c = 7;
        if (nights != null) {
            c = (int) nights;
        }

        String label = Unit.DAYS.equals(unit) ? getDayLabel(c) : getNightLabel(c);
        nightsOrDaysLabel.setText(label);
    }

    /**
     * Extends from forward when possible, otherwise derives from back from until; each date is
     * written only when the sender is a different component than the date being written.
     */
    private void calcEmptyDate(final Component sender, Integer nights) {

        if (!from.isClear() && sender != until) {
            until.setJavaDate(DateUtils.shift(from.getDate(), nights - dayHandicap()));
        } else {
            if (!until.isClear() && sender != from) {
                from.setJavaDate(DateUtils.shift(until.getDate(), -(nights - dayHandicap())));
            }
        }
    }

    /**
     * Skipped when the box is the sender, so recalculation does not overwrite text being typed.
     */
    private void calcUnitValue(final Component sender) {
        if (sender == unitBox) {
            return;
        }

        // Day units add one to count both ends: until 7 days after from gives 7 nights or 8 days;
        // a negative result marks both fields red and clears the duration.
        int days = DateUtil.delta(until.getDate(), from.getDate()) + dayHandicap();
        if (days < 0) {
            from.setForeground(Colors.RED);
            until.setForeground(Colors.RED);
            clearUnit();
        } else {
            from.setForeground(UIManager.getColor("TextField.foreground"));
            until.setForeground(UIManager.getColor("TextField.foreground"));
            unitBox.getEditor().setItem(days);
        }
    }

    private int dayHandicap() {
        return Unit.DAYS.equals(unit) ? 1 : 0;
    }

    /**
     * Returns null for empty or non-numeric editor text, such as the empty string clearUnit
     * writes.
     */
    private Integer getNightCount() {
        Integer night = null;
        if (unitBox.getEditor().getItem() != null) {
            try {
                night = Integer.parseInt(unitBox.getEditor().getItem().toString());
            } catch (NumberFormatException e) {
            }
        }
        return night;
    }

    public JLabel getFromLabel() {
        return fromLabel;
    }

    public JLabel getUntilLabel() {
        return untilLabel;
    }

    /**
     * Does nothing until one of the panel builders has run.
     */
    public void setVisible(boolean visible) {
        if (panel != null) {
            panel.setVisible(visible);
        }
    }
}
