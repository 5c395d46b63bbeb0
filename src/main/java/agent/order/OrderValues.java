/*
 * Keeps an order's extra attributes as strings keyed by the Type enum and converts them to and
 * from a compact text form such as "visa_state:1,services:true". Builder turns dates into
 * formatSQL text, numbers and booleans into String.valueOf text and times into HHmm, and build
 * passes its map straight to the instance. of parses the text form, and the typed getters turn the
 * strings back into dates, times, ints or booleans. toString writes the text form again, using
 * each Type's key.
 */
package agent.order;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import common.date.Date;
import common.date.OptDate;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OrderValues {
	
	/**
	 * Collects values into a HashMap, so a later put for the same Type replaces the earlier one,
	 * and the order of toString output is not fixed.
	 */
	public static class Builder {
		
		Map<Type, String> values = Maps.newHashMap();
		
		public Builder put(Type type, String value) {
			values.put(type, value);
			
			return this;
		}
		
		public Builder put(Type type, Date date) {
			values.put(type, date.formatSQL());
			
			return this;
		}
		
		public Builder put(Type type, int value) {
			values.put(type, String.valueOf(value));
			
			return this;
		}
		
		public Builder put(Type type, boolean value) {
			values.put(type, String.valueOf(value));
			
			return this;
		}
		
		public OrderValues build() {
			return new OrderValues(values);
		}

		/**
		 * Returns void, so it cannot be chained like the other puts. An empty Optional leaves any
		 * existing value for the type unchanged; a present time is stored as four digits, e.g.
		 * 09:05 becomes "0905".
		 */
		public void put(Type type, Optional<LocalTime> optional) {
			optional.ifPresent(time -> {
				values.put(type, timeFormatter.format(time));
			});
		}
	}
	
	public static Builder builder() {
		return new Builder();
	}
	
	/**
	 * Each constant's key is the text used in the serialized form. getByKey and toString both rely
	 * on it, so changing a key breaks the parsing of strings that were already stored.
	 */
	public static enum Type {
		VISA_STATE("visa_state"),
		DELIVERY_DATE("delivery_date"),
		CLIENT_PREPAYMENT_DATE("client_prepayment_date"),
		SUPPLIER_PREPAYMENT_DATE("supplier_prepayment_date"),
		CLIENT_PAYMENT_DATE("client_payment_date"),
		SUPPLIER_PAYMENT_DATE("supplier_payment_date"),
		SUPPLIER_PREPAYMENT_PERCENT("supplier_prepayment_percent"),
		SERVICES("services"),
		ADVANCE_BOOKING("advance_booking"),
		ADVANCE_BOOKING_DATE("advance_booking_due_date"),
		ADVANCE_BOOKING_TIME("advance_booking_due_time"),
		CLIENT_OVERPAID("client_overpaid"),
		CLIENT_OVERPAID_AMOUNT("client_overpaid_amount"),
		SUPPLIER_BEEN_OVERVAID("supplier_been_overpaid"),
		SUPPLIER_BEEN_OVERVAID_AMOUNT("supplier_been_overpaid_amount");
		
		public final String key;

		private Type(String key) {
			this.key = key;
		}
		
		/**
		 * Does a linear scan and returns null for an unknown key; the string constructor uses that
		 * null to skip the item.
		 */
		public static Type getByKey(String key) {
			Type found = null;
			
			for (Type type : values()) {
				if (type.key.equals(key)) {
					found = type;
					break;
				}
			}
			
			return found;
		}

		/**
		 * Builds a new mutable list on each call, so callers may change it without affecting later
		 * calls.
		 */
		public static Collection<Type> getDateTypes() {
			return Lists.newArrayList(DELIVERY_DATE, CLIENT_PREPAYMENT_DATE, SUPPLIER_PREPAYMENT_DATE,
					CLIENT_PAYMENT_DATE, SUPPLIER_PAYMENT_DATE);
		}
		
		/**
		 * Joiner in OrderValues.toString calls this for the map keys, which is why the key, not
		 * the constant name, is written out.
		 */
		@Override
		public String toString() {
			return key;
		}
	}
	
	/**
	 * Shared result of of for null or empty input; it wraps an immutable empty map.
	 */
	private static final OrderValues EMPTY = new OrderValues(Collections.emptyMap());
	
	private final Map<Type, String> values;
	private static final String KEY_VALUE_SEPARATOR = ":";
	private static final char ITEM_SEPARATOR = ',';
	/**
	 * Writes the same four-digit form that getTime's pattern reads back.
	 */
	private static final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HHmm");
	
	public static OrderValues of(String values) {
		OrderValues orderValues = null;
		
		if (Strings.isNullOrEmpty(values)) {
			orderValues = EMPTY;
		} else {
			orderValues = new OrderValues(values);
		}
		
		return orderValues;
	}
	
	private OrderValues(Map<Type, String> map) {
		values = map;
	}

	private OrderValues(String str) {
		if (Strings.isNullOrEmpty(str)) {
			values = ImmutableMap.of();
		} else {
			ImmutableMap.Builder<Type, String> builder = ImmutableMap.builder();	
			// Splits items on commas and each item on colons. Only the first two parts are used,
			// so "services:a:b" stores "a". An item with no colon stores an empty value, and items
			// with an unknown or empty key are dropped.
			Splitter.on(ITEM_SEPARATOR).split(str).forEach(value -> {
				Iterator<String> iterator = Splitter.on(KEY_VALUE_SEPARATOR).split(value).iterator();
				String type = "";
				String val = "";
				if (iterator.hasNext()) {
					 type = iterator.next();
				} 
				if (iterator.hasNext()) {
					 val = iterator.next();
				}
				if (!"".equals(type)) {
					Type t = Type.getByKey(type);
					if (t != null) {
						builder.put(t, val);
					}
				}
			});
				 
			// ImmutableMap.Builder.build throws IllegalArgumentException if the same key appeared
			// twice in the string.
			values = builder.build();
		}
	}
	
	public boolean contains(Type type) {
		return values.containsKey(type);
	}
	
	public String getValue(Type type) {
		return values.get(type);
	}
	
	/**
	 * Unlike getValue, returns "" rather than null for an absent type.
	 */
	public String getString(Type type) {
		return values.getOrDefault(type, "");
	}
	
	/**
	 * Returns null when the value is absent or empty; otherwise the text goes to
	 * Date.parseStandardReversed.
	 */
	public Date getDate(Type type) {
		Date date = null;
		String strVal = getValue(type);
		if (!Strings.isNullOrEmpty(strVal)) {
			date = Date.parseStandardReversed(strVal);
		}
		
		return date;
	}
	
	public Optional<Date> getDateOpt(Type type) {
		Optional<Date> optional = Optional.empty();
		
		if (values.containsKey(type)) {
			String dateString = values.get(type);
			if (!Strings.isNullOrEmpty(dateString)) {
				optional = Optional.of(Date.parseStandardReversed(dateString));
			}
		}
		
		return optional;
	}
	
	public Optional<LocalDate> getLocalDate(Type type) {
		return getDateOpt(type).map(Date::toLocalDate);
	}
	
	/**
	 * Uses OptDate.noDate() in place of null for absent or empty values.
	 */
	public OptDate getOptDate(Type type) {
		OptDate optDate = OptDate.noDate();
		
		if (values.containsKey(type)) {
			String dateString = values.get(type);
			if (!Strings.isNullOrEmpty(dateString)) {
				optDate = OptDate.parseReversed(dateString);
			}
		}
		
		return optDate;
	}
	
	public Optional<LocalTime> getTime(Type type) {
		Optional<LocalTime> opt = Optional.empty();
		
		if (values.containsKey(type)) {
			String timeString = values.get(type);
			if (!Strings.isNullOrEmpty(timeString)) {
				// Accepts exactly four digits, hours 00–24 and minutes 00–59. For "0930" the
				// groups are "09" and "30", the leading zero is stripped, and the result is 09:30.
				// Text that does not match gives an empty Optional.
				Matcher m = Pattern.compile("([01]\\d|2[0-4])([0-5][0-9])").matcher(timeString);
				if (m.matches()) {
					String hrs = m.group(1);
					String min = m.group(2);
					if (hrs.startsWith("0")) {
						hrs  = hrs.substring(1);
					}
					if (min.startsWith("0")) {
						min  = min.substring(1);
					}
					
					opt = Optional.of(LocalTime.of(Integer.parseInt(hrs), Integer.parseInt(min)));
				}
			}
		}
		
		return opt;
	}
	
	/**
	 * Returns 0 when the value is absent, empty or contains any non-digit, so "-5" gives 0. An
	 * all-digit value too large for int makes Integer.parseInt throw NumberFormatException.
	 */
	public int getInt(Type type) {
		int n = 0;
		String strVal = getValue(type);
		if (!Strings.isNullOrEmpty(strVal)) {
			if (CharMatcher.DIGIT.matchesAllOf(strVal)) {
				n = Integer.parseInt(strVal);
			}
		}
		
		return n;
	}
	
	/**
	 * Only the exact lowercase text "true" counts; absent, "TRUE" or "1" give false.
	 */
	public boolean getBoolean(Type type) {
		return "true".equals(getValue(type));
	}
	
	@Override
	public String toString() {
		return Joiner.on(ITEM_SEPARATOR).useForNull("").withKeyValueSeparator(KEY_VALUE_SEPARATOR).join(values);
	}
}
