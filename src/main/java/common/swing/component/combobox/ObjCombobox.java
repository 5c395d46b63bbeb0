/*
 * A combo box fixed to Ref elements, adding nothing to its parent.
 */
package common.swing.component.combobox;

import common.base.model.Ref;

public class ObjCombobox extends MyCombobox<Ref> {

}
