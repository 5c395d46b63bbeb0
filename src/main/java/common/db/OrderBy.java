/*
 * Holds a sort order as a map from object metadata to that object's ordered list of sort fields,
 * each with a direction. The Builder gathers fields for one object only and marks every one
 * ascending. build() copies them into an insertion-ordered map with immutable lists. The static
 * factories give a one-field order or no order at all.
 */
package common.db;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import common.base.model.FieldMeta;
import common.base.model.ObjectMeta;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OrderBy {
    /**
     * Keyed by object metadata; each list is in the order its fields were added.
     */
    public final Map<ObjectMeta, List<Field>> fields;

    public static class Builder {
        private final ObjectMeta obj;
        /**
         * Every entry is put under the builder's single obj, so the built map has at most one key.
         */
        private Multimap<ObjectMeta, Field> multimap = ArrayListMultimap.create();

        public Builder(ObjectMeta obj) {
            this.obj = obj;
        }

        public Builder add(FieldMeta meta) {
            // Direction is fixed to Asc; the builder offers no way to add a descending field.
            multimap.put(obj, new Field(meta, obj, Dir.Asc));
            return this;
        }

        public OrderBy build() {
            // A LinkedHashMap keeps keys in the multimap's key order; each value is an immutable
            // copy, so later add() calls on the builder do not change a built OrderBy.
            Map<ObjectMeta, List<Field>> map = Maps.newLinkedHashMap();
            multimap.keySet().forEach(meta -> {
                List<Field> put = map.put(meta, ImmutableList.copyOf(multimap.get(meta)));
            });
            return new OrderBy(map);
        }
    }

    public static Builder builder(ObjectMeta obj) {
        return new Builder(obj);
    }

    public OrderBy(Map<ObjectMeta, List<Field>> fields) {
        this.fields = fields;
    }

    public static OrderBy field(FieldMeta meta, ObjectMeta obj) {
        // Both the map and the list are immutable singletons holding one ascending field.
        Map<ObjectMeta, List<Field>> fields = Collections.singletonMap(obj, Collections.singletonList(new Field(meta, obj, Dir.Asc)));
        return new OrderBy(fields);
    }

    public static OrderBy none() {
        // An empty map stands for no ordering.
        return new OrderBy(Collections.emptyMap());
    }

    public enum Dir {
        Asc, Desc
    }

    public static class Field {
        public final FieldMeta field;
        public final ObjectMeta obj;
        public final Dir dir;

        public Field(FieldMeta field, ObjectMeta obj,  Dir dir) {
            this.field = field;
            this.obj = obj;
            this.dir = dir;
        }
    }
}
