/*
 * Base for legal entities: IdName's id and name plus a legal name and a main flag, all fixed at
 * construction.
 */
package tourism.model;

import common.base.IdName;

public class LegalEntityBase<S extends LegalEntityBase> extends IdName<S> {

	/**
	 * Shorthand that leaves main false.
	 */
	public LegalEntityBase(int id, String name, String legalName) {
		this(id, name, legalName, false);
	}

	public LegalEntityBase(int id, String name, String legalName, boolean main) {
		super(id, name);
		this.legalName = legalName;
		this.main = main;
	}


	public final String legalName;
	public final boolean main;


	public boolean isMain() {
		return main;
	}

}
