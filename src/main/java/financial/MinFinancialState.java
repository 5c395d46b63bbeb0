/*
 * Two document states, each with a display label and a numeric id returned by getId: 0 and -1.
 */
package financial;

import common.base.HasId;

public enum MinFinancialState implements HasId {
	TRANSACTED("Проведен", 0), CANCELLED("Отменен", -1);

	public String label;
	public int id;

	MinFinancialState(String label, int id) {
		this.label = label;
		this.id = id;
	}

	@Override
	public int getId() {
		return id;
	}

}
