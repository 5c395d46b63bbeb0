/*
 * Immutable bundle of object name, mode, id and context, all set once by the constructor.
 */
package forms;

public class FormOpenParams {
  public final String objName;
  public final FormMode mode;
  public final int id;
  public final FormContext context;

  public FormOpenParams(String objName, FormMode mode, int id, FormContext context) {
    this.objName = objName;
    this.mode = mode;
    this.id = id;
    this.context = context;
  }
}
