package core.forms;

import common.base.Guid;

/**
 * Objects having ID and GUID
 *
 */
public interface IdProvider {
	/**
	 * Numeric id paired with the object's GUID.
	 */
	int id();
	Guid guid();
}
