/*
 * An integer entry field whose NumberDocument limits the input, optionally to non-negative values
 * and to a maximum length. Values are read through getInt, which turns empty or unparsable text
 * into 0. Values are written through setText, which blanks a "0" once hideZero has been called.
 * The fluent methods set width, bounds, a hint overlay and listeners, and return the field for
 * chaining. validateValue checks getInt against the stored bounds and recolours the background.
 * Locale support replaces the inherited localeManager field with a new LocaleManager.
 */
package beans.field;

import com.jidesoft.swing.DefaultOverlayable;

import common.swing.component.field.LeftAlignedField;
import common.swing.component.field.LocaleManager;
import common.swing.component.field.LocaleSupporting;
import common.swing.component.field.LocaleTextField;
import common.swing.component.field.NumberDocument;
import common.swing.util.Colors;
import common.swing.util.Swing;

import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.event.DocumentListener;

@Deprecated
public class NumberField extends LocaleTextField implements LocaleSupporting, LeftAlignedField {
    private boolean showZero;

    {
        // The instance initializer runs in every constructor right after super(...), so each field
        // gets the default width of 50 whichever constructor is used.
        init();
    }

    public NumberField() {
        super( NumberDocument.getDefault(), "", 0);
    }

    public NumberField( boolean nonNegative) {
        super( NumberDocument.builder().setNonNegative(nonNegative).build(), "", 0);
    }

    public NumberField( boolean nonNegative, int length ) {
        super( NumberDocument.builder()
                        .setNonNegative( nonNegative )
                        .setMaxLength( length)
                        .build(),
                "", 0);
    }

    private void init() {
        Swing.setWidth( this, 50);
    }

    /**
     * parseInt does not trim and rejects empty text and values outside the int range, so " 12",
     * "", "abc" and "99999999999" all come back as 0; a hidden zero, which is empty text, also
     * reads as 0.
     */
    public int getInt() {
        int num = 0;
        try {
            if (getText() != null) {
                num = Integer.parseInt(getText());
            }
        }
        catch (NumberFormatException e) {
        }
        return num;
    }

    public void setManualKeyboardLayout( boolean b) {
        if (localeManager != null) {
            localeManager.setManualKeyboardLayout( b);
        }
    }

    @Override
    public JComponent setMyLocale( Locale locale) {
        // A new manager replaces the old one, so a manual keyboard layout set earlier is not
        // carried over.
        localeManager = new LocaleManager( locale);
        return this;
    }

    public void setInt( int n) {
        // This goes through the overridden setText, so setInt(0) leaves the field empty after
        // hideZero.
        setText( String.valueOf( n) );
    }

    public boolean showZero() {
        return showZero;
    }

    public void setShowZero(boolean showZero) {
        this.showZero = showZero;
    }

    private boolean zeroHidden;
    private Integer min, max;

    public static NumberField create() {
        return new NumberField();
    }

    public static NumberField withNonNegativeInts() {
        return new NumberField( true);
    }

    public static NumberField withMaxLength( int maxLength) {
        return new NumberField( false, maxLength);
    }

    /**
     * A field whose value validateValue() checks against [min, max].
     */
    public static NumberField bounded( int min, int max) {
        // Bounds are only stored here; nothing stops typing outside them, and validateValue has to
        // be called to check.
        return create().bounds( min, max);
    }

    public NumberField bounds( int min, int max) {
        this.min = min;
        this.max = max;
        return this;
    }

    /**
     * Checks the value against the bounds, if any, and marks an out-of-range field pale red.
     */
    public boolean validateValue() {
        int v = getInt();
        // bounds always sets min and max together, so a non-null min means max is set too. With no
        // bounds every value passes. Example: with bounds(1, 10) and text "abc", v is 0 and the
        // check fails.
        boolean valid = min == null || (v >= min && v <= max);
        // A valid value goes back to the look-and-feel default background rather than any colour
        // set earlier.
        setBackground( valid ? UIManager.getColor( "TextField.background") : Colors.PALE_RED);
        return valid;
    }

    /**
     * From now on a zero value is shown as an empty field; getInt() still reads it as 0.
     */
    public NumberField hideZero() {
        zeroHidden = true;
        // setText only filters later calls, so a "0" already shown is cleared here.
        if ( "0".equals( getText())) {
            setText( "");
        }
        return this;
    }

    @Override
    public void setText( String text) {
        // Only the exact string "0" is blanked; "00" or " 0" pass through unchanged.
        super.setText( zeroHidden && "0".equals( text) ? "" : text);
    }

    public NumberField width( int width) {
        Swing.setWidth( this, width);
        return this;
    }

    public String text() {
        // Unlike getInt, this trims, so notEmpty treats whitespace-only text as empty.
        return getText().trim();
    }

    public boolean notEmpty() {
        return !text().isEmpty();
    }

    public DocumentListener onChange( Consumer<String> listener) {
        // The listener is returned so the caller can remove it later.
        return Swing.installChangeListener( this, listener::accept);
    }

    public NumberField onEnterPress( Runnable action) {
        // JTextField fires its action listeners when Enter is pressed.
        addActionListener( e -> action.run());
        return this;
    }

    /**
     * Wraps the field in an overlay showing the hint at its left edge while the text is empty.
     */
    public DefaultOverlayable withHint( String hint) {
        // Whether the text is empty is read once, when the wrapper is built.
        return Swing.hintAtLeft(this, hint, getText().isEmpty());
    }
}
