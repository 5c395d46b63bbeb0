/*
 * Handler called with the pointcut that fired and the current form context.
 */
package bl;

import forms.FormContext;

public interface Processor extends BLHandler {
    public void process (Pointcut pointcut, FormContext context);
}
