package common.base.json;

import common.base.Guid;
import common.base.HasGuid;
import common.base.HasId;
import common.base.StreamUtils;
import common.base.model.Conversions;
import common.base.model.FieldMeta;
import common.base.model.HasKey;
import common.base.model.InnerMeta;
import common.base.model.Key;
import common.base.model.Obj;
import common.base.model.ObjRef;
import common.base.model.ObjectBuilder;
import common.base.model.ObjectMeta;
import common.base.model.SubMeta;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Writes objects as JSON fields that are omitted when they hold their default value, and reads
 * them back through the meta's builder.
 */
public class JsonObjectSerializer<T extends Obj> implements JsonSerializer<T> {
  private final ObjectMeta<?> meta;

  public JsonObjectSerializer(ObjectMeta meta) {
    this.meta = meta;
  }

  public static <T extends Obj> JsonObjectSerializer<T> of(ObjectMeta meta) {
    return new JsonObjectSerializer<>(meta);
  }

  @Override
  public JsonBuilder toJson(T obj) {
    return toJson(obj, new JsonBuilder());
  }

  public JsonBuilder toJson(T obj, JsonBuilder builder) {
    return toJson(obj, obj.meta().getFields(), builder);
  }

  /**
   * Writes the given fields, then each inner object as a nested JSON object and each non-empty sub
   * collection as an array, all into the same builder.
   */
  public JsonBuilder toJson(final Obj obj, List<FieldMeta> fields, final JsonBuilder builder) {
    toJsonFields(obj, fields, false, builder);
    final ObjectMeta meta = obj.meta();
    for (InnerMeta inner: (List<InnerMeta>) meta.getInners()) {
      Obj innerObj = obj.getInner(inner);
      List<FieldMeta> innerFields = inner.meta().getFields();
      // An inner object whose field list is empty comes out as an empty JSON object, because
      // toJsonFields returns the fresh builder untouched.
      builder.field(inner.jsonName(), toJsonFields(innerObj, innerFields, false, new JsonBuilder()));
    }
    for (SubMeta sub: (List<SubMeta>) meta.getSubs()) {
      Collection<Obj> subObjs = obj.getValues(sub);
      // An empty sub collection writes no key at all, so a reader sees no key rather than an empty
      // array.
      if (!subObjs.isEmpty()) {
        List<FieldMeta> subFields = sub.meta().getFields();
        builder.field(sub.jsonName(),
          StreamUtils.map(subObjs, subObj -> toJson(subObj, subFields, new JsonBuilder())));
      }
    }
    return builder;
  }

  /**
   * With force false and no fields, nothing is written, not even "_type". With force true every
   * listed field is written, defaults included, which lets an update carry a field that was
   * cleared.
   */
  public JsonBuilder toJsonFields(Obj obj, List<FieldMeta> fields, boolean force, JsonBuilder builder) {
    if (!force && fields.isEmpty())
      return builder;
    builder.field("_type", obj.meta().getName());
    // Id and guid are always written unforced, so an id of 0 or an empty guid is left out even
    // when force is true.
    if (obj instanceof HasId)
      addField(FieldMeta.id(), ((HasId) obj).getId(), false, builder);

    if (obj instanceof HasGuid)
      addField(FieldMeta.guid(), ((HasGuid) obj).getGuid(), false, builder);

    for (FieldMeta field : fields) {
      addField(field, obj.getValue(field), force, builder);
    }
    return builder;
  }

  private void addField(FieldMeta field, Object value, boolean force, JsonBuilder builder) {
    // Default values are skipped first. The per-type helpers below then repeat the same emptiness
    // test on the converted value.
    if (!force && Obj.isDefaultValue(value, field))
      return;

    String jsonName = field.jsonName();
    switch (field.type()) {
      case String:
      case Enum:
      case Date:
      case Money:
      case Guid:
        addStringField(jsonName, Conversions.toString(value), force, builder);
        break;

      case Int:
        addIntField(jsonName, Conversions.toInt(value), force, builder);
        break;

      case Ref:
        addRefField(field, value, force, builder);
        break;

      case DateTime:
        addLongField(jsonName, Conversions.toLong(value), force, builder);
        break;

      case Boolean:
        addBooleanField(jsonName, Conversions.toBoolean(value), force, builder);
        break;

      case EnumSet:
        addEnumSetField(jsonName, Conversions.toStringList(value), force, builder);
        break;

      // These types fall through to Text and are never written, although getValue does read Byte,
      // Short and Long back.
      case Byte:
      case Short:
      case Long:
      case Time:
        // todo: check if number can be serialized as number
      case Text:
        break;
    }
  }

  private void addBooleanField(String fieldName, boolean value, boolean force, JsonBuilder builder) {
    if (value || force)
      builder.field(fieldName, value);
  }

  private void addEnumSetField(String fieldName, List<String> value, boolean force, JsonBuilder builder) {
    if (force || !value.isEmpty())
      builder.fieldStrArr(fieldName, value);
  }

  private void addStringField(String fieldName, String value, boolean force, JsonBuilder builder) {
    if (force || !value.isEmpty())
      builder.field(fieldName, value);
  }

  private void addRefField(FieldMeta field, Object value, boolean force, JsonBuilder builder) {
    String jsonName = field.jsonName();
    // A reference is written as a small object holding only its guid or key plus "localId", never
    // the whole referenced object.
    if (value instanceof Obj) {
      Obj refObj = (Obj) value;
      JsonBuilder refBuilder = JsonBuilder.jsonObj();
      if (refObj instanceof HasGuid) {
        refBuilder.field("guid", ((HasGuid) refObj).getGuid());
      } else if (refObj instanceof HasKey) {
        Key key = (Key) ((HasKey) refObj).getKey();
        // The key's JSON property is named after the key field of the field's refObject meta, not
        // after the referenced object's own meta.
        refBuilder.field(((FieldMeta) ((HasKey) field.refObject()).getKey()).name(), key.strValue());
      }

      // An id of 0 marks an unsaved object, so "localId" is left out.
      if (refObj instanceof HasId && ((HasId) refObj).getId() != 0)
        refBuilder.field("localId", ((HasId) refObj).getId());

      builder.field(jsonName, refBuilder);
    } else if (force) {
      builder.field(jsonName, JsonBuilder.jsonObj());
    }
  }

  private void addIntField(String jsonName, int value, boolean force, JsonBuilder builder) {
    if (force || value != 0)
      builder.field(jsonName, value);
  }

  private void addLongField(String jsonName, long value, boolean force, JsonBuilder builder) {
    if (force || value != 0)
      builder.field(jsonName, value);
  }

  @Override
  public Optional<T> fromJson(JsonObj js) {
    return Optional.of((T) build(js, meta));
  }

  public Stream<T> fromJsonStream(JsonObj js) {
    return Stream.of((T) build(js, meta));
  }

  private Obj build(JsonObj js, ObjectMeta<?> objMeta) {
    ObjectBuilder builder = objMeta.builder();
    Map<String, FieldMeta> fields = fieldMap(objMeta);
    Map<String, InnerMeta> inners = objMeta.innerMap();
    Map<String, SubMeta> subs = objMeta.subMap();
    // JSON properties that match no field, inner or sub are ignored. A null value from getValue
    // leaves the field unset in the builder.
    for (String name: js.fields()) {
      if (fields.containsKey(name)) {
        FieldMeta field = fields.get(name);
        Object value = getValue(field, js);
        if (value != null)
          builder.addField(field, value);
      } else if (inners.containsKey(name)) {
        InnerMeta meta = inners.get(name);
        builder.addInner(meta, build(js.getObject(name), meta.meta()));
      } else if (subs.containsKey(name)) {
        SubMeta meta = subs.get(name);
        for (JsonObj subJs: js.getObjectList(name)) {
          builder.addSub((SubMeta) meta, build(subJs, meta.meta()));
        }
      }
    }
    return (Obj) builder.build();
  }

  private Map<String,FieldMeta> fieldMap(ObjectMeta<?> meta) {
    // Collectors.toMap throws IllegalStateException if two fields share a jsonName.
    return meta.allFieldsStream().collect(Collectors.toMap(FieldMeta::jsonName, v -> v));
  }

  private Object getValue(FieldMeta field, JsonObj js) {

    String jsonName = field.jsonName();
    switch (field.type()) {
      case String:
      case Enum:
      case Text:
        return js.getString(jsonName);

      case Date:
        return js.getLocalDate(jsonName).orElse(null);

      case DateTime:
        // DateTime is written as epoch milliseconds by toLong, so getZonedDateTime must accept
        // that form to round-trip.
        return js.getZonedDateTime(jsonName).orElse(null);

      case Money:
        return js.getMoneyOpt(jsonName).orElse(null);

      case Guid:
        return js.getGuid(jsonName).orElse(null);

      case Int:
        return js.getInt(jsonName);

      case Ref:
        return getObjectRef(field, js.getObject(jsonName));

      case Boolean:
        return js.getBoolean(jsonName);

      case EnumSet:
        return js.getStringList(jsonName);

      case Byte:
        return js.getByte(jsonName);

      case Short:
        return js.getShort(jsonName);

      case Long:
        return js.getLong(jsonName);
    }
    return null;
  }

  private Obj getObjectRef(FieldMeta fld, JsonObj js) {
    ObjectMeta refMeta = fld.refObject();
    // getObjectRef reads "localId" and "guid" directly from js, so a missing Ref object has to be
    // handled by JsonObj.getObject.
    int id = js.getInt("localId");
    switch (refMeta.type()) {
      case Entity:
        // An unparsable guid gives the empty reference instead of failing.
        return (Obj) Guid.parse(js.getString("guid"))
          .map(guid -> Obj.ref(guid, id, refMeta))
          .orElse(ObjRef.emptyRef());

      case NamedEntity:
        FieldMeta keyField = (FieldMeta) ((HasKey) refMeta).getKey();
        String key = js.getString(keyField.jsonName());
        return Obj.ref(keyField, key, id, refMeta);

      default:
        break;
    }
    return ObjRef.emptyRef();
  }
}
