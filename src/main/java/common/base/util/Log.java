/*
 * Static log4j wrappers. Exceptions are printed to standard error and logged under a logger chosen
 * from the stack trace. The message methods log under the given class's logger and fall back to
 * standard error when no logger is returned.
 */
package common.base.util;

import java.util.function.Supplier;

import org.apache.log4j.Logger;

public class Log {

    /**
     * Сохранение исключений в файл протокола (log4j)
     */
    public static void write(Throwable e) {
        if (e == null) return;
        // Frame 1 is the caller of the method that created the throwable, so the entry is
        // attributed to that class; a one-frame trace uses frame 0.
        String className = e.getStackTrace().length > 1 ?
            e.getStackTrace()[1].getClassName() : e.getStackTrace()[0].getClassName();
        Class<?> cls = Log.class;
        try {
            // If the class cannot be loaded by name, logging falls back to the Log class logger.
            cls = Class.forName(className);
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }
        handleException(Logger.getLogger(cls), e);
    }

    public static void handleException(Logger logger, Throwable t) {
        t.printStackTrace();
        if (logger != null)
            logger.error(t.getMessage(), t);
    }

    public static void write(String message, Exception e) {
        // Goes only to standard output and standard error, not to log4j.
        System.out.println(message);
        e.printStackTrace();
    }

    public static void write(String message, Class cls) {
        Logger logger = Logger.getLogger(cls);
        if (logger != null)
            logger.error(message);
        else System.err.println(message);
    }

    public static void info(String message, Class cls) {
        Logger logger = Logger.getLogger(cls);
        if (logger != null)
            logger.info(message);
        else System.err.println(message);
    }

    public static void debug(Supplier<String> s, Class cls) {
        Logger logger = Logger.getLogger(cls);
        if (logger != null) {
            // The supplier runs only when debug is enabled, so a costly message is not built
            // otherwise.
            if (logger.isDebugEnabled())
                logger.debug(s.get());
        } else System.err.println(s.get());
    }

    public static void error(String message, Class cls) {
        Logger logger = Logger.getLogger(cls);
        if (logger != null)
            logger.error(message);
        else System.err.println(message);
    }
}
