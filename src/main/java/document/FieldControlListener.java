/*
 * Callback that receives the name of a changed field.
 */
package document;

public interface FieldControlListener {

    public void fieldChanged(String fieldName);
}
