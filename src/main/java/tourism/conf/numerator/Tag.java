/*
 * Defines the placeholders a numbering template may contain and how each becomes text. Counter and
 * object tags carry a tag text, an object string and a label. Date tags also carry a Java date
 * pattern and an example built through format. get and names match on the tag text, not the
 * constant name, and isDateTag and isTourStartTag sort tags into the two date groups.
 */
package tourism.conf.numerator;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import common.base.util.Locales;
import common.base.util.Option;
import common.date.Date;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

@SuppressWarnings("SpellCheckingInspection")
public enum Tag {
	// счетчики
	Counter("Счетчик", ""),
	UniqueNumber("СистемныйНомер", "", "Системный номер"),

	// связанные объекты
	Lanbevio("Туроператор", "contractors"),
	Country("Страна", "countries"),
	Manager("Менеджер", "users"),
	Author("Автор", "users"),
	Office("Офис", "offices"),

	// текущие даты
	DD("ДД", "DD", Date.today()),
	MM("ММ", "MM", Date.today()),
	MMM("МММ", "MMM", Date.today()),
	YY("ГГ", "YY", Date.today()),
	YYYY("ГГГГ", "YYYY", Date.today()),

	// даты начала тура
	TourStart_DD("НачалоТура.ДД", "DD", Date.today().add(31), "ДД"),
	TourStart_MM("НачалоТура.ММ", "MM", Date.today().add(31), "ММ"),
	TourStart_MMM("НачалоТура.МММ", "MMM", Date.today().add(31), "МММ"),
	TourStart_YY("НачалоТура.ГГ", "YY", Date.today().add(31), "ГГ"),
	TourStart_YYYY("НачалоТура.ГГГГ", "YYYY", Date.today().add(31), "ГГГГ");


	/**
	 * Text as it appears in a template, e.g. "ГГГГ" for YYYY. Every constant's text is distinct,
	 * so a lookup by it finds at most one tag.
	 */
	public final String tag;
	private final String format;
	public final String example;
	public final String label;
	/**
	 * Empty for the two counter tags and null for every date tag.
	 */
	public final String object;


	Tag(String tag, String object) {
		this.tag = tag;
		this.example = "";
		this.label = tag;
		this.object = object;
		format = null;
	}

	Tag(String tag, String object, String label) {
		this.tag = tag;
		this.example = "";
		this.label = label;
		this.object = object;
		format = null;
	}

	Tag(String tag, String format, Date date) {
		this.tag = tag;
		this.format = format;
		this.example = format(date);
		this.label = tag;
		this.object = null;
	}

	Tag(String tag, String format, Date date, String label) {
		this.tag = tag;
		this.format = format;
		this.example = format(date);
		this.label = label;
		this.object = null;
	}

	/**
	 * Only the MMM pattern gets a fixed locale; every other pattern goes to date.format without
	 * one.
	 */
	public String format(Date date) {
		if ("MMM".equals(format)) {
			// английское название месяца заглавными буквами
			return date.format(format, Locales.EN).toUpperCase();
		} else {
			return date.format(format);
		}
	}


	public static boolean isDateTag(Tag tag) {
		return dateTags.contains(tag);
	}

	public static boolean isTourStartTag(Tag tag) {
		return tourStartTags.contains(tag);
	}

	/**
	 * Scans the values in declaration order and returns the tag whose text equals tagName. When
	 * none does, including for a null name, it returns an undefined Option.
	 */
	public static Option<Tag> get(String tagName) {
		Option<Tag> option = Option.undef();
		for (Tag tag : Tag.values()) {
			if (tag.tag.equals(tagName)) {
				option = Option.of(tag);
				break;
			}
		}
		return option;
	}

	public static Collection<Tag> padded() {
		return ImmutableList.of(Counter, UniqueNumber);
	}

	/**
	 * Collects every tag text into an immutable set, e.g. it holds "НачалоТура.ДД" but not
	 * "TourStart_DD".
	 */
	public static Set<String> names() {
		Function<Tag, String> tagToName = new Function<Tag, String>() {
			@Override
			public String apply(Tag tag) {
				return tag.tag;
			}
		};
		return ImmutableSet.copyOf(Iterables.transform(ImmutableList.copyOf(values()), tagToName));
	}

	/**
	 * Returns a new mutable set of the tags whose text is in tagNames. Unknown names are ignored,
	 * and an empty input yields an empty set.
	 */
	public static Set<Tag> get(Set<String> tagNames) {
		Set<Tag> result = Sets.newHashSet();
		for (Tag tag : values()) {
			if (tagNames.contains(tag.tag)) {
				result.add(tag);
			}
		}
		return result;
	}

	private static final EnumSet<Tag> dateTags = EnumSet.of(DD, MM, MMM, YY, YYYY);
	private static final EnumSet<Tag> tourStartTags = EnumSet.of(TourStart_DD, TourStart_MM, TourStart_MMM, TourStart_YY, TourStart_YYYY);
}
