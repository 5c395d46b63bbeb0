/*
 * A text field that uses the application's context menu. Its setMyLocale also turns on manual
 * keyboard layout when the user setting asks for it. ru and en are overridden only to return
 * TextField for chaining.
 */
package beans.field;

import beans.TextComponentContextMenuSupport;

import bl.UserSettings;

import common.swing.Resources;
import common.swing.component.field.ContextMenuSupport;
import common.swing.component.field.MaxLengthControlDocument;
import common.swing.component.field.MyTextField;

import java.awt.Color;
import java.util.Locale;

/** Текстевое поле ввода с поддержкой многоязычности
 */
public class TextField extends MyTextField {
    public static TextField create() {
        return new TextField();
    }

    public static TextField createWithHint( String hint) {
        TextField tf = new TextField();
        tf.installHint(hint);
        return tf;
    }

    public static TextField createWithHint( String key, Class msgResource) {
        // The hint text is looked up by key from the given resource class.
        return createWithHint( Resources.getText( key, msgResource));
    }

    public TextField() {
    }

    public TextField( int maxLen) {
        // The replaced document limits input to maxLen characters.
        setDocument( new MaxLengthControlDocument( maxLen, false, this));
    }

    @Override
    protected ContextMenuSupport installContextMenu() {
        return TextComponentContextMenuSupport.install( this);
    }

    @Override
    public TextField setMyLocale( Locale locale) {
        super.setMyLocale( locale);
        // The setting is only applied when on; a field is never switched back to automatic layout
        // here.
        if ( UserSettings.isManualKeyboardLayout()) {
            setManualKeyboardLayout( true);
        }
        return this;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The background is read before and restored after, so enabling or disabling keeps the
        // field's current background colour.
        Color bg = getBackground();
        super.setEnabled(enabled);
        setBackground( bg);
    }

    @Override
    public TextField ru() {
        super.ru();
        return this;
    }

    @Override
    public TextField en() {
        super.en();
        return this;
    }
}
