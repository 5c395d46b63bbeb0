/*
 * Reads the string stored under the "object" key of actions built by the application framework.
 */
package beans;

import javax.swing.Action;

import org.jdesktop.application.ApplicationAction;

/** Action utilitary methods. */
public class ActionUtils {

    public static final String OBJECT_KEY = "object";

    /** Gets Action related object setting. */
    public static String getObject(Action action) {
        String object = null;
        if (action instanceof ApplicationAction) {
            // Other action types keep null. A non-String value under the key throws
            // ClassCastException.
            object = (String) ((ApplicationAction) action).getValue(OBJECT_KEY);
        }
        return object;
    }

}
