/*
 * Abstract Form subclass that only passes through the no-argument and name constructors.
 */
package forms;

import core.forms.Form;

import java.awt.HeadlessException;

public abstract class AbstractCustomForm extends Form {
  public AbstractCustomForm() {
  }

  public AbstractCustomForm(String name) throws HeadlessException {
    super(name);
  }
}
