/*
 * Describes one table column: a field key, a display title, the value class, and optional width
 * and alignment. The col factories fill defaults, using String as the type and no width or
 * alignment unless given. toString returns the title.
 */
package zendatro.model;

import common.swing.component.table.model.HorizontalAlignment;

import zendatro.Dict;

import java.util.Optional;

public class Column {

	public final String field;
	public final String title;
	public final Class<?> type;
	public final Optional<Integer> width;
	public final Optional<HorizontalAlignment> alignment;

	public Column(String field, String title, Class<?> type, Optional<Integer> width, Optional<HorizontalAlignment> alignment) {
		this.field = field;
		this.title = title;
		this.type = type;
		this.width = width;
		this.alignment = alignment;
	}

	/**
	 * The title is the field passed through Dict.$. The other factories pass their title argument
	 * through Dict.$ in the same way before storing it.
	 */
	public static Column col(String field) {
		return new Column(field, Dict.$(field), String.class, Optional.empty(), Optional.empty());
	}

	public static Column col(String field, String title) {
		return new Column(field, Dict.$(title), String.class, Optional.empty(), Optional.empty());
	}

	public static Column col(String field, String title, Class<?> type) {
		return new Column(field, Dict.$(title), type, Optional.empty(), Optional.empty());
	}

	public static Column col(String field, String title, Class<?> type, int width) {
		return new Column(field, Dict.$(title), type, Optional.of(width), Optional.empty());
	}

	public static Column col(String field, String title, Class<?> type, int width, HorizontalAlignment alignment) {
		return new Column(field, Dict.$(title), type, Optional.of(width), Optional.of(alignment));
	}

	@Override
	public String toString() {
		return title;
	}

}
