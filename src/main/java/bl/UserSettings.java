/*
 * Per-user configuration read through AbstractConfiguration from the user_settings table, limited
 * to rows whose user column equals the current user; the shared instance comes from the running
 * KernelApplication.
 */
package bl;

import common.swing.util.Swing;

import core.AbstractApplication;
import core.KernelApplication;

import org.jdesktop.application.Application;

public class UserSettings extends AbstractConfiguration{
    public static final int LARGE_FONT_SIZE=12;
    public static boolean isManualKeyboardLayout() {
        return self().getBoolean("manual_keyboard_layout");
    }

    protected String getTableName() {
        return "user_settings";
    }

    protected String getCondition() {
        return "[user] = "+BL.self().getUser();
    }

    public static UserSettings self(){
        return ((KernelApplication) Application.getInstance()).getUserSettings();
    }

    /**
     * Zero means unset at each step: an application-wide size wins, then the stored font_size,
     * then the Swing default size.
     */
    public static int getFontSize() {
        int fontSize=AbstractApplication.fontSize; 
        if (fontSize == 0) {
            fontSize= self().getInt("font_size");
        }
        return fontSize==0 ? Swing.defaultFontSize() : fontSize;
    }
}
