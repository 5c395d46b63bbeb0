/*
 * Shows an age in whole years in a dark gray label. The text is recomputed from a bound DateField
 * on each of its changes and can be wrapped in parentheses.
 */
package base.util;

import base.Dict;

import beans.field.DateField;

import common.date.Date;
import common.swing.component.MyLabel;
import common.swing.util.Colors;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;

/** Number of years label. */
public class AgeLabel extends MyLabel {
    /**
     * Once set by inParentheses(), every later date update wraps its text in parentheses.
     */
    private boolean inParentheses;

    public static AgeLabel create() {
        return (AgeLabel) new AgeLabel().foreground(Colors.GRAY_DARKER);
    }

    public static AgeLabel of(DateField field) {
        return create().bindTo(field);
    }

    /** Update age based on date control. */
    public AgeLabel bindTo(DateField field) {
        field.addChangeListener((validation.ChangeListener) e -> updateAge(field.getDate2()));
        return this;
    }

    private void updateAge(Date date) {
        String text = "";
        if (date != null) {
            int age = age(date);
            // An age of zero or less, such as a date less than a year ago or in the future, leaves
            // the text empty.
            if (age > 0) {
                text = Dict.$("years", age);
            }
        }
        setText(inParentheses ? ("(" + text + ")") : text);
    }

    private int age(Date date) {
        // The stored date is converted to a LocalDate in the system zone before the Period to
        // today is taken, so the day boundary follows the local clock.
        LocalDate birthDate = date.getDate().toInstant()
                .atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate today = LocalDate.now();
        Period period = birthDate.until(today);
        int years = period.getYears();
        // number of complete years
        if (birthDate.plusYears(years).isAfter(today)) {
            years--;
        }
        return years;
    }

    public MyLabel inParentheses() {
        inParentheses = true;
        // Wraps text already shown, so the label changes at once without waiting for the next date
        // change; the "(" check stops double wrapping.
        if (!getText().isEmpty() && !getText().startsWith("(")) {
            setText("(" + getText() + ")");
        }
        return this;
    }
}
