/*
 * Lets the user edit personal display and behaviour settings held in a document record, plus an
 * exit-confirmation flag kept in local configuration. The free edition offers a single big-font
 * checkbox, while other editions choose among three font sizes; both write the same font_size
 * value. initControls reads the stored values into the controls. save writes them back, reloads
 * configurations and reapplies the font to the main form when the size changed.
 */
package tourism.user;

import base.Dict;

import common.base.util.EnumUtils;
import common.swing.component.MyCheckbox;
import common.swing.component.combobox.MyCombobox;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Swing;
import common.swing.window.Dialogs;

import config.LocalConfiguration;

import core.AppCore;
import core.KernelApplication;

import document.DocumentForm;

import forms.FormManager;

import java.sql.SQLException;
import java.util.stream.Stream;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.jdesktop.application.Application;

public class UserSettingsForm extends DocumentForm {

    /**
     * Key under which the exit-confirmation flag is kept in LocalConfiguration rather than in the
     * document.
     */
    public static final String CONFIRM_PROGRAM_EXIT = "confirm-program-exit";

    JCheckBox bigFont = createCheckbox("checkbox.bigFont");
    MyCombobox<FontSize> fontSize = MyCombobox.of(FontSize.values()).selectFirst();
    MyCheckbox confirmProgramExit = MyCheckbox.create(Dict.$("confirmProgramExit"));

    boolean bigFontUsed;
    private int fontSizeValue;

    /**
     * Each constant takes its point size from Swing and its display label from the dictionary;
     * toString returns the label so the combo box shows it.
     */
    private enum FontSize {
        Normal(Swing.defaultFontSize()), Big(Swing.largeFontSize()), Bigger(Swing.largerFontSize());

        private final int size;
        private final String label;

        FontSize(int size) {
            this.size = size;
            this.label = EnumUtils.getLabel(this, tourism.Dict.get());
        }

        @Override public String toString() {
            return label;
        }
    }

    @Override public int getMinWidth() {
        return 360;
    }

    @Override protected JPanel build() {
        FormBuilder builder = FormBuilder.oneColumn();
        if (AppCore.isFree()) {
            builder.field(this.bigFont);
        } else {
            builder.field(ComponentBar.of(label("fontSize"), this.fontSize));
        }
        builder.field(getCheckbox("manual_keyboard_layout"));
        builder.separator();
        builder.field(getCheckbox("not_open_default_forms"));
        builder.field(getCheckbox("advanced_user"));
        builder.field(getCheckbox("disable_phone_auto_format"));
        builder.separator();
        builder.field(getCheckbox("disable_auto_update"));
        builder.field(Swing.removeLeftMargin(this.confirmProgramExit));
        builder.separator();
        builder.buttons(createSaveButton(), createCancelButton());
        return builder.getPanel();
    }

    @Override protected void initControls() {
        this.fontSizeValue = this.document.getInt("font_size");
        // In the free edition a stored size of 12 is what counts as the big font.
        this.bigFontUsed = this.fontSizeValue == 12;
        this.bigFont.setSelected(this.bigFontUsed);
        // Picks the constant whose size equals the stored value, falling back to Normal when none
        // matches, for example when 0 is stored.
        FontSize size = Stream.of(FontSize.values()).filter(v -> v.size == this.fontSizeValue).findFirst().orElse(FontSize.Normal);
        this.fontSize.setSelected(size);
        this.confirmProgramExit.setSelected(LocalConfiguration.self.getBoolean(CONFIRM_PROGRAM_EXIT));
    }

    @Override public boolean save() throws SQLException {
        boolean fontSizeChanged;
        // The free edition writes 12 when the box is ticked and 0 otherwise, and only when the
        // choice differs from what was loaded.
        if (AppCore.isFree()) {
            fontSizeChanged = this.bigFontUsed != this.bigFont.isSelected();
            if (fontSizeChanged)
                this.document.setValue("font_size", this.bigFont.isSelected() ? 12 : 0);
        } else {
            // With no selection the size defaults to 11; a changed size is stored and the user is
            // told a restart is needed.
            int fontSize = this.fontSize.selected().map(v -> v.size).orElse(11);
            fontSizeChanged = fontSize != this.fontSizeValue;
            if (fontSizeChanged) {
                this.document.setValue("font_size", fontSize);
                Dialogs.message(tourism.Dict.$("msg.restartNeeded"), getComponent());
            }
        }
        // Configurations are reloaded only after the document is saved so they pick up the new
        // values, and the main form's font is reapplied after that.
        boolean saved = super.save();
        ((KernelApplication) Application.getInstance()).updateConfigurations(conn());
        if (fontSizeChanged)
            FormManager.self.getMainForm().setUserFont();
        // The exit flag is stored locally whatever super.save returned.
        LocalConfiguration.storeValue(CONFIRM_PROGRAM_EXIT, String.valueOf(this.confirmProgramExit.isSelected()));
        return saved;
    }
}
