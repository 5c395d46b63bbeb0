/*
 * A time field that plugs into the validation framework. It counts as validated and filled only
 * when not clear, and checkRequired marks a clear field with the required-field colour. It passes
 * each value change to registered change listeners after the superclass has handled it.
 * setMyLocale installs a LocaleManager, which then supplies the input context and takes manual
 * keyboard layout settings.
 */
package beans.field;

import common.swing.component.field.LocaleManager;
import common.swing.component.field.LocaleSupporting;
import common.swing.component.field.TimeField;

import java.awt.im.InputContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.UIManager;

import validation.ChangeEvent;
import validation.ChangeListener;
import validation.InputValidating;
import validation.InputValidator;

public class ValidatedTimeField extends TimeField implements InputValidating, LocaleSupporting {
    private List<ChangeListener> changeListeners = new ArrayList<>();
    private LocaleManager localeManager;

    @Override
    public void checkRequired() {
        if ( isClear()) {
            // A clear field gets the required-field colour; otherwise the look-and-feel default
            // background is restored.
            setBackground( InputValidator.REQUIRED_FIELD_BACKGROUND_COLOR);
        }
        else {
            setBackground( UIManager.getColor( "TextField.background"));
        }
    }
    
    @Override
    public void addChangeListener( ChangeListener listener) {
        // The same listener can be added twice and will then be notified twice.
        changeListeners.add( listener);
    }

    @Override
    public void removeChangeListener( ChangeListener listener) {
        if ( changeListeners.contains( listener)) {
            // Only the first occurrence is removed.
            changeListeners.remove( listener);
        }
    }

    @Override
    @SuppressWarnings( "Convert2streamapi")
    protected void fireValueChanged() {
        super.fireValueChanged();
        if (changeListeners != null) {
            for (ChangeListener listener : changeListeners) {
                // Each listener gets its own ChangeEvent with this field as the source, in
                // registration order.
                listener.controlValueChanged( new ChangeEvent( this));
            }
        }
    }

    @Override
    public boolean isValidated() {
        // isValidated and isFilled both simply negate isClear.
        return !isClear();
    }

    public boolean isFilled() {
        return !isClear();
    }
    
    @Override
    public boolean isMyLocaleSet() {
        return localeManager != null;
    }

    @Override
    public JComponent setMyLocale( Locale locale) {
        localeManager = new LocaleManager( locale);
        return this;
    }

    @Override
    public void setManualKeyboardLayout( boolean b) {
        if (localeManager != null) {
            localeManager.setManualKeyboardLayout( b);
        }
    }

    @Override
    public InputContext getInputContext() {
        if (localeManager != null) {
            return localeManager.getInputContext();
        }
        return super.getInputContext();
    }
}
