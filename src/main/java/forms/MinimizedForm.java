/*
 * Panel that only keeps a reference to an AbstractForm, returned unchanged by getForm.
 */
package forms;

import core.forms.AbstractForm;

import javax.swing.JPanel;

public class MinimizedForm extends JPanel {

  private AbstractForm form;

  public MinimizedForm(AbstractForm form) {
    this.form = form;
  }

  public AbstractForm getForm() {
    return form;
  }

}
