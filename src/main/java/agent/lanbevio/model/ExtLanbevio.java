package agent.lanbevio.model;

import util.IdName;

/**
 * Lanbevio entry that holds only an id and a name, both taken as given.
 */
public class ExtLanbevio extends IdName {

	public ExtLanbevio(int id, String name) {
		super(id, name);
	}	
}
