package beans.field;

import common.swing.component.field.LeftAlignedField;
import common.swing.component.field.LocaleManager;
import common.swing.component.field.LocaleSupporting;
import common.swing.component.field.LocaleTextField;
import common.swing.component.field.NumberDocument;
import common.swing.util.Swing;

import java.util.Locale;

import javax.swing.JComponent;

@Deprecated
public class NumberField extends LocaleTextField implements LocaleSupporting, LeftAlignedField {
    private boolean showZero;

    {
        init();
    }

    /**
     * Uses the shared default number document; the other constructors build their own with sign
     * and length limits.
     */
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
     * Returns 0 when the text is null or does not parse as an int, so an empty field and a literal
     * zero read the same.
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

    /**
     * Replaces any earlier locale manager with a new one for this locale and returns this field
     * for chaining.
     */
    @Override
    public JComponent setMyLocale( Locale locale) {
        localeManager = new LocaleManager( locale);
        return this;
    }

    public void setInt( int n) {
        setText( String.valueOf( n) );
    }

    public boolean showZero() {
        return showZero;
    }

    /**
     * Only stores the flag; nothing in this class reads it except showZero().
     */
    public void setShowZero(boolean showZero) {
        this.showZero = showZero;
    }
}
