/*
 * Renders the tag names and sample values of a datasource as text with three parts: a tags list,
 * an examples block, and a sections list holding the same two parts for each non-empty
 * sub-datasource. Only keys with a non-ASCII character count as tags. The text goes to standard
 * output or to the clipboard. Every value conversion bumps a counter that lives as long as the
 * instance.
 */
package order.output;

import com.google.common.base.CharMatcher;
import com.google.common.collect.ImmutableSet;

import common.base.date.Datetime;
import common.date.Date;
import common.swing.util.Swing;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import report.model.BasicDatasource;
import report.model.Datasource;

import util.datetime.DateUtil;

public class DatasourceTags {
	
	private final BasicDatasource main;
	/**
	 * Incremented once per value converted in toString and never reset, so repeated output() calls
	 * keep adding to it.
	 */
	private int tagCount;
	
	public DatasourceTags(BasicDatasource main) {
		this.main = main;
	}
	
	private static final Set<String> skippedTags = ImmutableSet.of("ПН", "ПорядковыйНомер");
	private static final Set<String> skippedSubs = ImmutableSet.of("Отели", "АвиаперелетыСРейсом", "Авиаперелеты", "СтандартныеТрансферы");

	/**
	 * Keeps keys containing at least one non-ASCII character, minus the skipped ones: "Фирма"
	 * passes, "id" does not.
	 */
	public List<String> tagKeys(Collection<String> keys) {
		return keys.stream().filter(k -> !CharMatcher.ascii().matchesAllOf(k) && !skippedTags.contains(k))
				.collect(Collectors.toList());
	}

	private void tags(BasicDatasource ds, StringBuilder sb) {
		sb.append("tags = [\n");
		List<String> keys = tagKeys(ds.getKeys());
		for (String key : keys)
			sb.append(key).append("\n");
		sb.append("]\n");
	}

	private void examples(BasicDatasource ds, StringBuilder sb) {
		sb.append("examples = {\n");
		List<String> keys = tagKeys(ds.getKeys());
		for (String key : keys) {
			String value = toString(ds.getValue(key));
			// Embedded double quotes are escaped so the value stays inside its quoted string.
			if (value.contains("\""))
				value = value.replace("\"", "\\\"");
			sb.append(quoteIfDots(key)).append(" = \"").append(value).append("\"").append("\n");
		}
		sb.append("}\n");
	}

	private String toString(Object value) {
		tagCount++;
		if (value == null)
			return "";
		if (value instanceof String)
			return (String) value;
		if (value instanceof Date)
			return ((Date) value).formatYYYY();
		if (value instanceof Datetime)
			return ((Datetime) value).formatNoSec();
		if (value instanceof java.util.Date)
			return DateUtil.formatDateYYYY((java.util.Date) value);
		// Amounts are truncated to whole units: 12.75 prints as "12".
		if (value instanceof BigDecimal)
			return String.valueOf(((BigDecimal) value).intValue());
		return String.valueOf(value);
	}

	/**
	 * Keys with a dot are wrapped in quotes, so a.b becomes "a.b".
	 */
	private String quoteIfDots(String key) {
		if (key.contains("."))
			return String.format("\"%s\"", key);
		return key;
	}

	public String output() {
		StringBuilder sb = new StringBuilder();
		
		tags(main, sb);
		examples(main, sb);
		
		sb.append("sections = [\n");
		Set<String> subNames = main.getSubNames();
		for (String subName : subNames) {
			Datasource sub = main.getDatasource(subName);
			// Listed subs and subs without rows are skipped. Otherwise only the first row serves
			// as the sample, and it must be a BasicDatasource.
			if (skippedSubs.contains(subName) || !sub.iterator().hasNext())
				continue;
			sb.append("{\n");
			sb.append("section = ").append(subName).append("\n");
			BasicDatasource any = (BasicDatasource) sub.iterator().next();
			tags(any, sb);
			examples(any, sb);
			sb.append("}\n");
		}
		
		sb.append("]");
		return sb.toString();
	}
	
	public void print() {
		System.out.println(output());
	}
	
	public void copyToClipboard() {
		Swing.copyToClipboard(output());
		// Prints half of the accumulated counter after the text is copied.
		System.out.println(tagCount/2);
	}

}
