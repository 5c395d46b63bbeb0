package util;

/**
 * Last-resort handler for exceptions that escape a thread or the event queue: the exception is
 * logged and shown to the user in an error dialog.
 */
public class RuntimeExceptionHandler implements Thread.UncaughtExceptionHandler {

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		handle(e);
	}

	public static void handle(Throwable e) {
		Log.write(e);
		try {
			String text = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
			Messenger.error("Непредвиденная ошибка:\n" + text);
		} catch (Throwable dialogError) {
			// The dialog itself failed; the original error is already logged.
			dialogError.printStackTrace();
		}
	}
}
