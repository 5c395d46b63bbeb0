/*
 * Performs an Action within a form context and returns its result.
 */
package bl;

import forms.FormContext;

public interface ActionHandler {

    public Object perform(Action action, FormContext context);

}
