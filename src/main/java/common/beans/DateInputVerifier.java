package common.beans;

import common.swing.component.field.date.BasicDateField;
import common.swing.util.Colors;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Date;
import java.util.Optional;

import javax.swing.text.JTextComponent;

import util.datetime.DateUtil;

/**
 * Checks the date of a BasicDateField against a range of years. An empty field, where the date is
 * null, counts as valid.
 */
public class DateInputVerifier extends InputVerifier {
    private final int minYear, maxYear;
    private BasicDateField field;

    /**
     * Creates a new date input verifier. So if the input date is out of bounds,
     * the text field will be marked as error and will show an error label
     * with an error message, that says that the date is invalid.
     * @param minYear the minimal accepted year
     * @param maxYear the maximal accepted year
     * @param errorMessage the error message to display
     */
    public DateInputVerifier(int minYear, int maxYear, String errorMessage) {
        super(errorMessage);
        this.minYear = minYear;
        this.maxYear = maxYear;
    }
    
    public DateInputVerifier install(BasicDateField field) {
        this.field = field;
        // Checks on every change and on focus loss. On focus gain the error is hidden, so it is
        // not shown while the user is typing.
        field.addChangeListener(e -> check());
        field.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                check();
            }
            
            @Override
            public void focusGained(FocusEvent e) {
                hideError(field);
            }
        });
        return this;
    }
    
    private boolean check() {
        // Takes the date even if it is invalid so it can be checked against the year bounds.
        if (isValid(field.getDateAcceptingInvalid())) {
            hideError(field);
            return true;
        }
        else {
            showError(field);
            return false;
        }
    }

    /**
     * Checks if the value in the text field is valid. If it isn't, an error
     * will be displayed.
     * @return <code>true</code> if valid, else <code>false</code>
     */
    public boolean isValid() {
        return check();
    }
    
    private boolean isValid(Date date) {
        return date == null || DateUtil.checkDate(date, minYear, maxYear);
    }
    
    @Override
    public void showError(JTextComponent invalidComponent) {
        invalidComponent.setForeground(Colors.RED);
        super.showError(invalidComponent);
    }
    
    @Override
    public void hideError(JTextComponent invalidComponent) {
        invalidComponent.setForeground(Color.BLACK);
        super.hideError(invalidComponent);
    }
    
    @Override
    public Optional<VerifiedField> verify() {
        // Returns no error while not installed, so calling verify before install does not fail.
        if (field != null && !isValid(field.getDateAcceptingInvalid()))
            return Optional.of(new VerifiedField(field, errorMessage));
        return Optional.empty();
    }
}
