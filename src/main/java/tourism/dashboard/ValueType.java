/*
 * Choice of figure a report shows, with display labels supplied by EnumUtils.
 */
package tourism.dashboard;

import common.base.util.EnumUtils;

public enum ValueType {
	Orders, Tourists, Cost, Profit, Undef;
	
	@Override
	public String toString() {
		return EnumUtils.getLabel(this);
	}
	
	/**
	 * Null or any text that is not an exact constant name yields Undef instead of an exception.
	 */
	public static ValueType get(String text) {
		if (text == null) {
			return Undef;
		}
		try {
			return ValueType.valueOf(text);
		} catch (IllegalArgumentException ignored) {
			return Undef;
		}
	}
}
