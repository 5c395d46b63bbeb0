/*
 * Names a service a camp program may offer. equalsTo compares only names, ignoring id.
 */
package zendatro.model;

import common.base.Equivalence;

import common.base.IdName;

public class CampService extends IdName<CampService> implements Equivalence<CampService> {

	public CampService(int id, String name) {
		super(id, name);
	}

	@Override
	public boolean equalsTo(CampService other) {
		return this.name.equals(other.name);
	}
}
