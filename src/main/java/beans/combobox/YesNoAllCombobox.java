/*
 * A combo box offering the three YesNoAll values with ALL preselected, created only through the
 * create() factory.
 */
package beans.combobox;

import common.swing.component.combobox.MyCombobox;

public class YesNoAllCombobox extends MyCombobox<YesNoAll> {

    private YesNoAllCombobox() {
        super(YesNoAll.values());
        setSelectedItem(YesNoAll.ALL);
    }
    
    public static YesNoAllCombobox create() {
        return new YesNoAllCombobox();
    }
    
}
