/*
 * A three-state filter whose display text is read from resources under the keys "label.all",
 * "label.yes" and "label.no".
 */
package beans.combobox;

import common.swing.Resources;

public enum YesNoAll {
    ALL,
    YES,
    NO;
    
    public String toString() {
        return Resources.getText("label."+name().toLowerCase(), YesNoAll.class);
    }
    
    public boolean value() {
        // Only YES gives true, and both ALL and NO give false.
        return this==YES;
    }
    
}
