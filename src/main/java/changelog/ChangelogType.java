/*
 * Lists the kinds of change, each with a numeric id, and looks a kind up by that id. Its display
 * text comes from resources under keys of the form "label." plus the lower-case constant name, for
 * example "label.remove".
 */
package changelog;

import common.base.HasId;
import common.swing.Resources;

/**
 * Тип изменения
 */
public enum ChangelogType implements HasId {
	ADD(1), CHANGE(2), REMOVE(3);
	
	public final int id;
	
	private ChangelogType(int id) {
		this.id = id;
	}
	
	public int getId() {
		return id;
	}
	
	public static ChangelogType get(int id) {
		ChangelogType type = null;
		for (ChangelogType t: values()) {
			if (t.id == id) {
				type = t;
				break;
			}
		}
		
		// Null when no constant has the given id.
		return type;
	}
	
	@Override
	public String toString() {
		return Resources.getText("label." + name().toLowerCase(), ChangelogType.class);
	}
}
