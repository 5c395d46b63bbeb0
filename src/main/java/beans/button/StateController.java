/*
 * Reads, writes and observes the integer state that StatefulAction uses to pick its transition.
 */
package beans.button;

public interface StateController {

	int getState();
	
	void setState(int state);

	void addListener(StateListener listener);
	
}
