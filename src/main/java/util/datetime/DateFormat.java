/*
 * Turns dates into display text for several fixed patterns and parses text back into dates. Most
 * formatting methods return an empty string for null. The period and full-text methods build
 * localized phrases through getText. Month names come from the months map keyed 1 to 12, fed by
 * DateValue.m. DateValue's year, month and day accessors also supply the numbers that
 * formatDatePeriod uses to recognise whole months, quarters, half-years and years.
 */
package util.datetime;

import com.google.common.collect.ImmutableMap;

import common.base.date.DateUtils;
import common.base.date.Datetime;
import common.base.dict.Dict;
import common.swing.Resources;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class DateFormat {

	public final static Format df = FastDateFormat.getInstance("dd.MM.yy");

	public final static Format dfYYYY = FastDateFormat.getInstance("dd.MM.yyyy");

	public final static Format xdf = FastDateFormat.getInstance("yyyy-MM-dd");

	public final static Format sdf = FastDateFormat.getInstance("dd.MM");

	/**
	 * Uses an English locale so the month abbreviation does not depend on the default locale;
	 * formatAvia uppercases it, so 5 March 2024 becomes 05MAR24.
	 */
	private final static FastDateFormat aviaFormat = FastDateFormat.getInstance("ddMMMyy", Locale.ENGLISH);

	public final static String DATETIME_PATTERN = "dd.MM.yy HH:mm:ss";
	public final static FastDateFormat timeFormat = FastDateFormat.getInstance("HH:mm");

	public final static String DATE_PATTERN = "dd.MM.yy";

	public final static Format dtf = FastDateFormat.getInstance(DATETIME_PATTERN);

	/**
	 * Maps month numbers 1 to 12, as returned by DateValue.m, to Month constants; Calendar months
	 * start at 0, hence the +1 on each key.
	 */
	private static final Map<Integer, Month> months = ImmutableMap.<Integer, Month>builder()
			.put(Calendar.JANUARY + 1, Month.January)
			.put(Calendar.FEBRUARY + 1, Month.February)
			.put(Calendar.MARCH + 1, Month.March)
			.put(Calendar.APRIL + 1, Month.April)
			.put(Calendar.MAY + 1, Month.May)
			.put(Calendar.JUNE + 1, Month.June)
			.put(Calendar.JULY + 1, Month.July)
			.put(Calendar.AUGUST + 1, Month.August)
			.put(Calendar.SEPTEMBER + 1, Month.September)
			.put(Calendar.OCTOBER + 1, Month.October)
			.put(Calendar.NOVEMBER + 1, Month.November)
			.put(Calendar.DECEMBER + 1, Month.December)
			.build();

	public static String formatDate(Date date) {
		String result = "";
		if (date != null) {
			result = df.format(date);
		}
		return result;
	}

	public static String formatDateDDMMYYYY(Date date) {
		String result = "";
		if (date != null) {
			result = dfYYYY.format(date);
		}
		return result;
	}

	public static String formatDateNoYear(Date date) {
		String result = "";
		if (date != null) {
			result = sdf.format(date);
		}
		return result;
	}

	/**
	 * Adds the dash only when both ends are present; a single bound gives just that date, and two
	 * nulls give an empty string.
	 */
	public static String formatPeriodNoYear(Date from, Date to) {
		StringBuilder sb = new StringBuilder();
		if(from != null) {
			sb.append(formatDateNoYear(from));
		}
		if(to != null) {
			if(sb.length()>0) {
				sb.append(" - ");
			}
			sb.append(formatDateNoYear(to));
		}
		return sb.toString();
	}

	public static String formatDatetime(Date date) {
		String result = "";
		if (date != null) {
			result = dtf.format(date);
		}
		return result;
	}

	/**
	 * Builds a new SimpleDateFormat on each call; the day is zero-padded, so the 5th gives 05.
	 */
	public static String day(Date date) {
		String result = "";
		if(date != null) {
			result = new SimpleDateFormat("dd").format(date);
		}
		return result;
	}

	/**
	 * Returns the genitive month name, the form that formatText and formatDatePeriodText place
	 * after a day number.
	 */
	public static String month(Date date) {
		String result = "";
		if (date != null) {
			result = months.get(DateValue.m(date)).nameInGenitive;
		}
		return result;
	}

	public static String formatAvia(Date date) {
		if (date == null) {
			return "";
		}

		return aviaFormat.format(date).toUpperCase();
	}

	public static String getMonthName(Date date) {
		String result = "";
		if (date != null) {
			result = getMonthName(DateValue.m(date));
		}
		return result;
	}

	public static String year(Date date) {
		String result = "";
		if (date != null) {
			result = new SimpleDateFormat("yyyy").format(date);
		}
		return result;
	}

	/**
	 * Starts from the plain from/to text and narrows it only when both ends lie in one year, date1
	 * is the 1st of a month and date2 is the last day of its month.
	 */
	public static String formatDatePeriod(Date date1, Date date2) {
		String result = "";
		if (date1 != null || date2 != null) {
			if (date2 == null) {
				result = getText("label.from", formatDate(date1));
			} else if (date1 == null) {
				result = getText("label.to", formatDate(date2));
			} else {
				result = getText("label.fromTo", formatDate(date1), formatDate(date2));
				int y1 = DateValue.y(date1);
				int y2 = DateValue.y(date2);
				int m1 = DateValue.m(date1);
				int m2 = DateValue.m(date2);
				int d1 = DateValue.d(date1);
				// d2 is the day after date2, so d2 == 1 means date2 is the last day of its month;
				// e.g. 30.06 gives 01.07 and d2 = 1.
				int d2 = DateValue.d(DateUtils.nextDay(date2));
				if (y1 == y2 && d1 == 1 && d2 == 1) {
					// A single month gives its name and year; when m1 > m2 neither branch runs and
					// the from/to text stays.
					if (m1 == m2) {
						result = getText("label.monthAndYear", getMonthName(m1), y1);
					} else if (m1 < m2){
						// Quarter: three months starting in month 1, 4, 7 or 10; e.g. 01.04–30.06
						// gives m1 = 4 and m2 = 6, so quarter 4 / 3 + 1 = 2.
						if (m2 - m1 == 2 && m1 % 3 == 1) {
							result = getText("label.quarterAndYear", m1 / 3 + 1, y1);
						} else if (m2 - m1 == 5 && m1 % 6 == 1) {
							result = getText("label.halfyearAndYear", m1 / 6 + 1, y1);
						} else if (m1 == 1 && m2 == 12) {
							result = getText("label.year", y1);
						} else {
							// Any other span of whole months within one year is named by its first
							// and last months.
							result = getText("label.fromMonthToMonthAndYear", getMonthName(m1), getMonthName(m2), y1);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Unlike formatDatePeriod, writes each end as a day plus the genitive month. Within one year
	 * the year appears once, taken from date2; otherwise each end carries its own year through
	 * formatText.
	 */
	public static String formatDatePeriodText(Date date1, Date date2) {
		String result = "";
		if (date1 != null || date2 != null) {
			if (date2 == null) {
				result = getText("label.from", formatText(date1));
			} else if (date1 == null) {
				result = getText("label.to", formatText(date2));
			} else {
				if (DateValue.y(date1) != DateValue.y(date2)) {
					result = getText("label.fromTo", formatText(date1), formatText(date2));
				} else {
					result = getText("label.fromDayMonthToDayMonthYear", day(date1), month(date1), day(date2), month(date2), year(date2));
				}
			}
		}
		return result;
	}

	public static String formatXML(Date date) {
		String result = "";
		if (date != null) {
			result = xdf.format(date);
		}
		return result;
	}

	public static String formatText(Date date) {
		if (date == null) {
			return "";
		} else {
			return getText("label.formatText", day(date), month(date), year(date));
		}
	}

	/**
	 * Null or empty input and any ParseException give null; a fresh SimpleDateFormat is built on
	 * each call and parses leniently by default.
	 */
	public static Datetime parseDatetime(String s, String pattern) {
		if (s == null || s.isEmpty()) {
			return null;
		}

		try {
			Date date = new SimpleDateFormat(pattern).parse(s);
			return new Datetime(date);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Only null is checked up front; an empty string fails to parse and so also yields null.
	 */
	public static Date parseDatetime(String s) {
		if (s == null) {
			return null;
		} else {
			try {
				return new SimpleDateFormat(DATETIME_PATTERN).parse(s);
			} catch (ParseException e) {
				return null;
			}
		}
	}

	/**
	 * m must be 1..12, otherwise months.get returns null and reading name throws.
	 */
	public static String getMonthName(int m) {
		return months.get(m).name;
	}

	public static String getMonthNameInGenitive(int m) {
		return months.get(m).nameInGenitive;
	}

	/**
	 * Looks up text by key through Resources, scoped to this class and filled with params; every
	 * period and full-text method goes through here.
	 */
	private static String getText(String name, Object... params) {
		return Resources.getText(name, DateFormat.class, params);
	}

	public static String formatTime(Datetime datetime) {
		return timeFormat.format(datetime);
	}

	/**
	 * Unwraps the value with getDate; a null argument gets the same underscore blank as the other
	 * overload.
	 */
	public static String formatForDocuments(common.date.Date date){
		if(date == null)
			return "__________________";//18 _
		return formatForDocuments(date.getDate());

	}
	/**
	 * Reads day, month and year from a Calendar in the default time zone. It then fills the
	 * pattern that Dict.$ returns for format.fullDate with the day, the genitive month name and
	 * the year, in that order.
	 */
	public static String formatForDocuments(Date date) {
		if(date == null)
			return "__________________";//18 _
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);
		String res = String.format(Dict.$("format.fullDate"), day, getMonthNameInGenitive(month), year);
		return res;
	}

}
