/*
 * Keeps fixed text with two lists of end-exclusive character ranges, one for bold and one for
 * italic. Ranges are only ever added: bold() and italic() add one spanning the current text, and
 * the append and prepend methods copy them into a new instance, moved by the length of whatever
 * stands before them. isBold() merges the bold ranges to see whether they reach the end of the
 * text.
 */
package util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Text with bold and italic character ranges, for report cells. bold() and italic() change the
 * string in place; append and prepend return a new string and leave this one as it is.
 */
public class RichString {

	public static class Segment {
		public final int start;
		public final int end;

		public Segment(int start, int end) {
			this.start = start;
			this.end = end;
		}
	}

	private final String text;
	private final List<Segment> boldSegments = new ArrayList<>();
	private final List<Segment> italicSegments = new ArrayList<>();

	public RichString(String text) {
		// Null becomes empty, so lengths and ranges are never computed on null.
		this.text = text == null ? "" : text;
	}

	public RichString bold() {
		boldSegments.add(new Segment(0, text.length()));
		return this;
	}

	public RichString italic() {
		italicSegments.add(new Segment(0, text.length()));
		return this;
	}

	/**
	 * True when bold segments cover the whole text.
	 */
	public boolean isBold() {
		int covered = 0;
		// Sweeping a sorted copy lets touching ranges chain: [0,3) and [3,7) cover seven
		// characters, but after [0,2) a range [3,7) leaves covered at 2.
		List<Segment> sorted = new ArrayList<>(boldSegments);
		sorted.sort(Comparator.comparingInt(s -> s.start));
		for (Segment s : sorted) {
			if (s.start <= covered) {
				covered = Math.max(covered, s.end);
			}
		}
		// The emptiness check stops an empty text with no ranges from counting as bold.
		return !boldSegments.isEmpty() && covered >= text.length();
	}

	public List<Segment> getBoldSegments() {
		return boldSegments;
	}

	public List<Segment> getItalicSegments() {
		return italicSegments;
	}

	public int length() {
		return text.length();
	}

	public RichString append(String s) {
		RichString result = new RichString(text + (s == null ? "" : s));
		result.boldSegments.addAll(boldSegments);
		result.italicSegments.addAll(italicSegments);
		return result;
	}

	public RichString append(RichString other) {
		RichString result = append(other.text);
		// The other string's ranges move right by this text's length, so its [0,2) becomes [5,7)
		// after "Hello".
		shift(other.boldSegments, text.length(), result.boldSegments);
		shift(other.italicSegments, text.length(), result.italicSegments);
		return result;
	}

	public RichString prepend(String s) {
		String prefix = s == null ? "" : s;
		RichString result = new RichString(prefix + text);
		shift(boldSegments, prefix.length(), result.boldSegments);
		shift(italicSegments, prefix.length(), result.italicSegments);
		return result;
	}

	private static void shift(List<Segment> from, int offset, List<Segment> to) {
		for (Segment s : from) {
			to.add(new Segment(s.start + offset, s.end + offset));
		}
	}

	@Override
	public String toString() {
		return text;
	}
}
