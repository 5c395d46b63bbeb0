/*
 * A Day or Month unit, shown as its dictionary text formatted with 5.
 */
package tourism;

public enum PassportGapUnit {

	Day,
	Month;

	@Override
	public String toString() {
		return Dict.$(this == Day ? "nDays" : "nMonths", 5);
	}
}
