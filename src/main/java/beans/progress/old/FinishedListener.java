/*
 * Adapter with an empty done(), so subclasses implement only succeeded() and cancelled().
 */
package beans.progress.old;

public abstract class FinishedListener implements DoneListener {

	public void done() {
	}

}
