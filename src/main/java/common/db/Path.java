/*
 * Builds an immutable chain of items, each pairing field metadata with the database metadata of
 * the object it belongs to. An item may instead carry inner metadata, in which case its field is
 * the objSelf placeholder. Paths render as dotted strings in three ways: toString uses field names
 * and referenced object names, full() uses column and table names, and onlyRefs() keeps only
 * reference items. append() always builds a new path from copies of both item lists. Equality and
 * hashing follow the items in order.
 */
package common.db;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import common.base.model.FieldMeta;
import common.base.model.InnerMeta;
import common.db.model.DbObjectMeta;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Immutable path implementation.
 */
public class Path {
    private final List<Item> items;

    /**
     * One shared empty instance; its toString gives a fixed label, because joining zero items
     * would give an empty string.
     */
    private static final Path EMPTY = new Path(Collections.emptyList()) {
        @Override
        public String toString() {
            return "EMPTY_PATH";
        }
    };

    public static Path empty() {
        return EMPTY;
    }

    public Path(Item item) {
        this(Collections.singletonList(item));
    }

    /**
     * Stores the given list as it is; append() always passes a freshly built list.
     */
    public Path(List<Item> items) {
        this.items = items;
    }

    /**
     * Builds a path with one plain field item and no inner metadata.
     */
    public static Path of(FieldMeta meta, DbObjectMeta dbObjectMeta) {
        return new Path(new Item(meta, dbObjectMeta));
    }

    private static class Item {
        public final FieldMeta field;
        public final Optional<InnerMeta> inner;
        public final DbObjectMeta dbMeta;

        private Item(FieldMeta field, Optional<InnerMeta> inner, DbObjectMeta dbMeta) {
            this.field = field;
            this.inner = inner;
            this.dbMeta = dbMeta;
        }

        public Item(FieldMeta field, DbObjectMeta dbMeta) {
            this(field, Optional.empty(), dbMeta);
        }

        /**
         * An inner item uses the objSelf placeholder as its field, so equals tells inner items
         * apart by their inner value.
         */
        public Item(InnerMeta inner, DbObjectMeta dbMeta) {
            this(FieldMeta.objSelf(), Optional.of(inner), dbMeta);
        }

        @Override
        public String toString() {
            if (field.isRef()) {
                return field.name() + ":" + field.refObject().getName();
            } else {
                return field.name();
            }
        }

        /**
         * Gives the column name, with ":" and the referenced table name added for reference
         * fields, for example a ref column curr to table currencies gives "curr:currencies".
         */
        public String sqlNode() {
            if (field.isRef()) {
                return dbMeta.columnName(field) + ":" + dbMeta.ref(field.refObject()).tableName();
            } else {
                return dbMeta.columnName(field);
            }
        }

        public boolean isRef() {
            return field.isRef();
        }

        @Override
        public int hashCode() {
            // Hashes only the field; inner items all share objSelf as their field, so items equal
            // by inner also hash alike.
            return field.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Item)) {
                return false;
            }
            Item item = (Item) obj;
            // When both items carry inner metadata they are compared by identity of that metadata;
            // otherwise by identity of the field, so a plain item and an inner item match only if
            // their fields are the same object.
            if (inner.isPresent() && item.inner.isPresent()) {
                return inner.get() == item.inner.get();
            }
            return field == item.field;
        }
    }

    public String onlyRefs() {
        // Joins with "." the sqlNode of reference items only; plain fields are dropped.
        return Joiner.on(".").join(items.stream().filter(Item::isRef).map(Item::sqlNode).collect(Collectors.toList()));
    }

    public String full() {
        return Joiner.on(".").join(items.stream().map(Item::sqlNode).collect(Collectors.toList()));
    }

    public Path append(Path path) {
        // Both lists are copied into a new one, so neither this path nor the argument is changed.
        List<Item> list = Lists.newArrayListWithCapacity(items.size() + path.items.size());
        list.addAll(items);
        list.addAll(path.items);
        return new Path(list);
    }

    public Path append(FieldMeta meta, DbObjectMeta dbMeta) {
        return append(new Path(new Item(meta, dbMeta)));
    }

    public Path append(InnerMeta inner, DbObjectMeta dbMeta) {
        return append(new Path(new Item(inner, dbMeta)));
    }

    /**
     * An empty item list is empty. If the first item is objSelf, the result is true only when a
     * second item exists and is not a reference. Otherwise it is true when the first item is not a
     * reference: [name] gives true and [curr ref] gives false.
     */
    public boolean isEmpty() {
        if (items.isEmpty()) {
            return true;
        }
        if (items.get(0).field == FieldMeta.objSelf()) {
            return items.size() > 1 && !items.get(1).isRef();
        }
        return !items.get(0).isRef();
    }

    @Override
    public int hashCode() {
        // Order-sensitive hash: for items with hashes h1 and h2 the result is (0*37+h1)*37+h2.
        int hash = 0;
        for (Item item : items) {
            hash = hash * 37 + item.hashCode();
        }
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Path)) {
            return false;
        }
        Path path = (Path) obj;
        // Paths of different length are never equal; after that, items are compared position by
        // position.
        if (path.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).equals(path.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return Joiner.on(".").join(items);
    }

}
