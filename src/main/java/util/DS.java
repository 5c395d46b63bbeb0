/*
 * Reads typed values from a Datasource by key and falls back when the stored value has another
 * type or is missing: ZERO for money, null for dates, 0 for ints.
 */
package util;

import java.math.BigDecimal;
import java.util.Date;

import report.model.Datasource;

public class DS {
	public static BigDecimal getCurrency(Datasource data, String key) {
		if (data.getValue(key) instanceof BigDecimal) {
			return (BigDecimal) data.getValue(key);
		}

		return BigDecimal.ZERO;
	}

	public static boolean getBoolean(Datasource data, String key) {
		Object val = data.getValue(key);
		// True only for the string "Y" or Boolean.TRUE; null gives false.
		return "Y".equals(val) || (val instanceof Boolean) && ((Boolean) val).booleanValue();
	}

	public static Date getDate(Datasource data, String key) {
		if (data.getValue(key) instanceof java.util.Date) {
			return (Date) data.getValue(key);
		}

		return null;
	}

	public static int getInt(Datasource data, String key) {
		if (data.getValue(key) instanceof Integer) {
			return ((Integer)data.getValue(key)).intValue();
		}

		return 0;
	}
}
