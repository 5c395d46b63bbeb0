/*
 * Generic data access for the rows of one query. Subclasses supply select, which builds the query,
 * and model, from Mapper, which turns each row into a record; Dao then applies filters and
 * ordering, iterates the rows and passes the list through the sort hook. Persisted routes store to
 * insert or update by id, and the WithSub variants attach child lists after a load by id. ReadOnly
 * turns store into a no-op, and splitToOps and delete help subclasses keep child collections in
 * sync.
 */
package dao;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import common.base.Equivalence;
import common.base.HasId;
import common.db.Conn;
import common.db.Filter;
import common.db.SqlSelect;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import util.sql.SqlUpdate;

public abstract class Dao<T> implements Mapper<T> {

    public abstract SqlSelect select(Conn conn);

    /**
     * loadSub fetches the children of the record with the given id, and putSub returns that record
     * with the children attached.
     */
    public interface WithSub<T, S> {
        List<S> loadSub(int id, Conn conn) throws SQLException;
        T putSub(List<S> sub, T rec);
    }

    /**
     * Sort fields are applied in list order; none adds no ordering to the query.
     */
    public static class OrderBy {
        public final List<OrderByField> fields;

        private OrderBy(List<OrderByField> fields) {
            this.fields = fields;
        }

        public static OrderBy none() {
            return new OrderBy(Collections.emptyList());
        }

        public static OrderByBuilder create() {
            return new OrderByBuilder();
        }

        public static OrderByBuilder startOrderBy(String field) {
            return new OrderByBuilder().orderBy(field);
        }

        /**
         * Shorthand for a single ascending sort field.
         */
        public static OrderBy field(String field) {
            return startOrderBy(field).get();
        }
    }

    public static class OrderByField {
        public final String field;
        public final boolean desc;

        public OrderByField(String field, boolean desc) {
            this.field = field;
            this.desc = desc;
        }
    }

    public static class OrderByBuilder {
        /**
         * Each call appends a field, so the first field added is the primary sort key.
         */
        private List<OrderByField> fields = Lists.newArrayList();

        public OrderByBuilder orderBy(String field) {
            fields.add(new OrderByField(field, false));
            return this;
        }

        public OrderByBuilder orderByDesc(String field) {
            fields.add(new OrderByField(field, true));
            return this;
        }

        public OrderBy get() {
            return new OrderBy(fields);
        }
    }

    public List<T> load(Conn conn) throws SQLException {
        return load(conn, Collections.emptyList(), OrderBy.none());
    }

    /**
     * Builds a fresh select, adds the filters, then adds the order-by fields in list order, with
     * desc choosing orderByDesc. Rows are mapped with a counter that starts at 1, and the list
     * passes through sort before it is returned.
     */
    public List<T> load(Conn conn, List<Filter> filters, OrderBy orderBy) throws SQLException {
        List<T> r = Lists.newArrayList();
        SqlSelect sql = select(conn);
        sql.filters(filters);
        orderBy.fields.forEach(f -> {
            if (f.desc)
                sql.orderByDesc(f.field);
            else
                sql.orderBy(f.field);
        });
        int n = 1;
        while (sql.next()) {
            r.add(model(sql, n++));
        }
        return sort(r);
    }

    /**
     * Hook for subclasses to reorder the loaded list; by default it returns the list unchanged.
     */
    protected List<T> sort(List<T> recs) {
        return recs;
    }

    /**
     * Restricts the given query to rows whose field equals mainEntityId and maps each row with
     * mapper, numbering the rows from 1.
     */
    public static <S> List<S> loadSub(SqlSelect sql, String field, int mainEntityId, Mapper<S> mapper) throws SQLException {
        List<S> r = Lists.newArrayList();
        sql.condition(field, mainEntityId);
        int n = 1;
        while (sql.next()) {
            r.add(mapper.model(sql, n++));
        }
        return r;
    }

    /**
     * Only the first matching row is mapped, with n = 1; when no row matches, the result is empty.
     */
    public Optional<T> load(int id, Conn conn) throws SQLException {
        Optional<T> rec = Optional.empty();
        SqlSelect sql = select(conn);
        sql.condition("id", id);
        if (sql.next()) {
            rec = Optional.of(model(sql, 1));
        }
        sql.close();
        return rec;
    }

    public abstract int store(T rec, Conn conn) throws SQLException;

    public static class Ops<S> {
        public final List<S> toInsert;
        public final List<S> toUpdate;
        public final List<S> toDelete;

        public Ops(List<S> toInsert, List<S> toUpdate, List<S> toDelete) {
            this.toInsert = toInsert;
            this.toUpdate = toUpdate;
            this.toDelete = toDelete;
        }
    }

    // Compares edited records with the stored ones and splits them into inserts, updates and deletes
    protected <S extends Equivalence> Ops<S> splitToOps(List<S> src, List<S> dest) {

        // Records with id 0 are new and cannot be matched, so only the others are indexed.
        // Maps.uniqueIndex throws IllegalArgumentException if two records in either list share an
        // id. Example: src ids {0,5,7} and dest ids {5,9} give the id-0 record to insert, 5 to
        // update if equalsTo reports a change, and 9 to delete; 7 lands in no list, because dest
        // lacks it.
        ImmutableMap<Integer, S> srcMap = Maps.uniqueIndex(src.stream().filter(x -> x.id() != 0).collect(Collectors.toList()), indexFunc());
        ImmutableMap<Integer, S> destMap = Maps.uniqueIndex(dest, indexFunc());

        List<S> toInsert = src.stream()
                .filter(x -> x.id() == 0)
                .collect(Collectors.toList());

        List<S> toUpdate = src.stream()
                .filter(x -> destMap.containsKey(x.id()) && !x.equalsTo(destMap.get(x.id()).elem()))
                .collect(Collectors.toList());

        List<S> toDelete = dest.stream()
                .filter(x -> !srcMap.containsKey(x.id()))
                .collect(Collectors.toList());

        return new Ops<>(toInsert, toUpdate, toDelete);
    }

    /**
     * Keys each wrapper by the id of the element it wraps.
     */
    private <S extends Equivalence<? extends HasId>> Function<S, Integer> indexFunc() {
        return k -> k.elem().getId();
    }

    /**
     * Deletes all the ids in one statement; an empty list returns before any SQL is built.
     */
    protected <S extends Equivalence> void delete(List<S> recs, String table, Conn conn) throws SQLException {
        if (recs.isEmpty())
            return;
        List<Integer> ids = recs.stream().map(Equivalence::id).collect(Collectors.toList());
        SqlUpdate sql = new SqlUpdate(table, conn);
        sql.condition("id", ids);
        sql.delete();
    }

    /**
     * In this stub, load by id always gives an empty result and store returns 0, while select and
     * model return null.
     */
    public static <T> Dao<T> stub() {
        return new Dao<T>() {
            @Override
            public Optional<T> load(int id, Conn conn) throws SQLException {
                return Optional.empty();
            }

            @Override
            public SqlSelect select(Conn conn) {
                return null;
            }

            @Override
            public int store(T rec, Conn conn) throws SQLException {
                return 0;
            }

            @Override
            public T model(SqlSelect sql, int n) throws SQLException {
                return null;
            }
        };
    }

    /**
     * store writes nothing and reports 0.
     */
    public static abstract class ReadOnly<T> extends Dao<T> {

        @Override
        public int store(T rec, Conn conn) throws SQLException {
            return 0;
        }
    }

    public static abstract class Persisted<P extends HasId> extends Dao<P> {

        /**
         * An id of 0 marks a new record: insert returns the generated id, and persisted runs
         * afterwards. Otherwise the record is updated and its existing id is returned.
         */
        @Override
        public int store(P rec, Conn conn) throws SQLException {
            int id = rec.getId();
            if (id == 0) {
                int newId = insert(rec, conn);
                persisted(rec, conn);
                return newId;
            } else {
                update(rec, conn);
                return id;
            }
        }

        protected abstract int insert(P rec, Conn conn) throws SQLException;

        /**
         * Hook that runs after a successful insert or update, for example to write dependent rows.
         */
        protected void persisted(P rec, Conn conn) throws SQLException {
            // do nothing by default
        }

        /**
         * Reloads the stored row so the subclass can compare old and new values; if the row is
         * missing, an SQLException is raised instead of writing anything.
         */
        protected void update(P rec, Conn conn) throws SQLException {
            Optional<P> present = load(rec.getId(), conn);
            if (present.isPresent()) {
                update(rec, present.get(), conn);
                persisted(rec, conn);
            } else
                throw new SQLException("Row deleted since last read");
        }

        protected abstract void update(P rec, P stored, Conn conn) throws SQLException;
    }

    public static abstract class ReadOnlyWithSub<T, S> extends ReadOnly<T> implements WithSub<T, S> {
        /**
         * Children are loaded only when the parent row was found. An empty child list returns the
         * record as loaded, without calling putSub.
         */
        @Override
        public Optional<T> load(int id, Conn conn) throws SQLException {
            Optional<T> rec = super.load(id, conn);
            List<S> sub = rec.isPresent() ? loadSub(id, conn) : Collections.emptyList();
            return sub.isEmpty() ? rec : rec.map(ir -> putSub(sub, ir));
        }
    }

    public static abstract class PersistedWithSub<P extends HasId, S> extends Persisted<P> implements WithSub<P, S> {
        @Override
        public Optional<P> load(int id, Conn conn) throws SQLException {
            Optional<P> rec = super.load(id, conn);
            List<S> sub = rec.isPresent() ? loadSub(id, conn) : Collections.emptyList();
            return sub.isEmpty() ? rec : rec.map(ir -> putSub(sub, ir));
        }
    }

}
