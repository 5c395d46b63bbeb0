/*
 * Writes an Update as JSON: header fields first, then a "changes" array in which each Rec becomes
 * an object tagged with its "_op" name. Adds carry the whole object. Updates carry only the
 * changed fields, plus a nested list of changes for each changed sub. Removes carry just the type
 * and the object's identity.
 */
package common.base.json;

import common.base.StreamUtils;
import common.base.model.Entity;
import common.base.model.IdObj;
import common.base.model.Obj;
import common.base.model.Rec;
import common.base.model.SubMeta;
import common.base.model.Update;
import common.base.model.ValueObject;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public class JsonUpdateSerializer implements JsonSerializer<Update> {
  public JsonBuilder toJson(Update update) {
    JsonBuilder builder = new JsonBuilder();
    builder.field("guid", update.guid);
    builder.field("prev", update.prev);
    builder.field("appVersion", update.appVersion.toString());
    builder.field("sourceDb", JsonBuilder.jsonObj()
      .f("guid", update.sourceDb.guid)
      .f("name", update.sourceDb.name)
    );

    builder.field("user", JsonBuilder.jsonObj()
      .f("guid", update.user.guid)
      .f("name", update.user.name)
    );

    // The timestamp is written as epoch milliseconds, so the zone is not kept.
    builder.field("datetime", update.datetime.toInstant().toEpochMilli());

    // Each rec maps to zero or one object, so flatMap drops recs whose op has no JSON form.
    builder.field("changes", update.recs.stream().flatMap(this::toJson));
    return builder;
  }

  private Stream<JsonBuilder> toJson(Rec rec) {
    switch (rec.op()) {
      case Add:
        return Stream.of(toJsonAdd((Rec.Add) rec));

      case Update:
        return Stream.of(toJsonUpdate((Rec.Update) rec));

      case Remove:
        return Stream.of(toJsonRemove((Rec.Remove) rec));

      // Any other op, for example Eq, yields an empty stream and writes nothing.
      default:
        break;
    }
    return Stream.empty();
  }

  private JsonBuilder builder(Rec rec) {
    JsonBuilder builder = new JsonBuilder();
    builder.field("_op", rec.op().name());
    return builder;
  }

  private JsonBuilder toJsonAdd(Rec.Add rec) {
    JsonBuilder builder = builder(rec);
    // The object serializer writes into the same builder, so "_op" sits beside the object's own
    // fields.
    new JsonObjectSerializer<>(rec.obj().meta()).toJson(rec.obj(), builder);
    return builder;
  }

  private JsonBuilder toJsonUpdate(Rec.Update rec) {
    JsonBuilder builder = builder(rec);
    new JsonObjectSerializer<>(rec.obj().meta()).toJsonFields(rec.obj(), rec.changedFields(), true, builder);
    // Each changed sub becomes a field named by its jsonName. The field holds that sub's recs,
    // serialized recursively through toJson(Rec), so nested changes can go to any depth.
    for (SubMeta sub: (Set<SubMeta>) (Set) rec.changedSubs().keySet()) {
      Collection<Rec> changedRecs = rec.changedSubs().get(sub);
      builder.field(sub.jsonName(), StreamUtils.flatMap(changedRecs, this::toJson));
    }
    return builder;
  }

  private JsonBuilder toJsonRemove(Rec.Remove rec) {
    Obj obj = rec.obj();
    JsonBuilder builder = builder(rec);
    builder.field("_type", obj.meta().getName());
    // Identity follows the object's kind: an id for any IdObj, then a guid for entities, or else a
    // string key for value objects.
    if (obj instanceof IdObj)
      builder.field("id", ((IdObj) obj).getId());
    if (obj instanceof Entity)
      builder.field("guid", ((Entity) obj).getGuid());
    else if (obj instanceof ValueObject)
      builder.field("key", ((ValueObject) obj).getKey().strValue());

    return builder;
  }

  @Override
  public Optional<Update> fromJson(JsonObj js) {
    return Optional.empty();
  }
}
