package util;

import bl.calc.Processor;

import com.google.common.collect.ImmutableSet;

import common.swing.util.Swing;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Optional;
import java.util.Set;

import javax.swing.JComponent;

import util.curr.CurrInWords;
import util.curr.Currencies;

/**
 * Вспомогательные функции для работы с типом данных BigDecimal (деньги)
 *
 */
public class Curr {

	/**
	 * Null yields an empty string; otherwise two decimals with the default locale's grouping and
	 * decimal separators, e.g. 1234.5 becomes "1,234.50" or "1 234,50".
	 */
	public static String format(Double d) {
		String res = "";
		if (d != null) {
			res = String.format("%1$,.2f", d);
		}

		return res;
	}

	/*
	 * Форматирование округленного с двумя знаками после запятой значения
	 * Если дробная часть равна нулю, то возвращаемое значение не содержит запятую после целой части.
	 */
	public static String compactFormat(BigDecimal val) {
		return format(val, 2, true);
	}

	/**
	 * Значение выводится как Integer.
	 */
	public static Object plainFormat(BigDecimal val) {
		// Starts as an empty string so that a null amount shows as blank in a cell rather than
		// zero.
		Object res = "";

		if (val != null) {
			// Truncates toward zero and drops the fraction, so 12.99 shows as 12 and -0.7 as 0.
			res = val.intValue();
		}

		return res;
	}

	/*
	 * Форматирование округленного с двумя знаками после запятой значения
	 * Дробная часть выводится всегда, в том числе нулевая
	 */
	public static String format(BigDecimal val) {
		return format(val, 2, false);
	}

	/**
	 * Форматирование округленного до указанного количества цифр после запятой значения.
	 * Если дробная часть равна нулю, то возвращаемое значение не содержит десятичного разделитель (запятую) после целой части.
	 */
	public static String format(BigDecimal val, int decimals) {
		return format(val, decimals, true);
	}

	/**
	 * Форматирование округленного до указанного количества цифр после запятой значения.
	 * В случае нулевой дробной части и флага $compact в возвращаемом значении нет десятичного разделителя (запятой) после целой части.
	 * В противном случае дробная часть равна 0, а разделитель присутствует.
	 */
	public static String format(BigDecimal val, int decimals, boolean compact) {
		return CurrencyUtils.formatCurrency(val, decimals, compact);
	}

	/**
	 * Currencies in this set are written with a separate named subunit part, e.g. "12 руб. 05
	 * коп.", rather than a decimal fraction.
	 */
	private static final Set<String> haveCoins = ImmutableSet.of("RUB", "UAH", "BYR", "BYN", "KZT", "MDL");

	/**
	 * Форматировать значение суммы с указанием сокращённого наименования валюты
	 * Для валют с копейками к записи добавляется дробная часть, см. Curr#getFractionalPartString.
	 * @param val сумма
	 * @param currCode код валюты
	 * @return отформатированная сумма с наименованием валюты
	 */
	public static String formatShortName(BigDecimal val, String currCode) {
		return format(val, currCode, CurrencyNameDetail.Short);
	}

	/**
	 * Format the value of an amount of money specifying the full suffix for the currency
	 * @param val the amount
	 * @param currCode currency code
	 * @return the integer part and the currency name separated by a single space, with the fractional part (if necessary)
	 * @see Curr#formatShortName(BigDecimal, String)
	 */
	public static String formatFullName(BigDecimal val, String currCode) {
		return format(val, currCode, CurrencyNameDetail.Full);
	}

	/**
	 * Format the value of an amount of money specifying the bank suffix for the currency
	 * @param val the amount
	 * @param currCode currency code
	 * @return the integer part and the currency name separated by a single space, with the fractional part (if necessary)
	 * @see Curr#formatFullName(BigDecimal, String)
	 */
	public static String formatBankName(BigDecimal val, String currCode) {
		return format(val, currCode, CurrencyNameDetail.Bank);
	}

	private static enum CurrencyNameDetail { Short, Full, Bank }

	/**
	 * Форматировать значение суммы с указанием сокращённого либо полного наименования валюты
	 * Для валют с копейками к записи добавляется дробная часть, см. Curr#getFractionalPartString.
	 * @param val сумма
	 * @param currCode код валюты
	 * @param detailLevel уровень детализации записи суффикса валюты
	 * @return целая часть, разделённая от описателя валюты пробелом, и описатель субъединицы валюты (при наличии).
	 */
	private static String format(BigDecimal val, String currCode, CurrencyNameDetail detailLevel) {
		// The name is declined from the unrounded amount, so 1.999 takes the singular form even
		// though it rounds to 2.00.
		String name = declineCurrencyName(val, currCode, detailLevel);
		if (val != null)
			val = CurrencyUtils.round(val, 2);

		String res;
		if (haveCoins.contains(currCode)) {
			// A null amount prints as "0" while the subunit part below still comes out as "00".
			String valueStr = val != null ? String.format("%1$,d", val.intValue()) : "0";
			valueStr += (" " + name);
			valueStr += (" " +  getFractionalPartString(val, currCode, detailLevel == CurrencyNameDetail.Bank));
			res = valueStr;
		} else {
			String valueStr = val != null ? String.format("%1$,d", val.intValue()) : "0";
			// Integer part and subunit are both truncated from the rounded value, so 1234.567
			// becomes "1,234,57".
			int curFrac = CurrencyUtils.getFractionalPart(val);
			if (curFrac > 0)
				valueStr += (String.format(",%1$02d", curFrac));
			valueStr += (" " + name);
			res = valueStr;
		}

		return res;
	}

	/**
	 * Получить строку с названием субъединицы валюты и записью в цифровом виде её значения.
	 * @param val сумма
	 * @param currCode код валюты
	 * @param bankNotation использовать ли банковское наименование субъединицы валюты
	 * @return пустоту, если значение не требует такой записи (как, например, для евро), либо строку с цифровым значением и наименованием субъединицы валюты.
	 */
	public static String getFractionalPartString(BigDecimal val, String currCode, boolean bankNotation) {
		String res = "";
		String fracStr = formatFractionalPart(val);

		// MDL and KZT are also in haveCoins, but only these four get a declined subunit word; KZT
		// falls through to the plain ",NN" suffix.
		if ("RUB".equals(currCode) || "UAH".equals(currCode) || "BYR".equals(currCode) || "BYN".equals(currCode)) {
			if ("UAH".equals(currCode))
				res = (fracStr + " коп.");
			else {
				Currencies coppWord = Currencies.COPECK;
				// The subunit word is declined by the kopeck count, e.g. 1 versus 5.
				String name = CurrInWords.getCurrencyName(CurrencyUtils.getFractionalPart(val), coppWord, bankNotation);
				res = fracStr + " " + name;
			}
		} else if ("MDL".equals(currCode))
			res = fracStr + " bani";
		else if (0 < CurrencyUtils.getFractionalPart(val))
			res = ("," + fracStr);

		return res;
	}

	/**
	 * Получить строку с записью значения субъединицы валюты, готовой для последующего использования в фомировании числового описания суммы/стоимости/etc
	 * @param val сумма
	 * @return две цифры дробной части, дополненные необходимым количеством незначащих нулей
	 */
	public static String formatFractionalPart(BigDecimal val) {
		// Only the first two decimals are used, truncated, so 0.129 gives "12"; a negative amount
		// gives a negative count and a leading minus sign.
		int curFrac = CurrencyUtils.getFractionalPart(val);
		return (String.format("%1$02d", curFrac));
	}


	/**
	 * Преобразовать строковое представление цены товара в тип BigDecimal
	 * @param sum сумма
	 * @return значение BigDecimal для заданной суммы либо 0, если произошла ошибка при парсинге строкового значения суммы.
	 */
	public static BigDecimal parseCurrencyString(String sum) {
		BigDecimal doubleSum = tryToParseCurrency(sum);
		// Null, empty or unparseable input all collapse to zero, so callers cannot tell a failure
		// from a real zero.
		return doubleSum == null ? BigDecimal.ZERO : doubleSum;
	}

	public static BigDecimal tryToParseCurrency(String sum) {
		BigDecimal doubleSum = null;
		// After normalisation the comma becomes the decimal point, so "1 234,56" parses as
		// 1234.56.
		String value = parseFormattedCurrency(sum);

		if (value != null && !"".equals(value)) {
			try {
			doubleSum = new BigDecimal(value);
			} catch (NumberFormatException e) {}
		}

		return doubleSum;
	}

	/**
	 * Развернуть ранее записанную сумму/стоимость/etc, используя результат после чего потом можно парсить что-нибудь в BigDecimal
	 * @param sum сумма/стоимость/etc
	 * @return нормализованное представление суммы/стоимости/etc
	 * @see Curr#parseCurrencyString(String)
	 */
	public static String parseFormattedCurrency(String sum) {
		String value = sum;

		if (value != null && !"".equals(value)) {
			// The grouping character is used as a regex; a locale whose separator is a regex
			// metacharacter such as "." would strip every character. Whitespace goes first because
			// some locales group with a non-breaking space.
			value = value.replaceAll("\\s", "").replaceAll(""+(new DecimalFormat().getDecimalFormatSymbols().getGroupingSeparator()), "").replaceAll(",", ".");
		}

		return value;
	}

	/**
	 * Unlike parseFormattedCurrency, this never returns an empty string: empty input becomes "0".
	 * A null value throws.
	 */
	public static String normalize(String value) {
		// заменим пока все подряд на точки
		String res = value.replaceAll(",", ".");

		char groupingSeparator = (new DecimalFormat()).getDecimalFormatSymbols().getGroupingSeparator();
		// The character class also contains "|", so any pipe characters are removed too.
		res = res.replaceAll("["+groupingSeparator + "| ]", "");

		if ("".equals(res))
			res = "0";
		return res;
	}

	/**
	 * Определить полное наименование единицы указанной валюты исходя из переданного значения суммы/стоимости/etc.
	 * @param value сумма/стоимость/etc
	 * @param currCode код валюты
	 * @return полное наименование единицы валюты.
	 * @see Curr#declineBankCurrencyName(BigDecimal, String)
	 */
	public static String declineFullCurrencyName(BigDecimal value, String currCode) {
		return declineCurrencyName(value, currCode, CurrencyNameDetail.Full);
	}

	/**
	 * Получить банковское наименование единицы указанной валюты исходя из переданного значения суммы/стоимости/etc.
	 * @param value сумма/стоимость/etc
	 * @param currCode код валюты
	 * @return банковское наименование единицы валюты.
	 * @see Curr#declineFullCurrencyName(BigDecimal, String)
	 */
	public static String declineBankCurrencyName(BigDecimal value, String currCode) {
		return declineCurrencyName(value, currCode, CurrencyNameDetail.Bank);
	}

	private static String declineCurrencyName(BigDecimal value, String currCode, CurrencyNameDetail nameDetail) {
		String name = "";
		if (value == null)
			value = BigDecimal.ZERO;

		Optional<Currencies> val = Currencies.getByCode(currCode);
		if (val.isPresent()) {
			Currencies c = val.get();
			if (nameDetail == CurrencyNameDetail.Short)
				name = c.shortName;
			else {
				// Russian number agreement: 1, 21 and 31 take the singular; 2–4 and 22–24 take the
				// form for 2, 3, 4; 0, 5–20 and 11–14 take the plural, so 112 is plural.
				int arg = value.intValue();
				int m = arg % 10;
				boolean bdigit = (5 > m) && (0 != m);

				if (bdigit && ((5 > arg %100)|| (20 < arg %100))) {
					if (1 == m)
						name = nameDetail == CurrencyNameDetail.Full ? c.singular : c.bankSingular;
					else
						name = nameDetail == CurrencyNameDetail.Full ? c.pluralFor234 : c.bankPluralFor234;
				} else
					name = nameDetail == CurrencyNameDetail.Full ? c.plural : c.bankPlural;
			}
		}

		return name;
	}

	public static int getCurrComboboxWidth() {
		return 55;
	}

	public static <C extends JComponent> C setCurrencyComboboxWidth(C instance) {
		return Swing.setWidth(instance, Swing.scaleByFontSize(getCurrComboboxWidth()));
	}

    public static int getFieldWidth() {
		return 80;
	}

	public static int percents(BigDecimal a, BigDecimal b) {
		int res = 0;
		if (a != null && b != null) {
			if (b.compareTo(BigDecimal.ZERO) != 0) {
				// The result is truncated to an int, so a=1, b=3 gives 33; zero or null inputs
				// give 0.
				res = a.multiply(CurrencyUtils.HUNDRED).divide(b, Processor.MC).intValue();
			}
		}

		return res;
	}

	/**
	 * Записать числительными в требуемой валюте переданное значение
	 */
	public static String inWords(BigDecimal value, String curr) {
		return inWords(value, curr, false, false);
	}

	/**
	 * Записать числительными в требуемой валюте переданное значение
	 */
	public static String inWords(BigDecimal value, String curr, boolean ucFirstLetter, boolean bank) {
		if (value == null)
			return "";
		return CurrInWords.get(value, curr, ucFirstLetter, bank);
	}
}
