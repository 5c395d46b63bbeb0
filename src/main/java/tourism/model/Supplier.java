/*
 * Plain id-and-name pair that extends IdName and adds no fields or behaviour.
 */
package tourism.model;

import common.base.IdName;

public class Supplier extends IdName {

	public Supplier(int id, String name) {
		super(id, name);
	}

}
