package util.datetime;

/**
 * Russian month names: the nominative for headings ("Январь 2024") and the genitive for dates
 * ("5 января 2024").
 */
public enum Month {
	January("Январь", "января"),
	February("Февраль", "февраля"),
	March("Март", "марта"),
	April("Апрель", "апреля"),
	May("Май", "мая"),
	June("Июнь", "июня"),
	July("Июль", "июля"),
	August("Август", "августа"),
	September("Сентябрь", "сентября"),
	October("Октябрь", "октября"),
	November("Ноябрь", "ноября"),
	December("Декабрь", "декабря");

	public final String name;
	public final String nameInGenitive;

	Month(String name, String nameInGenitive) {
		this.name = name;
		this.nameInGenitive = nameInGenitive;
	}
}
