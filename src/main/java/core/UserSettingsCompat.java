package core;

import common.app.model.Compat;

/**
 * Backward compatibility interface for legacy components
 * to use new model.
 * Holds no state itself.
 */
public interface UserSettingsCompat extends Compat {
   /**
    * Flags read by legacy components; each is a plain yes/no switch.
    */
   boolean isAdvancedUser();
   boolean isManualKeyboardLayout();
   boolean isDisableAutoUpdate();
}
