/*
 * Distinguishes catalog forms from single forms; FormKey.oneInstanceOnly treats each differently.
 */
package forms;

public enum FormMode {
  CATALOG,
  FORM
}
