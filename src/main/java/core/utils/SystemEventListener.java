/*
 * Callback given the data string of a received system event.
 */
package core.utils;

@FunctionalInterface
public interface SystemEventListener {
    void systemEventReceived(String data);
}
