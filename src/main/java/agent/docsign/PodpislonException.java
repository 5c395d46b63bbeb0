/*
 * Checked exception for failed signing-service calls, with an optional cause.
 */
package agent.docsign;

public class PodpislonException extends Exception {
    public PodpislonException(String msg) {
        super(msg);
    }

    public PodpislonException(String msg, Exception e) {
        super(msg, e);
    }
}
