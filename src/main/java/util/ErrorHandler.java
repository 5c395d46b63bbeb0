/*
 * Logs errors and shows SQL errors to the user through Messenger.
 */
package util;

import core.forms.AbstractForm;

import java.awt.Component;
import java.sql.SQLException;
import java.util.function.Consumer;

public class ErrorHandler {
    public static void process(SQLException e, ErrorContext context, AbstractForm parentForm) {
        Log.write(e);
        Messenger.error(e, parentForm);
    }
    /**
     * The returned handler logs any Throwable but shows a message only for an SQLException,
     * parented to container.
     */
    public static Consumer<Throwable> defaultErrorHandler(Component container) {
        return e -> {
            Log.write(e);
            if (e instanceof SQLException)
                Messenger.error((SQLException)e, container);
        };
    }
}
