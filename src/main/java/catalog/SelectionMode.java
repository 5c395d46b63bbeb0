/*
 * Catalog selection modes; get gives None unless selection is allowed, then Multi or Single by
 * canBeMulti.
 */
package catalog;

public enum SelectionMode {
	None, Single, Multi;

	public static SelectionMode get(boolean goodForSelection, boolean canBeMulti) {
		if (goodForSelection) {
			return canBeMulti ? SelectionMode.Multi : SelectionMode.Single;
		} else {
			return SelectionMode.None;
		}
	}
}
