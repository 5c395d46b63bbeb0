/*
 * Wraps a parsed Gson JsonObject and reads typed values out of it, giving defaults such as 0, "",
 * false, null, an empty Optional or an empty list when a field is missing or has the wrong JSON
 * kind. The String constructor and parse leave the object null on bad syntax or a non-object root,
 * which isParsed reports. parseJson and parseJsonArr throw instead. Most getters dereference the
 * object without checking, so callers test isParsed first.
 */
package common.base.json;

import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import common.base.Currency;
import common.base.Guid;
import common.base.Money;
import common.base.date.DateUtils;
import common.base.date.Datetime;
import common.date.Date;
import common.date.OptDate;
import common.date.OptDateTime;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class JsonObj {

	/**
	 * Null when the text did not parse to a JSON object.
	 */
	private JsonObject obj;

	public JsonObj(String json) {
		try {
			// Malformed text throws JsonSyntaxException, which is caught below. A valid array or
			// primitive root also leaves obj null.
			JsonElement elem = new JsonParser().parse(json);
			if (elem instanceof JsonObject) {
				obj = (JsonObject) elem;
			}
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
	}

	public JsonObj(JsonObject obj) {
		this.obj = obj;
	}

	/**
	 * Метод, де-факто являющийся статическим конструктором.<br>
	 * Работает просто: если функционал парсинга вернет не объект, а массив или что-то ещё, то исключение.<br>
	 * 
	 * @param json
	 *            - строка Json
	 * @return - созданный объект
	 */
	public static JsonObj parseJson(String json) {
		JsonElement elem = new JsonParser().parse(json);
		if (elem instanceof JsonObject) {
			return new JsonObj((JsonObject) elem);
		} else throw new JsonParseException("Parsed json is not object");
	}

	/**
	 * Метод, де-факто являющийся статическим конструктором.<br>
	 * Работает просто: если функционал парсинга вернет не массив JsonObj, а что-то ещё (объект или что-то ещё), то исключение.<br>
	 * 
	 * @param json
	 *            - строка Json
	 * @return - созданный список объектов JsonObj
	 */
	public static List<JsonObj> parseJsonArr(String json) {
		// An empty string short-circuits to an empty list before parsing.
		if( json.isEmpty()) return Collections.emptyList();
		JsonElement elem = new JsonParser().parse(json);
		if (elem instanceof JsonArray) {
			List<JsonObj> objectList = Lists.newArrayList();
			JsonArray jsonArray = (JsonArray) elem;
			for( int i=0; i<jsonArray.size(); i++ ) {
				// Each element must be an object, since Gson's getAsJsonObject throws
				// IllegalStateException otherwise.
				JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
				objectList.add(new JsonObj(jsonObject));
			}
			return objectList;
		} else throw new JsonParseException("Parsed json is not json array");
	}

	public static Optional<JsonObj> parse(String json) {
		JsonObj jsonObj = new JsonObj(json);
		// For example "[1]" parses but is not an object, so this gives Optional.empty().
		return jsonObj.isParsed() ? Optional.of(jsonObj) : Optional.empty();
	}

	public boolean isParsed() {
		return obj != null;
	}

	public boolean notParsed() {
		return !isParsed();
	}

	public boolean containsFields(String... fields) {
		if (!isParsed()) {
			return false;
		}
		// An unparsed object gives false, and a parsed one with no names asked for gives true.
		for (String field : fields) {
			if (!obj.has(field)) {
				return false;
			}
		}
		return true;
	}

	public Collection<String> fields() {
		return obj.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList());
	}

	public boolean isNumber(String name) {
		return obj.has(name) && obj.get(name).isJsonPrimitive() && obj.getAsJsonPrimitive(name).isNumber();
	}

	public int getInt(String name) {
		// A JSON null is JsonNull, not a primitive, so it gives 0. A string primitive such as "42"
		// is parsed to 42, and non-numeric text throws NumberFormatException.
		if (obj.has(name) && obj.get(name).isJsonPrimitive()) { return obj.getAsJsonPrimitive(name).getAsInt(); }
		return 0;
	}

	public int getShort(String name) {
		if (obj.has(name) && obj.get(name).isJsonPrimitive()) { return obj.getAsJsonPrimitive(name).getAsShort(); }
		return 0;
	}

	public int getByte(String name) {
		if (obj.has(name) && obj.get(name).isJsonPrimitive()) { return obj.getAsJsonPrimitive(name).getAsByte(); }
		return 0;
	}

	public long getLong(String name) {
		if (obj.has(name) && obj.get(name).isJsonPrimitive()) { return obj.getAsJsonPrimitive(name).getAsLong(); }
		return 0;
	}

	public String getString(String name) {
		// Numbers and booleans come back as their text, so 5 gives "5".
		if (obj.has(name) && obj.get(name).isJsonPrimitive()) { return obj.getAsJsonPrimitive(name).getAsString(); }
		return "";
	}

	public boolean getBoolean(String name) {
		// A string primitive goes through Boolean.parseBoolean, so "yes" gives false.
		if (obj.has(name) && obj.get(name).isJsonPrimitive()) return obj.getAsJsonPrimitive(name).getAsBoolean();
		return false;
	}

	public Optional<Date> getDateOpt(String name) {
		if (obj.has(name) && obj.get(name).isJsonPrimitive()) { return Date.parseReversed(obj.getAsJsonPrimitive(name).getAsString()); }
		return Optional.empty();
	}

	public OptDate getDate(String date) {
		return OptDate.of(getLocalDate(date));
	}

	public Optional<LocalDate> getLocalDate(String name) {
		if (obj.has(name) && obj.get(name).isJsonPrimitive()) {
			return DateUtils.parseReversed(obj.getAsJsonPrimitive(name).getAsString());
		}
		return Optional.empty();
	}

	public Datetime getDatetime(String name) {
		if( obj.has(name) && obj.get(name).isJsonPrimitive() ){
			long time = obj.getAsJsonPrimitive(name).getAsLong();
			return new Datetime(time);
		}
		return null;
	}

	public OptDateTime getOptDateTime(String name) {
		return getZonedDateTime(name).map(OptDateTime::of).orElseGet(OptDateTime::none);
	}

	public Optional<ZonedDateTime> getZonedDateTime(String name) {
		if (obj.has(name) && obj.get(name).isJsonPrimitive()) {
			// The number is taken as epoch milliseconds and placed in the JVM's default time zone.
			long epochMilli = obj.get(name).getAsLong();
			ZonedDateTime zdt = ZonedDateTime.ofInstant(Instant.ofEpochMilli(epochMilli), ZoneId.systemDefault());
			return Optional.of(zdt);
		}
		return Optional.empty();
	}

	public JsonObj getObject(String name) {
		// A missing name gives a JsonObj with a null object that reports notParsed. A non-object
		// value throws ClassCastException.
		return new JsonObj(obj.getAsJsonObject(name));
	}

	public boolean has(String field) {
		return obj.has(field);
	}

	public Optional<JsonObj> getObjectOpt(String name) {
		if (obj.has(name)) {
			return Optional.of( getObject(name) );
		}
		return Optional.empty();
	}

	public List<JsonObj> getObjectList(String name) {
		if (obj.has(name)) {
			// Every array element is cast to JsonObject, so a non-object element throws
			// ClassCastException.
			return Lists.newArrayList(obj.getAsJsonArray(name)).stream().map(item -> (JsonObject) item).map(JsonObj::new).collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	public Optional<String> getStringOpt(String name) {
		// A present field that is not a primitive, such as a nested object, yields Optional.of("")
		// because getString falls back to "".
		if( obj.has(name) ){
			return Optional.of(getString(name));
		}
		return Optional.empty();
	}

	public boolean isNumberList(String name) {
		if (obj.has(name) && obj.get(name).isJsonArray()) {
			// An empty array passes, since allMatch over no elements is true.
			return Lists.newArrayList(obj.getAsJsonArray(name)).stream().allMatch(e -> e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber());
		} else return false;
	}

	public List<Integer> getIntList(String name) {
		if (obj.has(name) && obj.get(name).isJsonArray()) {
			// Each element goes through getAsInt, so a string element "7" becomes 7, while an
			// object element throws.
			return Lists.newArrayList(obj.getAsJsonArray(name)).stream().map(JsonElement::getAsInt).collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	public List<String> getStringList(String name) {
		if (obj.has(name) && obj.get(name).isJsonArray()) {
			return Lists.newArrayList(obj.getAsJsonArray(name)).stream().map(JsonElement::getAsString).collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	public Money getMoney(String name) {
		// A missing field reaches Money.parse as "", with Money.ZERO passed as the second
		// argument.
		return Money.parse(getString(name), Money.ZERO);
	}

	public Optional<Money> getMoneyOpt(String name) {
		return Money.tryParse(getString(name));
	}

	public Currency getCurrency(String name) {
		// Reads the nested code and id that JsonBuilder.field(name, Currency) writes. An absent
		// field gives Currency.undefined().
		return getObjectOpt(name).map(json -> Currency.get(json.getString("code"), json.getInt("id"))).orElse(Currency.undefined());
	}

	public Optional<Guid> getGuid(String name) {
		return Guid.parse(getString(name));
	}
}
