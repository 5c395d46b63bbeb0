/*
 * Reads the "advanced_user" boolean from the current user's settings.
 */
package beans.field;

import bl.UserSettings;

public class ReferenceFieldHelper {



    public static boolean isAdvancedUser() {
        return UserSettings.self().getBoolean( "advanced_user");
    }

}
