package agent.lanbevio.model;

import common.base.IdName;

/**
 * Lanbevio entry that holds only an id and a name, both taken as given.
 */
public class ExtLanbevio extends IdName {

	public ExtLanbevio(int id, String name) {
		super(id, name);
	}	
}
