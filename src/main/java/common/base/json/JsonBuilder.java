/*
 * Builds a Gson JsonObject through chained calls, each adding one property and returning the same
 * builder, then serializes it compactly or pretty-printed. Several value types get fixed shapes,
 * for example Currency as an object with id and code, and Datetime as a number. A builder whose
 * object is null, made by emptyObj, counts as empty, and nested-builder and list fields skip it.
 * The f variants for strings skip empty values.
 */
package common.base.json;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import common.base.Currency;
import common.base.Guid;
import common.base.HasGuid;
import common.base.HasId;
import common.base.date.Datetime;
import common.base.model.Conversions;
import common.base.model.Obj;
import common.date.Date;
import common.date.OptDate;
import common.date.OptDateTime;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public class JsonBuilder {

	/**
	 * Null only for builders from emptyObj. Such a builder is meant to be passed as a value, since
	 * adding a field to it dereferences null.
	 */
	private final JsonObject obj;

	private JsonBuilder(JsonObject obj) {
		this.obj = obj;
	}

	public JsonBuilder() {
		this(new JsonObject());
	}

	public static JsonBuilder emptyObj() {
		return new JsonBuilder(null);
	}

	public static JsonBuilder jsonObj() {
		return new JsonBuilder(new JsonObject());
	}

	public static JsonBuilder jsonObj(String name, String value) {
		return new JsonBuilder(new JsonObject()).field(name, value);
	}

	public JsonBuilder field(String name, String value) {
		obj.addProperty(name, value);
		return this;
	}

	/**
	 * Skips null and "" values, whereas field with a null String would write a JSON null.
	 */
	public JsonBuilder f(String name, String value) {
		if (Strings.isNullOrEmpty(value)) {
			return this;// возвращаем без изменений
		} else {
			return field(name, value);
		}
	}

	public JsonBuilder field(String name, Guid value) {
		return field(name, value.value());
	}

	/**
	 * Unlike the String variant, applies no emptiness check.
	 */
	public JsonBuilder f(String name, Guid value) {
		return field(name, value);
	}

	public JsonBuilder field(String name, int value) {
		obj.addProperty(name, value);
		return this;
	}

	public JsonBuilder field(String name, byte value) {
		obj.addProperty(name, value);
		return this;
	}

	public JsonBuilder field(String name, short value) {
		obj.addProperty(name, value);
		return this;
	}

	public JsonBuilder f(String name, int value) {
		return field(name, value);
	}

	public JsonBuilder field(String name, long value) {
		obj.addProperty(name, value);
		return this;
	}

	public JsonBuilder field(String name, boolean value) {
		obj.addProperty(name, value);
		return this;
	}

	public JsonBuilder f(String name, boolean value) {
		return field(name, value);
	}

	public JsonBuilder field(String name, Datetime value) {
		if( value != null ) {
			// Null is skipped. Otherwise the number from getTime() is written, which
			// JsonObj.getDatetime reads back through new Datetime(long).
			obj.addProperty(name, value.getTime());
		}
		return this;
	}

	public JsonBuilder field(String name, int id, String value) {
		JsonObject jobj = new JsonObject();
		jobj.addProperty("id", id);
		jobj.addProperty("name", value);
		obj.add(name, jobj);
		return this;
	}

	public JsonBuilder field(String name, Optional<Date> date) {
		date.ifPresent( d -> obj.addProperty(name, d.formatSQL()) );
		return this;
	}

	public JsonBuilder field(String name, OptDate date) {
		return fieldLocalDate(name, date.toLocalDate());
	}

	public JsonBuilder field(String name, OptDateTime date) {
		date.ifPresent(d -> obj.addProperty(name, d));
		return this;
	}

	public JsonBuilder fieldLocalDate(String name, Optional<LocalDate> date) {
		// Written with REVERSED_DATE_FORMATTER, and JsonObj.getLocalDate reads such text back
		// through DateUtils.parseReversed.
		date.ifPresent( d -> obj.addProperty(name, d.format(Conversions.REVERSED_DATE_FORMATTER)) );
		return this;
	}

	public JsonBuilder field(String name, LocalDate date) {
		// Optional.of throws NullPointerException for a null date instead of skipping the field.
		return fieldLocalDate(name, Optional.of(date));
	}

	public JsonBuilder field(String name, Currency currency) {
		JsonObject jobj = new JsonObject();
		jobj.addProperty("id", currency.getId());
		// Uses the same id and code shape that JsonObj.getCurrency reads.
		jobj.addProperty("code", currency.code);
		obj.add(name, jobj);
		return this;
	}

	public JsonBuilder field(String name, JsonBuilder value) {
		if (value.notEmpty()) {
			// The inner JsonObject is added itself, not copied, so later changes to that builder
			// also appear here.
			obj.add(name, value.obj);
		}
		return this;
	}

	public JsonBuilder field(String name, Obj objEntity) {
		// An entity with HasId and a non-empty guid gives {"id":..,"guid":..}. One implementing
		// neither still adds an empty object {}.
		JsonBuilder valueAsJson = JsonBuilder.jsonObj();
		if (objEntity instanceof HasId) {
			HasId objEntityWithId = (HasId) objEntity;
			valueAsJson.field("id", objEntityWithId.getId());
		}
		if (objEntity instanceof HasGuid) {
			HasGuid objEntityWithId = (HasGuid) objEntity;
			if (objEntityWithId.getGuid().nonEmpty()) {
				valueAsJson.field("guid", objEntityWithId.getGuid());
			}
		}
		field(name, valueAsJson);
		return this;
	}

	public boolean notEmpty() {
		return !isEmpty();
	}

	private boolean isEmpty() {
		return obj == null;
	}

	public JsonBuilder f(String name, JsonBuilder value) {
		return field(name, value);
	}

	public JsonBuilder fieldOptStr(String name, Optional<String> value) {
		value.ifPresent( v -> field(name, v));
		return this;
	}

	public JsonBuilder fieldOpt(String name, Optional<JsonBuilder> value) {
		value.ifPresent( v -> field(name, v));
		return this;
	}

	@Override
	public String toString() {
		return compact();
	}

	public String compact() {
		// For a builder from emptyObj, Gson serializes the null object as the text null.
		return new Gson().toJson(obj);
	}

	public String formatted() {
		return new GsonBuilder().setPrettyPrinting().create().toJson(obj);
	}

	public JsonBuilder field(String name, List<JsonBuilder> list) {
		// пропускаем вывод поля с пустым массивом для JsonBuilder
		if( ! list.isEmpty() ) {
			return field(name, list.stream());
		}
		return this;
	}

	public JsonBuilder field(String name, Stream<JsonBuilder> stream) {
		JsonArray arr = new JsonArray();
		// A builder from emptyObj has a null object, which Gson's JsonArray stores as a JSON null
		// element.
		stream.map( jb -> jb.obj ).forEach(arr::add);

		// пропускаем вывод поля с пустым массивом для JsonBuilder
		if (arr.getAsJsonArray().size() > 0) {
			obj.add(name, arr);
		}
		return this;
	}

	public JsonBuilder fieldStrArr(String name, List<String> list) {
		JsonArray arr = new JsonArray();
		// Unlike the builder list variants, the field is written even for an empty list, as [].
		list.forEach(arr::add);
		obj.add(name, arr);
		return this;
	}

	public JsonBuilder fieldIntArr(String name, List<Integer> list) {
		JsonArray arr = new JsonArray();
		list.forEach(arr::add);
		obj.add(name, arr);
		return this;
	}

	public JsonBuilder emptyArr(String name) {
		obj.add(name, new JsonArray());
		return this;
	}
}
