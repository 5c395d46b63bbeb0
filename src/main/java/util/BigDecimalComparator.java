/*
 * Orders BigDecimal values numerically and treats any other operand, null included, as zero, so
 * two non-BigDecimal values compare equal.
 */
package util;

import java.math.BigDecimal;
import java.util.Comparator;

public class BigDecimalComparator implements Comparator {
	public int compare(Object value1, Object value2) {
		int result = 0;
		if (value1 instanceof BigDecimal && value2 instanceof BigDecimal) {
			result = ((BigDecimal)value1).compareTo((BigDecimal)value2);
		} else if (value1 instanceof BigDecimal) {
			result = ((BigDecimal) value1).compareTo(BigDecimal.ZERO);
		} else if (value2 instanceof BigDecimal) {
			result = BigDecimal.ZERO.compareTo((BigDecimal) value2);
		}
		return result;
	}
}
