package common.base.date;

import common.base.dict.Dict;

import java.time.ZonedDateTime;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * A java.util.Date whose time of day matters: it is stored as a timestamp and shown with the time,
 * where a plain Date is trimmed to the day.
 */
public class Datetime extends Date {

	private static final FastDateFormat FORMAT = FastDateFormat.getInstance("dd.MM.yy HH:mm:ss");
	private static final FastDateFormat FORMAT_NO_SEC = FastDateFormat.getInstance("dd.MM.yy HH:mm");

	public Datetime(long millis) {
		super(millis);
	}

	public Datetime(Date date) {
		super(date.getTime());
	}

	public static Datetime now() {
		return new Datetime(System.currentTimeMillis());
	}

	public static boolean isToday(ZonedDateTime datetime) {
		return DateUtils.isToday(datetime.toLocalDate());
	}

	/**
	 * Yesterday, today and tomorrow use the localized "format.yesterday/today/tomorrow" patterns,
	 * other days the dd.MM.yy HH:mm form.
	 */
	public static String formatHuman(ZonedDateTime datetime) {
		Date date = Date.from(datetime.toInstant());
		TimeZone zone = TimeZone.getTimeZone(datetime.getZone());
		switch (DateUtils.delta(date, new Date())) {
		case -1:
			return FastDateFormat.getInstance(Dict.$("format.yesterday"), zone).format(date);
		case 0:
			return FastDateFormat.getInstance(Dict.$("format.today"), zone).format(date);
		case 1:
			return FastDateFormat.getInstance(Dict.$("format.tomorrow"), zone).format(date);
		default:
			return FastDateFormat.getInstance(FORMAT_NO_SEC.getPattern(), zone).format(date);
		}
	}

	public String formatNoSec() {
		return FORMAT_NO_SEC.format(this);
	}

	/** dd.MM.yy HH:mm:ss */
	@Override
	public String toString() {
		return FORMAT.format(this);
	}
}
