/*
 * Declares a callback that receives a changed object as a String.
 */
package beans.combobox;

public interface ObjectComboBoxListener {
    
    public void objectChanged(String obj);
    
}
