/*
 * Callbacks for how a background task ended: result, exception or cancellation.
 */
package beans.progress;

public interface ProgressListener<T> {
    void successful(T result);

    void failed(Exception ex);

    void cancelled();
}
