/*
 * Single callback with the result and the error, if any, of a finished MySwingWorker.
 */
package common.swing.util;

public interface OldResultListener<T> {
	
	void done(T result, Exception error);
	
}
