/*
 * Notified by a state controller when its state may have changed.
 */
package beans.button;

public interface StateListener {

	void stateChanged();
	
}
