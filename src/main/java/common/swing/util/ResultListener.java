/*
 * Separate success and failure callbacks for a finished MySwingWorker.
 */
package common.swing.util;

public interface ResultListener<T> {
	
	void succeeded(T result);
	
	void failed(Exception error);

}
