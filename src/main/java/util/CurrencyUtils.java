/*
 * Formats, rounds and parses BigDecimal money amounts. formatCurrency uses getFractionalPart to
 * choose between a decimal String.format pattern and an integer one, both in the default locale.
 * round applies HALF_UP at a fixed scale, while oldRound rounds to the significant digits counted
 * by getDigitCount. main prints both alongside Money rounding.
 */
package util;

import common.base.Money;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormatSymbols;

public class CurrencyUtils {
	public static final BigDecimal CURRENCY_PRECISION = new BigDecimal(0.0001);
	public static final BigDecimal HUNDRED = new BigDecimal(100);
	public static final BigDecimal HALF = new BigDecimal(0.5);
	public static final BigDecimal TEN = new BigDecimal(10);

	/**
	 * True when the absolute difference is below CURRENCY_PRECISION; both arguments must be
	 * non-null.
	 */
	public static boolean equalWithPrecision(BigDecimal a, BigDecimal b) {
		return a.subtract(b).abs().compareTo(CurrencyUtils.CURRENCY_PRECISION) < 0;
	}

	public static String compactFormat(BigDecimal val) {
		return formatCurrency(val, 2, true);
	}

	/**
	 * Форматирование округленного до указанного количества цифр после запятой значения.
	 * В случае нулевой дробной части и флага $compact в возвращаемом значении нет десятичного разделителя (запятой) после целой части.
	 * В противном случае дробная часть равна 0, а разделитель присутствует.
	 */
	public static String formatCurrency(BigDecimal val, int decimals, boolean compact) {
		String res = "";

		if (val != null) {
			boolean bOldAlgorythm = true;

			// The fraction is truncated to decimals digits and taken as an absolute value, so
			// negatives count: -3.25 with 2 decimals gives -25 and uses the decimal pattern, while
			// 12.004 gives 0 and falls through to the integer path.
			if (0 < Math.abs(getFractionalPart(val, decimals))) {
				try {
					res = String.format("%1$,." + decimals + "f", val);

					if (0 == decimals && res.startsWith("0,"))
						res = roundBelowOne(val);

					// In compact mode, trailing zeros are cut only while more than decimals
					// characters follow the first comma.
					if (0 != decimals && compact) {
						int dot = res.indexOf(',');
						if (-1 != dot) {
							while (res.endsWith("0") && (dot + decimals < res.length() - 1))
								res = res.substring(0, res.length() - 1);
						}
					}

					bOldAlgorythm = false;
				} catch (Exception e) {
				}
			}

			// целочисленное форматирование через long
			if (bOldAlgorythm) {
				try {
					long intVal = val.longValue();
					// Four-digit whole numbers with no decimals are printed without grouping, so
					// 1500 gives "1500", while 15000 goes through the grouped pattern.
					if (0 == decimals && (1000 <= intVal && 10000 > intVal))
						res = String.valueOf(intVal);
					else {
						res = String.format("%1$,d", intVal);

						// Non-compact output appends the locale's decimal separator and decimals
						// zeros, so 12 with 2 decimals ends in the separator followed by 00.
						if (!compact && 0 < decimals) {
							StringBuilder buffer = new StringBuilder(res);
							buffer.append(DecimalFormatSymbols.getInstance().getDecimalSeparator());
							for (int i = 0; i < decimals; i++)
								buffer.append('0');
							res = buffer.toString();
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (res.endsWith(","))
			res = res.substring(0, res.length()-1);
		return res;
	}

	public static String roundBelowOne(BigDecimal val) {
		String res = "";
		// A magnitude strictly above one half gives "1" or "-1" by sign, so -0.51 gives "-1"; 0.5
		// and below give an empty string.
		if (0 < val.abs().compareTo(HALF)) {
			if (val.signum() > 0)
				res = "1";
			else
				res = "-1";
		}
		return res;
	}

	/**
	 * Hundredths truncated toward zero: 3.257 gives 25, -1.5 gives -50 and null gives 0.
	 */
	public static int getFractionalPart(BigDecimal val) {
		return val != null ? (val.subtract(new BigDecimal(val.intValue())).multiply(HUNDRED).intValue()) : 0;
	}

	public static int getFractionalPart(BigDecimal val, int decimals) {
		return val != null ? (val.subtract(new BigDecimal(val.intValue())).multiply(TEN.pow(decimals)).intValue()) : 0;
	}

	/**
	 * Counts how many times 1 is multiplied by ten before it reaches v: 150 gives 3, and any v of
	 * 1 or less gives 0.
	 */
	public static int getDigitCount(BigDecimal v) {
		int count = 0;
		BigDecimal current = BigDecimal.ONE;
		while (v.compareTo(current) > 0) {
			current = current.multiply(TEN);
			count++;
		}

		return count;
	}

	/**
	 * Shifts the point right by decimals, applies oldRound, then shifts back: 0.133333333 with 2
	 * becomes 13.33, then 13, then 0.13.
	 */
	public static BigDecimal oldRound(BigDecimal v, int decimals) {
		v = v.scaleByPowerOfTen(decimals);
		v = oldRound(v);
		return v.scaleByPowerOfTen(-decimals);
	}

	public static BigDecimal round(BigDecimal val, int decimals) {
		if (val == null)
			return null;

		return val.setScale(decimals, RoundingMode.HALF_UP);
	}

	public static BigDecimal round(BigDecimal val) {
		if (val == null)
			return null;
		return val.setScale(0, RoundingMode.HALF_UP);
	}

	public static BigDecimal oldRound(BigDecimal v) {
		BigDecimal res;
		int digits = getDigitCount(v);

		// Values strictly between 0 and 1 have zero digits, so they are rounded by hand: 0.6 gives
		// 1 and 0.133 gives 0. Other values are rounded to digits significant digits; for zero or
		// negative v, digits is 0, and a MathContext precision of 0 leaves the value unrounded.
		if (digits == 0 && v.compareTo(BigDecimal.ZERO)>0 && v.compareTo(BigDecimal.ONE)<0) {
			if (v.compareTo(new BigDecimal(0.5))>=0)
				res = BigDecimal.ONE;
			else res = BigDecimal.ZERO;
		}
		else
			res = v.round(new MathContext(digits, RoundingMode.HALF_UP));

		return res;
	}

	/**
	 * Strips whitespace and turns commas into dots before parsing, so "1 234,5" gives 1234.5;
	 * null, empty or unparsable input gives null.
	 */
	public static BigDecimal parseBigDecimal(String value) {
		if (value != null && !"".equals(value))
			value = value.replaceAll("\\s", "").replaceAll(",", ".");

		BigDecimal doubleSum = null;
		if (value != null && !"".equals(value)) {
			try {
			doubleSum = new BigDecimal(value);
			} catch (NumberFormatException e) {}
		}

		return doubleSum;
	}

	public static void main(String[] args) {
		BigDecimal[] values = {
				new BigDecimal("0.133333333"),
				new BigDecimal("0.6"),
				new BigDecimal("0.99999999999999999999999999"),
				new BigDecimal("1.00000000000000001"),
				new BigDecimal("1.99999999999999999999999999"),
				new BigDecimal("-0.51"),
				new BigDecimal("-0.4999999999999999999")
		};

		for (BigDecimal value : values)
			System.out.println(value + "=>  old = " + oldRound(value) +", new = " + round(value));

		System.out.println("-------");
		for (BigDecimal value : values)
			System.out.println(value + "=>  old = " + oldRound(value, 2) +", new = " + round(value, 2));

		System.out.println("====================");
		for (BigDecimal value : values)
			System.out.println(value + "=>  money = " + Money.valueOf(value).round(0) +", new = " + round(value));

		System.out.println("-------");
		for (BigDecimal value : values)
			System.out.println(value + "=>  money = " + Money.valueOf(value).round(2) +", new = " + round(value, 2));

	}
}
