/*
 * Receives text messages describing the current phase of a process.
 */
package beans.window;

public interface StateIndicator {

    public void setState(String state);

}
