/*
 * Routes exceptions to log4j loggers and, in some overloads, to a user error dialog through
 * Messenger. The logged wrappers pass any thrown Exception to write instead of propagating it.
 */
package util;

import common.base.ExceptionalRunnable;
import common.base.ExceptionalSupplier;
import common.db.EnhancedSqlException;

import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class Log {

	public static void info(String message, Class clazz) {
		Logger.getLogger(clazz).info(message);
	}

	public static void write(Throwable se) {
		if (se == null) {
			return;
		}
		// Takes the second frame's class when the trace has more than one frame, else the first. A
		// class name that cannot be loaded leaves the logger on Log.
		String mainClass = se.getStackTrace().length > 1 ? se.getStackTrace()[1].getClassName() : se.getStackTrace()[0].getClassName();
		Class aclass = Log.class;
		try {
			aclass = Class.forName(mainClass);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		handleException(Logger.getLogger(aclass), se);
	}

	public static void handleException(Logger log, Throwable e) {
		if (log != null) {
			String message = e.getMessage();
			if (e instanceof EnhancedSqlException) {
				// For EnhancedSqlException, the SQL text is appended on a new line after the
				// message.
				message += "\n" + ((EnhancedSqlException) e).getSql();
			}
			log.error(message, e);
		}
	}

	public static void handleException(Logger log, Exception e, String message) {
		handleException(log, e);
		Messenger.error(message);
	}

	public static void handleException(Logger log, Exception e, String messageForLog, String messageForUser) {
		handleException(log, e);
		// This second log entry has no stack trace and puts the log-only note after the
		// exception's message.
		if (log != null) {
			log.error(e.getMessage() + "\n" + messageForLog);
		}
		if (messageForUser != null) {
			// The dialog always runs on the event dispatch thread, queued there when called from
			// another thread.
			if (SwingUtilities.isEventDispatchThread()) {
				Messenger.error(messageForUser);
			} else {
				SwingUtilities.invokeLater(() -> Messenger.error(messageForUser));
			}
		}
	}

	public static void handleException(Logger log, String messageForLog, Exception e) {
		Log.handleException(log, e, messageForLog, null);
	}

	public static void logged(ExceptionalRunnable r) {
		try {
			r.run();
		} catch (Exception e) {
			write(e);
		}
	}

	/**
	 * Nothing runs until get is called on the returned supplier. A failure is logged, and the
	 * fallback supplier's value is returned.
	 */
	public static <T> Supplier<T> logged(ExceptionalSupplier<T> s, Supplier<T> onException) {
		return () -> {
			try {
				return s.get();
			} catch (Exception e) {
				write(e);
				return onException.get();
			}
		};
	}

}
