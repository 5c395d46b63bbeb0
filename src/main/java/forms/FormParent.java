/*
 * Marker interface with no methods; implementing it only adds the type.
 */
package forms;

public interface FormParent {

}
