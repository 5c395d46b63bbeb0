package common.base.date;

import com.google.common.collect.ImmutableList;

import common.base.dict.Dict;
import common.date.OptDate;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.time.temporal.IsoFields;
import java.time.temporal.Temporal;
import java.time.temporal.TemporalAdjuster;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import util.datetime.DateFormat;
import util.datetime.DateUtil;

/**
 * Static date helpers bridging java.util.Date, java.time and the project's date types. The
 * java.util.Date helpers pass null through.
 */
public final class DateUtils {

	private static final DateTimeFormatter DD = DateTimeFormatter.ofPattern("dd");
	private static final DateTimeFormatter DD_MM = DateTimeFormatter.ofPattern("dd.MM");
	private static final DateTimeFormatter DD_MM_YY = DateTimeFormatter.ofPattern("dd.MM.yy");
	private static final DateTimeFormatter DD_MM_YYYY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
	private static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm");
	private static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
	// Day and month may have one or two digits, e.g. 5.3.2024; impossible dates such as 31.02 fail.
	private static final DateTimeFormatter PARSE_DMY = DateTimeFormatter.ofPattern("d.M.uuuu")
			.withResolverStyle(ResolverStyle.STRICT);
	private static final DateTimeFormatter PARSE_TIME = DateTimeFormatter.ofPattern("H:mm");

	/**
	 * Genitive month names as they appear in texts, e.g. "5 марта 2024"; index 0 is January.
	 */
	private static final ImmutableList<String> MONTH_NAMES = ImmutableList.of("января", "февраля", "марта",
			"апреля", "мая", "июня", "июля", "августа", "сентября", "октября", "ноября", "декабря");

	private DateUtils() {
	}

	public static LocalDate today() {
		return LocalDate.now();
	}

	public static LocalDate tomorrow() {
		return today().plusDays(1);
	}

	public static LocalDate yesterday() {
		return today().minusDays(1);
	}

	/** Today at local midnight. */
	public static Date javaToday() {
		return common.date.Date.today().getDate();
	}

	public static Date javaTomorrow() {
		return common.date.Date.tomorrow().getDate();
	}

	public static Date javaYesterday() {
		return common.date.Date.yesterday().getDate();
	}

	public static Datetime now() {
		return Datetime.now();
	}

	/**
	 * Local midnight of the given day; out-of-range values roll over as in a lenient Calendar, so
	 * 29 February of a non-leap year gives 1 March.
	 */
	public static Date date(int day, int month, int year) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month - 1, day);
		return calendar.getTime();
	}

	public static Date midnight(Date date) {
		return date == null ? null : org.apache.commons.lang.time.DateUtils.truncate(date, Calendar.DATE);
	}

	/** Midnight at the start of the following day. */
	public static Date nextDay(Date date) {
		return date == null ? null : midnight(shift(date, 1));
	}

	/** Moves the date by whole calendar days, keeping the time of day. */
	public static Date shift(Date date, int days) {
		return date == null ? null : org.apache.commons.lang.time.DateUtils.addDays(date, days);
	}

	/** Calendar days from date1 to date2, negative when date1 is later; see DateUtil.delta. */
	public static int delta(Date date1, Date date2) {
		return DateUtil.delta(date1, date2);
	}

	public static boolean equal(Optional<LocalDate> date1, Optional<LocalDate> date2) {
		return Objects.equals(date1, date2);
	}

	public static boolean isToday(LocalDate date) {
		return today().equals(date);
	}

	/** Whether date lies within from..to, both ends included. */
	public static boolean isContained(LocalDate date, LocalDate from, LocalDate to) {
		return !date.isBefore(from) && !date.isAfter(to);
	}

	/**
	 * Days from start to end not counting Saturdays and Sundays, negative when end is earlier; e.g.
	 * Friday to the next Monday gives 1.
	 */
	public static int untilExcludingWeekends(LocalDate start, LocalDate end) {
		return common.date.Date.of(end).minusExcludingWeekends(common.date.Date.of(start));
	}

	public static Date toJavaDate(LocalDate date) {
		return date == null ? null : Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	public static OptDate toOptDate(Date date) {
		return date == null ? OptDate.noDate() : OptDate.of(toLocalDate(date));
	}

	/**
	 * Accepts the date types found in data sources: LocalDate, java.util.Date (also sql dates),
	 * common.date.Date, OptDate, LocalDateTime and ZonedDateTime; anything else is empty.
	 */
	public static Optional<LocalDate> objToLocalDate(Object obj) {
		if (obj instanceof LocalDate) {
			return Optional.of((LocalDate) obj);
		} else if (obj instanceof Date) {
			return Optional.of(toLocalDate((Date) obj));
		} else if (obj instanceof common.date.Date) {
			return Optional.of(((common.date.Date) obj).toLocalDate());
		} else if (obj instanceof OptDate) {
			return ((OptDate) obj).toLocalDate();
		} else if (obj instanceof LocalDateTime) {
			return Optional.of(((LocalDateTime) obj).toLocalDate());
		} else if (obj instanceof ZonedDateTime) {
			return Optional.of(((ZonedDateTime) obj).toLocalDate());
		}
		return Optional.empty();
	}

	public static OptDate objToOptDate(Object obj) {
		return OptDate.optDate(objToLocalDate(obj));
	}

	private static LocalDate toLocalDate(Date date) {
		// getTime() rather than toInstant(), which java.sql.Date does not support
		return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
	}

	/** The date as a yyyyMMdd number, e.g. 20180315. */
	public static int encode(LocalDate date) {
		return date.getYear() * 10000 + date.getMonthValue() * 100 + date.getDayOfMonth();
	}

	/** Reverse of encode; 0 or an invalid number gives no date. */
	public static OptDate decode(int encodedDate) {
		return OptDate.parse(encodedDate);
	}

	/** Parses dd.MM.yyyy, also with one-digit day or month. */
	public static Optional<LocalDate> parseLocalDate(String s) {
		if (s == null) {
			return Optional.empty();
		}
		try {
			return Optional.of(LocalDate.parse(s.trim(), PARSE_DMY));
		} catch (DateTimeException e) {
			return Optional.empty();
		}
	}

	public static Optional<LocalDate> parseLocalDate(String day, String month, String year) {
		try {
			return Optional.of(LocalDate.of(Integer.parseInt(year.trim()), Integer.parseInt(month.trim()),
					Integer.parseInt(day.trim())));
		} catch (NumberFormatException | DateTimeException e) {
			return Optional.empty();
		}
	}

	/** Parses yyyy-MM-dd. */
	public static Optional<LocalDate> parseReversed(String s) {
		if (s == null) {
			return Optional.empty();
		}
		try {
			return Optional.of(LocalDate.parse(s.trim()));
		} catch (DateTimeException e) {
			return Optional.empty();
		}
	}

	/** Parses H:mm, e.g. "9:30" or "09:30". */
	public static Optional<LocalTime> parseTime(String s) {
		if (s == null) {
			return Optional.empty();
		}
		try {
			return Optional.of(LocalTime.parse(s.trim(), PARSE_TIME));
		} catch (DateTimeException e) {
			return Optional.empty();
		}
	}

	/**
	 * Parses a date whose month is a lowercase genitive name, e.g. ("5", "марта", "2024").
	 */
	public static Optional<LocalDate> parseWithMonthName(String day, String month, String year) {
		int monthIndex = MONTH_NAMES.indexOf(month);
		if (monthIndex < 0) {
			return Optional.empty();
		}
		return parseLocalDate(day, String.valueOf(monthIndex + 1), year);
	}

	/** dd.MM.yy */
	public static String format(LocalDate date) {
		return DD_MM_YY.format(date);
	}

	/** dd.MM.yyyy */
	public static String formatYYYY(LocalDate date) {
		return DD_MM_YYYY.format(date);
	}

	public static String formatDD(LocalDate date) {
		return DD.format(date);
	}

	public static String formatDDMM(LocalDate date) {
		return DD_MM.format(date);
	}

	/** Day and genitive month name, e.g. "5 марта". */
	public static String formatDMMM(int day, int month) {
		return day + " " + DateFormat.getMonthNameInGenitive(month);
	}

	public static String formatDMMM(LocalDate date) {
		return formatDMMM(date.getDayOfMonth(), date.getMonthValue());
	}

	/** e.g. "5 марта 2024" */
	public static String formatDMMMY(LocalDate date) {
		return formatDMMM(date) + " " + date.getYear();
	}

	/** "today" or "tomorrow" for those days, else as formatDMMM. */
	public static String formatHumanDMMM(LocalDate date) {
		if (isToday(date)) {
			return Dict.$("today");
		} else if (date.equals(tomorrow())) {
			return Dict.$("tomorrow");
		}
		return formatDMMM(date);
	}

	public static String formatTime(LocalTime time) {
		return HH_MM.format(time);
	}

	/** dd.MM.yyyy HH:mm:ss */
	public static String formatDatetime(ZonedDateTime datetime) {
		return DATETIME.format(datetime);
	}

	public static String todayFormatted() {
		return formatYYYY(today());
	}

	/**
	 * Moves a date to the first day of its quarter, e.g. 15 May gives 1 April.
	 */
	public static class FirstDayOfQuarter implements TemporalAdjuster {
		@Override
		public Temporal adjustInto(Temporal temporal) {
			return temporal.with(IsoFields.DAY_OF_QUARTER, 1);
		}
	}
}
