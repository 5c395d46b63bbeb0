/*
 * Pulls invoice numbers and optional dates out of free-text payment descriptions. findInvoices
 * locates each invoice-word prefix and passes the text after it to parseNumberAndDate. That method
 * takes either a number followed by " от " and a date, or a bare number near the start. If a comma
 * follows that match, it recurses into the rest, so comma-separated lists yield several matches.
 * main prints the results for sample descriptions.
 */
package financial;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import common.base.date.DateUtils;

import financial.model.InvoiceMatch;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InvoiceExtractor {
	/**
	 * The prefix must follow a space or comma. Longer word forms come first in the alternation so
	 * they win over shorter ones, and the lookahead form accepts the short prefix glued to digits
	 * without consuming them. Trailing spaces and a number sign are consumed, so the number starts
	 * right at m.end().
	 */
	private static final Pattern invPrefixPattern = Pattern.compile("[ ,]("
			+ "счетам|счету|счет|сч\\.|сч ?№|рах ?№|сч +|сч(?=\\d)) {0,2}[№#]? {0,2}",
			Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

	// 1 group - number
	// 4 group - date(day)
	// 5 group - date(month)
	// 6 group - date(year)
	private static final String numberPat = "(\\d*[^0-9/\\\\ ,-]{1,15})? ?[0-9/\\\\-]{1,15}";
	private static final String datePat = "([0-3]\\d)[./-]([01]\\d)[./-]((20)?\\d\\d)";
	/**
	 * Group 2 is the optional text part inside numberPat, which is why the day lands in group 4.
	 */
	private static final Pattern numberWithDatePattern = Pattern.compile("(" + numberPat + ") от (" + datePat + ")");
	private static final Pattern numberPattern = Pattern.compile(numberPat);
	/**
	 * Used with matches(), so it rejects the whole candidate only when it has no digits at all, or
	 * is ten or more Cyrillic letters or spaces followed by digits.
	 */
	private static final Pattern wrongNumberPattern = Pattern.compile("([а-яА-Я ]{10,}\\d+|[^0-9]+)");

	public static List<InvoiceMatch> findInvoices(String str) {
		// Leading space lets the prefix match at the very start of the string
		str = " " + str;
		List<InvoiceMatch> invoices = Lists.newArrayList();
		Matcher m = invPrefixPattern.matcher(str);
		while (m.find()) {
			invoices.addAll(parseNumberAndDate(str.substring(m.end())));
		}
		return invoices;
	}

	private static List<InvoiceMatch> parseNumberAndDate(String str) {
		List<InvoiceMatch> invoices = Lists.newArrayList();
		String str2 = str;
		Matcher m = numberWithDatePattern.matcher(str);
		if (m.find()) {
			String number = m.group(1).trim();
			String day = m.group(4);
			String month = m.group(5);
			String year = m.group(6);
			invoices.add(new InvoiceMatch(number, toDate(day, month, year)));
			str2 = str.substring(m.end());
		}
		else {
			Matcher m2 = numberPattern.matcher(str);
			if (m2.find()) {
				String number = m2.group().trim();
				// Number must start within the first 15 chars and must not look like plain words.
				if (m2.start() < 15 && !wrongNumberPattern.matcher(number).matches()) {
					invoices.add(new InvoiceMatch(number, Optional.empty()));
					str2 = str.substring(m2.end());
				}
			}
		}
		// Recursion happens only when something was consumed. For example, after "сч." in
		// "376,370,Билеты" the bare number 376 is taken. The text after the comma goes through
		// findInvoices, finds no prefix, and is parsed directly, giving 370; then "Билеты" yields
		// nothing.
		if (!str2.equals(str)) {
			int commaNdx = str2.indexOf(",");
			if (commaNdx != -1 && commaNdx < str2.length() - 1) {
				String next = str2.substring(commaNdx + 1).trim();
				List<InvoiceMatch> moreInvoices = findInvoices(next);
				if (moreInvoices.isEmpty()) {
					// try parse number and date without number prefix
					invoices.addAll(parseNumberAndDate(next));
				}
				else {
					invoices.addAll(moreInvoices);
				}
			}
		}
		return invoices;
	}

	private static Optional<LocalDate> toDate(String day, String month, String year) {
		// A two-digit year is widened, so 11.11.15 is parsed as 11.11.2015.
		if (year.length() == 2)
			year = "20" + year;
		return DateUtils.parseLocalDate(String.format("%s.%s.%s", day, month, year));
	}

	public static void main(String[] args) {
		String[] desc = new String[] {
				"Сч.377 от 30.11.2015 за проживание (Петров, Иванов) НДС не облагается",
				"Сч. 378 от 30.11.2015 авиаперелет (Сидоров) НДС не облагается",
				"Проживание по сч.№375 от 26.11.2015 (Смирнова)  НДС не облагается",
				"сч.376,370,371,373,374,Билеты проживание  НДС не облагается",
				"Оплата за ж/д билеты по сч.372 от 24.11.2015 Кузнецов НДС не облагается",
				"по счетам ХБС 1512-00239 от 11.11.15,ХБС 1512-00244 от 11.11.15,ХБС 1512-00238 от 13.11.15 проживание Конгресс отель,Новосибирск (группа)  .Без налога (НДС).",
				"по счетам ХБС 1512-02146 от 03.12.15 проживание Маринс парк,Н.Новгород ,Соколов  .Без налога (НДС).",
				"сч.379 от 30.11.2015,Билеты (Волков)  НДС не облагается",
				"сч.380 от 30.11.2015,сч.381 от 01.12.15Билеты (Волков)  НДС не облагается",
				"оплата за турпутевку по счету №16D938\\2 от 02/02/2016  Без НДС",
				"Поступления на счета индивидуальных предпринимателей за тур путевку   29800.00"
		};
		for (String str: desc) {
			List<InvoiceMatch> invoices = findInvoices(str);
			System.out.println(str + " => " + Joiner.on(", ").join(invoices));
		}
	}
}
