/*
 * Holds a tourist's name, date of birth and category name; the shown code matches tourists by
 * reference.
 */
package order.pack;

import common.date.OptDate;

/**
 * Запись туриста для использования в пакетном бронировании
 */

public class Tourist {
	final public String name;
	final public OptDate dateOfBirth;
	final public String category;


	public Tourist(String name, OptDate dateOfBirth, String category) {
		this.name = name;
		this.dateOfBirth = dateOfBirth;
		this.category = category;
	}
}
