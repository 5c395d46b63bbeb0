/*
 * Success, failure and cancel callbacks all call one empty done hook for subclasses to override.
 */
package beans.progress;

public class AbstractProgressListener<T> implements ProgressListener<T> {
    public void successful(T result) {
        done();
    }

    public void failed(Exception exception) {
        done();
    }

    public void cancelled() {
        done();
    }

    public void done() {
    }
}
