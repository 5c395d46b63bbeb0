/*
 * Receives a callback when a fade-out finishes and another when a fade-in finishes.
 */
package beans.panel;

public interface FadeListener {
    void fadeOutFinished();
    void fadeInFinished();
}
