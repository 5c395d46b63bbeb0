/*
 * Callbacks a progress listener invokes when a worker completes or is cancelled.
 */
package beans.progress.old;

public interface DoneListener extends SucceededListener {

	void done();

	void cancelled();

}
