/*
 * Single success callback, extended by DoneListener with completion and cancellation.
 */
package beans.progress.old;

public interface SucceededListener {
	
	void succeeded();
	
}
