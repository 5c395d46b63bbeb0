/*
 * Maps metadata-described objects to SQL rows, loading them with their references, inner parts and
 * sub-collections, and writing them back by insert, diff-driven update or delete. Reads assemble
 * one SELECT per table: select registers every column's index under a Path in a shared map, the
 * query runs, and build walks the same fields and paths to fill an ObjectBuilder per row.
 * Sub-collections are loaded ahead of the master rows by separate queries, grouped by parent id,
 * and attached by id during build. Writes go through sync, which looks the object up by its key
 * fields and then inserts it or applies the diff. Inserts save unsaved referenced objects first,
 * and sub-objects last so they can point at the new id.
 */
package common.db;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import common.base.Guid;
import common.base.HasId;
import common.base.HasUndefined;
import common.base.Money;
import common.base.StreamUtils;
import common.base.Try;
import common.base.model.Conversions;
import common.base.model.Entity;
import common.base.model.FieldMeta;
import common.base.model.FieldType;
import common.base.model.IdObj;
import common.base.model.InnerMeta;
import common.base.model.Obj;
import common.base.model.ObjRef;
import common.base.model.ObjStrRepr;
import common.base.model.ObjectBuilder;
import common.base.model.ObjectMeta;
import common.base.model.Rec;
import common.base.model.Ref;
import common.base.model.SubMeta;
import common.base.util.CharUtils;
import common.base.util.Log;
import common.date.OptDate;
import common.date.OptDateTime;
import common.db.model.DbMetaProvider;
import common.db.model.DbObjectMeta;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Holds no per-call state; every query's column-index map is built and thrown away within one
 * public call.
 */
public class GenericObjectDao {

	/**
	 * Source of table names, column names, per-field persistence overrides and display
	 * representations for each ObjectMeta.
	 */
	private final DbMetaProvider dbMetaProvider;

	/**
	 * One column to be written: the field, its resolved column name and the value. Values are
	 * bound to statements in list order, so the list order decides the column order.
	 */
	public static class FieldValue<V> {
		private final FieldMeta field;
		private final String columnName;
		private final V value;

		public FieldValue(FieldMeta field, String columnName, V value) {
			this.field = field;
			this.columnName = columnName;
			this.value = value;
		}

		public FieldMeta field() {
			return field;
		}

		public String columnName() {
			return columnName;
		}

		public Object value() {
			return value;
		}
	}

	public GenericObjectDao(DbMetaProvider dbMetaProvider) {
		this.dbMetaProvider = dbMetaProvider;
	}

	/**
	 * Loads every match ordered by the id field and returns the first, or empty when nothing
	 * matches. The whole result set is still read and built.
	 */
	public <T> Optional<T> load(ObjectMeta<?> meta, Criteria criteria, Conn conn) throws SQLException {
		List<T> all = (List<T>) loadAll(meta, criteria, OrderBy.field(FieldMeta.id(), meta), conn);
		return all.size() >= 1 ? Optional.of(all.get(0)) : Optional.empty();
	}

	/**
	 * For simple metas this returns fully built objects ordered by the first key field. For other
	 * metas it returns lightweight Ref objects made of id, guid and the display fields, sorted by
	 * their toString text.
	 */
	public List<? extends Obj> loadRefs(ObjectMeta<?> meta, Criteria<?> criteria, Conn conn) throws SQLException {
		DbObjectMeta<ObjectMeta<?>> dbMeta = dbMetaProvider.getDbMeta(meta);
		ObjStrRepr objStrRepr = dbMetaProvider.getObjStrRepr(meta);

		List<Obj> result = Lists.newArrayList();
		Path emptyPath = Path.empty();

		// Only the root path is registered up front; select adds a path entry for each joined
		// reference and inner part it visits.
		Map<Path, Map<FieldMeta, Integer>> fieldIndexesMap = prepareFieldIndexMap(emptyPath);
		List<FieldMeta> refFields = getRefFields(meta);

		SelectQueryBuilder builder = new SelectQueryBuilder(dbMeta.tableName(), conn);
		// renderInners is true, so inner parts of this meta add their columns too, even though
		// only the ref fields are read back for non-simple metas.
		select(refFields, emptyPath, FieldMeta.objSelf(), dbMeta, true, builder, fieldIndexesMap);
		filter(criteria, builder);
		// Only simple metas are ordered in SQL; non-simple results are ordered after loading.
		if (meta.isSimple()) {
			orderBy(OrderBy.field(meta.keyFields().iterator().next(), meta), dbMeta, builder);
		}
		ResultSet resultSet = new ResultSet(builder.getStatement(), builder.getParams(), conn);
		// The accessor reads whatever row the result set is currently on, so one instance serves
		// every iteration of the loop below.
		Function<FieldMeta, Object> dataAccess = createDataAccess(fieldIndexesMap.get(emptyPath), resultSet);
		while (resultSet.next()) {
			result.add(
				meta.isSimple()
					? build(refFields, dbMeta, fieldIndexesMap, Collections.emptyMap(), resultSet, Path.empty())
					: createRef(meta, objStrRepr, dataAccess)
			);
		}
		// Sorting by toString puts the Refs in the order of their rendered display text.
		return meta.isSimple() ? result : Ordering.from(Comparator.comparing(Object::toString)).<Obj>immutableSortedCopy(result);
	}

	/**
	 * Each path's inner map goes from field to the 1-based column index returned by the query
	 * builder.
	 */
	private Map<Path, Map<FieldMeta, Integer>> prepareFieldIndexMap(Path rootPath) {
		Map<Path, Map<FieldMeta, Integer>> fieldIndexesMap = Maps.newHashMap();
		fieldIndexesMap.put(rootPath, Maps.newHashMap());
		return fieldIndexesMap;
	}

	/**
	 * The id and guid are read from their selected columns. The display text is rendered by
	 * ObjStrRepr through the same accessor.
	 */
	private Ref<ObjectMeta<?>> createRef(ObjectMeta<?> meta, ObjStrRepr objStrRepr, Function<FieldMeta, Object> dataAccess) {
		return new Ref<>(
			(Integer) dataAccess.apply(FieldMeta.id()),
			(Guid) dataAccess.apply(FieldMeta.guid()),
			objStrRepr.render(dataAccess),
			meta
		);
	}

	/**
	 * Reading errors are logged and then handed to get(), so the caller sees the failure instead
	 * of a silent null.
	 */
	private Function<FieldMeta, Object> createDataAccess(Map<FieldMeta, Integer> fieldIndexes, ResultSet resultSet) {
		return field -> Try.of(() -> getValue(field, fieldIndexes.get(field), resultSet)).onFailure(Log::write).get();
	}

	/**
	 * Simple metas need all their fields. Others need only id, guid and the fields their display
	 * representation uses, which is 2 plus that count.
	 */
	private List<FieldMeta> getRefFields(ObjectMeta<?> meta) {
		if (meta.isSimple()) return meta.allFields();
		List<FieldMeta> keyFields = dbMetaProvider.getObjStrRepr(meta).fields();
		List<FieldMeta> refFields = Lists.newArrayListWithCapacity(2 + keyFields.size());
		refFields.add(FieldMeta.id());
		refFields.add(FieldMeta.guid());
		refFields.addAll(keyFields);
		return refFields;
	}

	/**
	 * Runs the sub-collection queries first, then the master query, and builds one object per
	 * master row with its subs attached by id.
	 */
	public <T extends Obj<? extends ObjectMeta, ? extends FieldMeta, ? extends InnerMeta, ? extends SubMeta>> List<T> loadAll(ObjectMeta<?> meta, Criteria criteria, OrderBy orderBy, Conn conn) throws SQLException {
		List<T> result = Lists.newArrayList();
		DbObjectMeta<ObjectMeta<?>> dbMeta = dbMetaProvider.getDbMeta(meta);
		SelectQueryBuilder builder = new SelectQueryBuilder(dbMeta.tableName(), conn);
		Map<Path, Map<FieldMeta, Integer>> fieldIndexesMap = prepareFieldIndexMap(Path.empty());
		// Subs are filtered by the same criteria as the master, so only children of matching
		// masters are fetched.
		Map<SubMeta, Map<Integer, List<Obj>>> subs = loadSubs(dbMeta, criteria, orderBy, conn);
		List<FieldMeta> fields = dbMeta.fields();
		select(fields, Path.empty(), FieldMeta.objSelf(), dbMeta, true, builder, fieldIndexesMap);
		filter(criteria, builder);
		orderBy(orderBy, dbMeta, builder);
		ResultSet resultSet = new ResultSet(builder.getStatement(), builder.getParams(), conn);
		while (resultSet.next()) {
			result.add((T) build(fields, dbMeta, fieldIndexesMap, subs, resultSet, Path.empty()));
		}
		return result;
	}

	/**
	 * Produces one entry per sub meta, even when it has no rows, which getSubs relies on. Each sub
	 * query selects the sub's own fields plus its parent-ref column.
	 */
	private <V> Map<SubMeta, Map<Integer, List<Obj>>> loadSubs(DbObjectMeta<ObjectMeta<?>> dbMeta, Criteria<V> masterCriteria, OrderBy orderBy, Conn conn) throws SQLException {
		ObjectMeta<?> meta = dbMeta.meta();
		Map<SubMeta, Map<Integer, List<Obj>>> subsMap = Maps.newHashMap();
		for (SubMeta subMeta : meta.getSubs()) {
			DbObjectMeta<ObjectMeta<?>> dbSubMeta = dbMeta.sub(subMeta);
			List<FieldMeta> fields = concat(dbSubMeta.fields(), subMeta.parentRef());
			// The new criteria begin at the parent-ref path, so the master's conditions apply to
			// the joined parent row.
			Criteria<?> subCriteria = Criteria.startWith(subMeta.parentRef(), dbSubMeta).completeWith(masterCriteria);
			subsMap.put(subMeta, loadSub(dbSubMeta, fields, subMeta.parentRef(), subCriteria, orderBy, conn));
		}
		return subsMap;
	}

	/**
	 * Groups the loaded objects by parent-ref value. It recurses through loadSubs, so nested
	 * sub-collections are loaded before this level's rows.
	 */
	private <T extends Obj, V> Map<Integer, List<T>> loadSub(DbObjectMeta<ObjectMeta<?>> dbMeta, List<FieldMeta> fields, FieldMeta parentRef, Criteria<V> criteria, OrderBy orderBy, Conn conn) throws SQLException {
		Map<Integer, List<T>> result = Maps.newHashMap();
		SelectQueryBuilder builder = new SelectQueryBuilder(dbMeta.tableName(), conn);
		Path emptyPath = Path.empty();
		Map<Path, Map<FieldMeta, Integer>> fieldIndexesMap = prepareFieldIndexMap(emptyPath);
		Map<SubMeta, Map<Integer, List<Obj>>> subs = loadSubs(dbMeta, criteria, orderBy, conn);
		select(fields, emptyPath, parentRef, dbMeta, true, builder, fieldIndexesMap);
		filter(criteria, builder);
		orderBy(orderBy, dbMeta, builder);
		ResultSet resultSet = new ResultSet(builder.getStatement(), builder.getParams(), conn);
		while (resultSet.next()) {
			// The parent ref was selected as a plain column under the root path, not as a joined
			// ref, so its raw integer value is read directly.
			int parentRefValue = resultSet.getInt(fieldIndexesMap.get(emptyPath).get(parentRef));
			// A ref-typed parent ref is left out of build because addField would look for it under
			// its own joined path, which select never registered for it.
			Obj obj = build(parentRef.isRef()
				? StreamUtils.filter(fields, field -> field != parentRef)
				: fields, dbMeta, fieldIndexesMap, subs, resultSet, emptyPath);
			// When the sub is keyed by its own id, each parent maps to a single-element list; a
			// repeated key replaces the earlier entry.
			if (parentRef == FieldMeta.id()) {
				result.put(parentRefValue, Collections.singletonList((T) obj));
			} else {
				result.computeIfAbsent(parentRefValue, (x) -> Lists.newArrayList()).add((T) obj);
			}
		}
		return result;
	}

	/**
	 * Walks the fields recursively, adding select columns in order and recording each one's index
	 * under currentPath. build must later visit the same fields and paths, or its index lookups
	 * fail.
	 */
	private void select(
		List<FieldMeta> fields,
		Path currentPath,
		FieldMeta parentRef,
		DbObjectMeta<ObjectMeta<?>> dbMeta,
		boolean renderInners,
		SelectQueryBuilder builder,
		Map<Path, Map<FieldMeta, Integer>> fieldIndexesMap
	) {
		for (FieldMeta field : fields) {
			// A field identical to parentRef is selected as its own column rather than expanded
			// into the referenced object's columns.
			if (field.isRef() && field != parentRef) {
				selectRefFields(field, currentPath, dbMeta, fieldIndexesMap, builder);
			} else {
				String columnName = dbMeta.columnName(field);
				// A nested column is qualified by the ref-only part of its path, which presumably
				// names the join alias the builder creates for that reference.
				String onlyRefsPath = currentPath.isEmpty() ? "" : currentPath.onlyRefs();
				if (!onlyRefsPath.isEmpty()) {
					columnName = onlyRefsPath + "." + columnName;
				}
				int index = builder.select(columnName);
				fieldIndexesMap.get(currentPath).put(field, index);
			}
		}

		// Referenced objects are selected with renderInners false, so their inner parts add no
		// columns.
		if (renderInners) {
			for (InnerMeta inner : dbMeta.meta().getInners()) {
				DbObjectMeta<ObjectMeta<?>> dbInner = dbMeta.inner(inner);
				Path innerPath = currentPath.append(inner, dbInner);
				fieldIndexesMap.put(innerPath, Maps.newHashMap());
				select(inner.meta().getFields(), innerPath, parentRef, dbInner, renderInners, builder, fieldIndexesMap);
			}
		}
	}

	/**
	 * Registers a new path for the reference and selects the columns getRefFields chooses for the
	 * target meta.
	 */
	private void selectRefFields(FieldMeta field, Path currentPath, DbObjectMeta<ObjectMeta<?>> dbMeta, Map<Path, Map<FieldMeta, Integer>> fieldIndexesMap, SelectQueryBuilder builder) {
		Path refPath = currentPath.append(field, dbMeta);
		fieldIndexesMap.put(refPath, Maps.newHashMap());
		ObjectMeta<?> refMeta = field.refObject();
		DbObjectMeta<ObjectMeta<?>> dbRefMeta = dbMetaProvider.getDbMeta(refMeta);
		FieldMeta keyField = FieldMeta.objSelf();
		// objSelf is passed as the parent ref so that ref fields inside the target are expanded
		// like any other ref.
		select(getRefFields(refMeta), refPath, keyField, dbRefMeta, false, builder, fieldIndexesMap);
	}

	/**
	 * And criteria are flattened recursively into separate builder filters. Absent criteria add
	 * nothing, and an unknown criteria class throws IllegalStateException.
	 */
	private <V> void filter(Criteria<V> criteria, SelectQueryBuilder builder) {
		if (criteria.isAbsent()) return;
		if (criteria instanceof Criteria.And) {
			for (Criteria<?> operand : (Criteria.And) criteria) {
				filter(operand, builder);
			}
		} else {
			String columnName = criteria.path.full();
			if (criteria instanceof Criteria.Int) {
				builder.filterEq(columnName, ((Integer) criteria.value).intValue());
			} else if (criteria instanceof Criteria.IntNot) {
				builder.filterNot(columnName, (Integer) criteria.value);
			} else if (criteria instanceof Criteria.Str) {
				builder.filterEq(columnName, (String) criteria.value);
			} else if (criteria instanceof Criteria.IntList) {
				builder.filterIn(columnName, (Collection) criteria.value);
			} else if (criteria instanceof Criteria.DateInterval) {
				builder.filterDate(columnName, ((Criteria.DateInterval) criteria).value);
			} else {
				throw new IllegalStateException("Criteria hasn't been matched: " + criteria);
			}
		}
	}

	/**
	 * Only order fields registered for this exact meta are applied; orders for other metas are
	 * ignored. Desc becomes a descending flag, anything else ascending.
	 */
	private void orderBy(OrderBy orderBy, DbObjectMeta<ObjectMeta<?>> dbMeta, SelectQueryBuilder builder) {
		List<OrderBy.Field> orderFields = orderBy.fields.getOrDefault(dbMeta.meta(), Collections.emptyList());
		for (OrderBy.Field field : orderFields) {
			builder.orderBy(dbMeta.columnName(field.field), field.dir == OrderBy.Dir.Desc);
		}
	}

	/**
	 * Fills the builder from the current row in three steps: own fields, then each inner part
	 * under its appended path, then subs looked up by the row's id.
	 */
	private Obj build(List<FieldMeta> fields, DbObjectMeta<? extends ObjectMeta<?>> dbMeta, Map<Path, Map<FieldMeta, Integer>> fieldIndexesMap, Map<SubMeta, Map<Integer, List<Obj>>> subsMap, ResultSet resultSet, Path currentPath) throws SQLException {
		ObjectMeta<?> meta = dbMeta.meta();
		ObjectBuilder<? extends Obj, ? extends ObjectMeta> builder = meta.builder();

		for (FieldMeta field : fields) {
			addField(field, currentPath, fieldIndexesMap, dbMeta, resultSet, builder);
		}

		for (InnerMeta innerMeta : meta.getInners()) {
			DbObjectMeta<? extends ObjectMeta<?>> dbInner = dbMeta.inner(innerMeta);
			Path innerPath = currentPath.append(innerMeta, dbInner);
			ObjectBuilder<?, ?> innerBuilder = dbInner.meta().builder();
			for (FieldMeta field : innerMeta.meta().getFields()) {
				addField(field, innerPath, fieldIndexesMap, dbInner, resultSet, innerBuilder);
			}

			builder.addInner(innerMeta, (Obj) innerBuilder.build());
		}
		// The id must be among the fields just added, because the sub lookup keys on it.
		int objId = builder.getInt(FieldMeta.id());
		for (SubMeta sub : meta.getSubs()) {
			List<Obj> subObjects = getSubs(sub, objId, subsMap);
			builder.addSubs(sub, subObjects);
		}
		return builder.build();
	}

	/**
	 * Ref fields become nested objects; other fields are read through the column index stored for
	 * currentPath.
	 */
	private void addField(FieldMeta field, Path currentPath, Map<Path, Map<FieldMeta, Integer>> fieldIndexesMap, DbObjectMeta<? extends ObjectMeta<?>> dbMeta, ResultSet resultSet, ObjectBuilder<?, ?> builder) throws SQLException {
		if (field.isRef()) {
			addRefField(field, currentPath, dbMeta, fieldIndexesMap, resultSet, builder);
		} else {
			builder.addField(field, getValue(field, currentPath, fieldIndexesMap, resultSet, dbMeta));
		}
	}

	/**
	 * Reads the referenced id from the ref's joined path. Simple targets are built in full; others
	 * become a Ref with display text.
	 */
	private void addRefField(FieldMeta refField, Path currentPath, DbObjectMeta<? extends ObjectMeta<?>> dbMeta, Map<Path, Map<FieldMeta, Integer>> fieldIndexesMap, ResultSet resultSet, ObjectBuilder<?, ?> builder) throws SQLException {
		Path refRootPath = currentPath.append(Path.of(refField, dbMeta));
		int refId = (int) getValue(FieldMeta.id(), refRootPath, fieldIndexesMap, resultSet, dbMeta);
		// An id of 0 leaves the field unset on the builder instead of creating an empty reference.
		if (refId != 0) {
			Obj obj;
			ObjectMeta<?> refMeta = refField.refObject();
			DbObjectMeta<? extends ObjectMeta<?>> dbRefMeta = dbMeta.ref(refMeta);
			List<FieldMeta> refFields = getRefFields(refMeta);
			if (refMeta.isSimple()) {
				obj = build(refFields, dbRefMeta, fieldIndexesMap, Collections.emptyMap(), resultSet, refRootPath);
			} else {
				Function<FieldMeta, Object> dataAccess = createDataAccess(fieldIndexesMap.get(refRootPath), resultSet);
				obj = createRef(refMeta, dbMetaProvider.getObjStrRepr(refMeta), dataAccess);
			}
			builder.addField(refField, obj);
		}
	}

	/**
	 * Needs an entry for every sub of the meta. A parent with no rows gets an empty list.
	 */
	private List<Obj> getSubs(SubMeta subMeta, int objId, Map<SubMeta, Map<Integer, List<Obj>>> subsMap) {
		return subsMap.get(subMeta).getOrDefault(objId, Collections.emptyList());
	}

	private List<FieldMeta> concat(List<FieldMeta> fields, FieldMeta field) {
		List<FieldMeta> result = Lists.newArrayListWithCapacity(fields.size() + 1);
		result.addAll(fields);
		result.add(field);
		return result;
	}

	/**
	 * A persistence override registered for the field takes precedence over the type-based reading
	 * below.
	 */
	private Object getValue(FieldMeta field, Path path, Map<Path, Map<FieldMeta, Integer>> fieldIndexesMap, ResultSet resultSet, DbObjectMeta<? extends ObjectMeta<?>> dbMeta) throws SQLException {
		int columnIndex = fieldIndexesMap.get(path).get(field);
		Optional<DbObjectMeta.FieldPersistence> persistence = dbMeta.fieldPersistence(field);
		if (persistence.isPresent()) {
			return persistence.get().get(columnIndex, resultSet);
		} else {
			return getValue(field, columnIndex, resultSet);
		}
	}

	/**
	 * Decodes a column according to the field type; an unlisted type throws IllegalStateException.
	 */
	private Object getValue(FieldMeta field, int columnIndex, ResultSet resultSet) throws SQLException {
		switch (field.type()) {
			case String:
			case Text:
				return resultSet.getString(columnIndex);
			case Int:
			case Enum:
				return resultSet.getInt(columnIndex);
			// Byte and Short come back as int values. toSqlValue narrows them again when they are
			// written.
			case Byte:
			case Short:
				return resultSet.getInt(columnIndex);
			case Long:
				return resultSet.getLong(columnIndex);
			case Guid:
				// An unparsable or blank guid yields Guid.empty() rather than an error.
				return Guid.parse(resultSet.getString(columnIndex)).orElseGet(Guid::empty);
			case Money:
				return Money.valueOf(resultSet.getBigDecimal(columnIndex));
			case Date:
				return OptDate.parse(resultSet.getInt(columnIndex));
			case DateTime:
				return resultSet.getZonedDateTime(columnIndex).orElse(null);
			case Boolean:
				// Only the exact string "Y" is true. "N", other text and null all read as false,
				// matching toSqlValue's "Y"/"N" encoding.
				return "Y".equals(resultSet.getString(columnIndex));
			case EnumSet:
				return deserializeEnumSet(resultSet.getString(columnIndex));
			default:
				throw new IllegalStateException("Not implemented ObjectDao.getValue() for type " + field.type());
		}
	}

	/**
	 * Reverses serializeEnumSet. "" gives an empty list; "3,7" gives the integers 3 and 7; "A,B"
	 * gives the strings A and B.
	 */
	private Iterable<?> deserializeEnumSet(String save) {
		if (save.isEmpty()) return Collections.emptyList();
		List<String> ids = Splitter.on(",").splitToList(save);
		if (ids.isEmpty()) return Collections.emptyList();
		String first = ids.get(0);
		// Only the first token is tested for digits, and that decides whether every token is
		// parsed as an Integer.
		if (CharUtils.digit().matchesAllOf(first)) {
			return StreamUtils.map(ids, Integer::valueOf);
		} else {
			return ids;
		}
	}

	/**
	 * Makes the stored copy of obj match it and returns the object to keep using. A new row yields
	 * obj with the generated id; a changed row is updated and obj is returned as is.
	 */
	public <T extends Obj<? extends ObjectMeta, ? extends FieldMeta, ? extends InnerMeta, ? extends SubMeta>> T sync(
		T obj,
		ObjectMeta<?> objMeta,
		Conn conn
	) throws SQLException {

		// Undefined placeholders are never written.
		if (obj instanceof HasUndefined && ((HasUndefined) obj).isUndefined()) return obj;

		Optional<T> objInDbOpt = findByKey(obj, dbMetaProvider.getDbMeta(objMeta), conn);
		if (objInDbOpt.isPresent()) {
			// An existing row can produce only Eq, which changes nothing, or Update; any other
			// diff op throws.
			if (obj.canDiff(objInDbOpt.get())) {
				Rec rec = Entity.diff((Entity) obj, (Entity) objInDbOpt.get());
				if (rec.op() != Rec.Op.Eq) {
					if (rec.op() == Rec.Op.Update) {
						update((Rec.Update) rec, objMeta, conn);
					} else {
						throw new IllegalStateException("Diff should have op = Update: " + rec.op());
					}
				}
			} else {
				// A new entity whose key already exists is replaced by the stored object instead
				// of being written.
				if (obj instanceof Entity && ((Entity) obj).isNew()) {
					return objInDbOpt.get();
				} else {
					throw new IllegalArgumentException("Cannot diff " + obj + " with " + objInDbOpt.get());
				}
			}
		} else {
			// The returned copy carries the generated id, so callers must use the return value
			// rather than the argument.
			int objId = insert(downcast(obj), objMeta, Optional.empty(), conn);
			return (T) obj.with(FieldMeta.id(), objId);
		}

		return obj;
	}

	/**
	 * Applies only to entities that have key fields with guid not first. It throws
	 * SQLDuplicateException if another row, with a different id, has the same key values.
	 */
	private void checkIfExists(Obj<?, ?, ?, SubMeta> obj, DbObjectMeta<ObjectMeta<?>> dbMeta, Conn conn) throws SQLException {
		if (obj instanceof Entity && obj.meta().hasKeyFields() && obj.meta().keyFields().get(0) != FieldMeta.guid()) {
			List<Criteria<?>> criteria = Lists.newArrayList();
			criteria.add(Criteria.notInt(FieldMeta.id(), ((Entity) obj).getId(), dbMeta));
			addKeyFieldsCriteria(obj, dbMeta.downcast(), Path.empty(), criteria);
			SelectQueryBuilder builder = new SelectQueryBuilder(dbMeta.tableName(), conn);
			builder.select("id");
			filter(Criteria.and(criteria), builder);
			builder.getStatement();
			ResultSet resultSet = new ResultSet(builder.getStatement(), builder.getParams(), conn);
			boolean exist = resultSet.next();
			resultSet.close();
			if (exist) {
				throw new SQLDuplicateException(obj.getKeyValues());
			}
		}
	}

	/**
	 * Adds an equality criterion for each String key field; any other key type, Ref included,
	 * throws IllegalArgumentException.
	 */
	private void addKeyFieldChecks(Obj<?, ?, ?, SubMeta> obj, DbObjectMeta<ObjectMeta<?>> dbMeta, Path path, List<Criteria<?>> criteria) {
		for (FieldMeta keyField : obj.meta().keyFields()) {
			switch (keyField.type()) {
				case String:
					criteria.add(Criteria.eq(path.append(keyField, dbMeta), obj.getString(keyField)));
					break;
				case Ref:
					keyField.refObject();
					// ref keys are not supported here either
				default:
					throw new IllegalArgumentException("Not supported type " + keyField.type() + " for key checking");
			}
		}
	}

	/**
	 * Inserts one row and then its sub-objects recursively. mainParentRef, when present, supplies
	 * the parent-ref column for a sub row.
	 */
	protected int insert(Obj<?, ?, ?, SubMeta> obj, ObjectMeta<?> objMeta, Optional<FieldValue> mainParentRef, Conn conn) throws SQLException {
		DbObjectMeta<ObjectMeta<?>> dbMeta = dbMetaProvider.getDbMeta(objMeta);
		checkIfExists(obj, dbMeta, conn);
		// Unsaved referenced objects are synced first so their ids exist when the ref columns are
		// bound.
		obj = syncRefFields(downcast(obj), dbMeta, conn);
		List<FieldValue> values = gatherInsertValues(obj, dbMeta, mainParentRef);

		executeInsert(dbMeta, values, conn);

		// The id generated by the insert is read back, since gatherInsertValues never writes the
		// id column.
		int objId = conn.getLastInsertedID(dbMeta.tableName());

		// Subs are inserted only after the master row exists, so each gets a parent ref built from
		// the new id with an empty guid.
		for (SubMeta subMeta : dbMeta.meta().getSubs()) {
			DbObjectMeta<ObjectMeta<?>> dbSubMeta = dbMeta.sub(subMeta);
			String parentRefColumnName = dbSubMeta.columnName(subMeta.parentRef());
			for (Obj subObj : obj.getValues(subMeta)) {
				ObjRef parentRef = Obj.ref(Guid.empty(), objId, subMeta.parentRef().refObject());
				FieldValue mainParentFieldValue = new FieldValue<>(subMeta.parentRef(), parentRefColumnName, parentRef);
				insert(subObj, subMeta.meta(), Optional.of(mainParentFieldValue), conn);
			}
		}

		return objId;
	}

	/**
	 * Writes changed master and inner fields in one UPDATE keyed by id, then applies each changed
	 * sub record.
	 */
	protected void update(Rec.Update update, ObjectMeta<?> objMeta, Conn conn) throws SQLException {
		DbObjectMeta<ObjectMeta<?>> dbMeta = dbMetaProvider.getDbMeta(objMeta);
		int objId = ((IdObj) update.obj()).getId();

		if (update.isFieldsChanged()) {
			checkIfExists(update.obj(), dbMeta, conn);
			List<FieldValue> values = gatherUpdateValues(update.obj(), update.changedFields(), dbMeta);

			// Inner records are cast to Rec.Update, so a changed inner is expected to come as an
			// update. Its columns join the master's UPDATE because executeUpdate targets only the
			// master table.
			for (InnerMeta inner : update.changedInners().keySet()) {
				Rec innerRec = update.changedInners().get(inner);
				List<FieldMeta> changedFields = ((Rec.Update) innerRec).changedFields();
				DbObjectMeta<ObjectMeta<?>> dbInnerMeta = dbMeta.inner(inner);
				List<FieldValue> innerValues = gatherUpdateValues(innerRec.obj(), changedFields, dbInnerMeta);
				// Copied before appending, since Collectors.toList makes no promise that its list
				// can be modified.
				values = Lists.newArrayList(values);
				values.addAll(innerValues);
			}
			executeUpdate(dbMeta, values, objId, conn);
		}

		// Runs even when no master fields changed, so a change that touches only subs is still
		// stored.
		for (SubMeta subMeta : update.changedSubs().keySet()) {
			Collection<Rec> subRecs = update.changedSubs().get(subMeta);
			DbObjectMeta<ObjectMeta<?>> dbSubMeta = dbMeta.sub(subMeta);
			for (Rec subRec : subRecs) {
				FieldMeta parentField = subMeta.parentRef();
				FieldValue parentFieldValue = new FieldValue<>(parentField, dbSubMeta.columnName(parentField), Obj.ref(Guid.empty(), objId, parentField.refObject()));
				storeByDiff(subRec, subMeta.meta(), Optional.of(parentFieldValue), conn);
			}
		}
	}

	/**
	 * Deletes the row by id and then, recursively, each sub-object the in-memory object holds; sub
	 * rows not present in obj are not touched.
	 */
	protected void delete(Obj<?, ?, ?, SubMeta> obj, ObjectMeta<?> objMeta, Conn conn) throws SQLException {
		DbObjectMeta<ObjectMeta<?>> dbMeta = dbMetaProvider.getDbMeta(objMeta);
		int objId = ((IdObj) obj).getId();
		executeDelete(dbMeta, objId, conn);

		for (SubMeta subMeta : ((ObjectMeta<?>) obj.meta()).getSubs()) {
			Collection<? extends Obj> subObjects = obj.getValues(subMeta);
			for (Obj subObj : subObjects) {
				delete(subObj, subMeta.meta(), conn);
			}
		}
	}

	/**
	 * Returns obj with each unsaved reference, one whose id is 0 and that is not undefined,
	 * replaced by its synced copy that carries a real id.
	 */
	@SuppressWarnings("unchecked")
	private Obj<ObjectMeta<?>, FieldMeta, InnerMeta, SubMeta> syncRefFields(Obj<ObjectMeta<?>, ?, ?, SubMeta> obj, DbObjectMeta<ObjectMeta<?>> dbMeta, Conn conn) throws SQLException {
		for (FieldMeta refField : obj.meta().refFields()) {
			Obj refObj = (Obj) obj.getValueUpcast(refField);
			if (refObj instanceof HasId) {
				HasId refHasId = (HasId) refObj;
				// Referenced objects that already have an id are left alone; only new ones trigger
				// a nested sync.
				if (refHasId.getId() == 0 && !refField.refObject().isUndefined(refObj)) {
					refObj = sync(refObj, refField.refObject(), conn);
					obj = (Obj) obj.with(refField, refObj);
				}
			}
		}
		return downcast(obj);
	}

	/**
	 * Finds the stored row whose key columns equal obj's key values, through load.
	 */
	private <T extends Obj<? extends ObjectMeta, ? extends FieldMeta, ? extends InnerMeta, ? extends SubMeta>> Optional<T> findByKey(T obj, DbObjectMeta<ObjectMeta<?>> dbMeta, Conn conn) throws SQLException {
		List<Criteria<?>> criteria = Lists.newArrayList();
		addKeyFieldsCriteria(obj, dbMeta.downcast(), Path.empty(), criteria);
		return load(dbMeta.meta(), Criteria.and(criteria), conn);
	}

	/**
	 * Adds one criterion per key field of dbMeta's meta. Ref keys recurse with the path extended
	 * by that ref, so the target's own key fields are matched through the join. An empty key fails
	 * the precondition.
	 */
	private <T extends Obj<? extends ObjectMeta, ? extends FieldMeta, ? extends InnerMeta, ? extends SubMeta>> void addKeyFieldsCriteria(T obj, DbObjectMeta<ObjectMeta<?>> dbMeta, Path fieldPrefix, List<Criteria<?>> criteria) {
		List<FieldMeta> keyFields = dbMeta.meta().keyFields();
		Preconditions.checkArgument(keyFields.size() > 0, "Empty key in " + obj.meta().getName());
		for (FieldMeta keyField : keyFields) {
			Path currentField = fieldPrefix.append(keyField, dbMeta);
			switch (keyField.type()) {
				case String:
					criteria.add(Criteria.eq(currentField, obj.getString(keyField)));
					break;
				case Enum:
					criteria.add(Criteria.eq(currentField, convertEnumToInt(obj.getValueUpcast(keyField), keyField)));
					break;
				case Ref:
					Obj<ObjectMeta<?>, FieldMeta, InnerMeta, SubMeta> refObj = (Obj) obj.getValueUpcast(keyField);
					ObjectMeta<?> refMeta = keyField.refObject();
					addKeyFieldsCriteria(refObj, dbMeta.ref(refMeta), fieldPrefix.append(keyField, dbMeta), criteria);
					break;
				default:
					throw new IllegalArgumentException("Not supported type " + keyField.type() + " for key checking");
			}
		}
	}

	/**
	 * Uses the same encoding as toSqlValue for Enum, the HasId id or else the ordinal, so lookups
	 * compare against stored values. Any other value, including null, throws.
	 */
	private int convertEnumToInt(Object keyValue, FieldMeta keyField) {
		int enumValue;
		if (keyValue instanceof HasId) {
			enumValue = ((HasId) keyValue).getId();
		} else if (keyValue instanceof Enum) {
			enumValue = ((Enum<?>) keyValue).ordinal();
		} else {
			throw new IllegalArgumentException("Enum value of key field '" + keyField + "' mustn't be null: ");
		}
		return enumValue;
	}

	/**
	 * Collects the insert columns: every field except the id, and the guid only for entities. The
	 * parent ref goes first, inner-part columns go last, and default values are dropped.
	 */
	private List<FieldValue> gatherInsertValues(
		Obj obj,
		DbObjectMeta<ObjectMeta<?>> dbMeta,
		Optional<FieldValue> mainParentRef
	) {
		Stream<FieldValue> streamValues = dbMeta.fields().stream()
			.filter(field -> field != FieldMeta.id() && (field != FieldMeta.guid() || obj instanceof Entity))
			.map(field -> makeFieldValue(obj, field, dbMeta));
		if (mainParentRef.isPresent()) streamValues = Stream.concat(Stream.of(mainParentRef.get()), streamValues);
		streamValues = Stream.concat(streamValues, gatherInsertInnerValues(obj, dbMeta));
		// Fields at their default value are not written, leaving those columns to the table's
		// defaults.
		List<FieldValue> result = streamValues.filter(value -> !isDefaultValue(value)).collect(Collectors.toList());
		checkValues(result, dbMeta);
		return result;
	}

	/**
	 * Keeps only changed fields that belong to this table. Default values are kept here, so a
	 * field can be reset to its default.
	 */
	private List<FieldValue> gatherUpdateValues(Obj obj, List<FieldMeta> changedFields, DbObjectMeta<ObjectMeta<?>> dbMeta) {
		ImmutableSet<FieldMeta> objFields = ImmutableSet.copyOf(dbMeta.fields());
		List<FieldValue> result = changedFields.stream()
			.filter(changedField -> objFields.contains(changedField))
			.map(field -> makeFieldValue(obj, field, dbMeta)).collect(Collectors.toList());
		checkValues(result, dbMeta);
		return result;
	}

	/**
	 * Recurses through gatherInsertValues, so each inner part's values are already filtered and
	 * checked.
	 */
	private Stream<FieldValue> gatherInsertInnerValues(Obj obj, DbObjectMeta<ObjectMeta<?>> dbMeta) {
		Stream<FieldValue> streamValues = Stream.empty();
		for (InnerMeta inner : (Iterable<InnerMeta>) obj.meta().getInners()) {
			DbObjectMeta<ObjectMeta<?>> dbInner = dbMeta.inner(inner);
			Obj innerObj = obj.getInner(inner);
			streamValues = Stream.concat(streamValues, gatherInsertValues(innerObj, dbInner, Optional.empty()).stream());
		}
		return streamValues;
	}

	@SuppressWarnings("unchecked")
	private Obj<ObjectMeta<?>, FieldMeta, InnerMeta, SubMeta> downcast(Obj obj) {
		return obj;
	}


	/**
	 * Dispatches a sub record by its op: Add inserts with the parent ref, Update updates, Remove
	 * deletes. Other ops do nothing.
	 */
	protected void storeByDiff(Rec subRec, ObjectMeta<?> subMeta, Optional<FieldValue> mainParentRef, Conn conn) throws SQLException {
		switch (subRec.op()) {
			case Add:
				insert(subRec.obj(), subMeta, mainParentRef, conn);
				break;
			case Update:
				update((Rec.Update) subRec, subMeta, conn);
				break;
			case Remove:
				delete(subRec.obj(), subMeta, conn);
				break;
		}
	}

	/**
	 * Every value must pass Obj.isValidValue, or the whole write is refused before any SQL runs.
	 */
	private void checkValues(List<FieldValue> values, DbObjectMeta<ObjectMeta<?>> dbMeta) {
		for (FieldValue value : values) {
			checkIfValidValue(value.value, value.field, dbMeta);
		}
	}

	/**
	 * The guid is taken from Entity.getGuid instead of the generic field value.
	 */
	private FieldValue<?> makeFieldValue(Obj obj, FieldMeta field, DbObjectMeta<ObjectMeta<?>> dbMeta) {
		if (field == FieldMeta.guid()) {
			return new FieldValue<>(field, dbMeta.columnName(field), ((Entity) obj).getGuid());
		}
		Object value = obj.getValue(field);
		// String columns receive the Conversions.toString form of non-string values.
		if (field.type() == FieldType.String && ! (value instanceof String)) value = Conversions.toString(value);
		return new FieldValue<>(field, dbMeta.columnName(field), value);
	}

	private boolean isDefaultValue(FieldValue value) {
		return Obj.isDefaultValue(value.value, value.field);
	}

	/**
	 * Column names and bound parameters come from the same list, so their positions line up.
	 * Exactly one affected row is required.
	 */
	private void executeInsert(DbObjectMeta<ObjectMeta<?>> dbMeta, List<FieldValue> values, Conn conn) throws SQLException {
		List<String> columnNames = StreamUtils.map(values, FieldValue::columnName);
		String sql = new InsertQueryBuilder(dbMeta.tableName(), conn).addAll(columnNames).getStatement();
		try (PreparedStatement statement = conn.prepareStatement(sql)) {
			setParams(values, statement, dbMeta);
			int result = statement.executeUpdate();
			// This exception is thrown inside the try, so the catch below also wraps it with the
			// rendered SQL.
			if (result != 1) {
				throw new SQLException("Inserted " + result + " rows. Expected 1 row.");
			}
		} catch (SQLException e) {
			throw new SQLException(
				createImprovedExceptionMessage(e, sql, values), e);
		}
	}

	/**
	 * Sets the given columns on the row with objId and requires exactly one affected row.
	 */
	private void executeUpdate(DbObjectMeta<?> dbMeta, List<FieldValue> values, int objId, Conn conn) throws SQLException {
		List<String> columnNames = StreamUtils.map(values, FieldValue::columnName);
		String sql = new UpdateQueryBuilder(dbMeta.tableName(), conn).addAll(columnNames).getStatement();
		try (PreparedStatement statement = conn.prepareStatement(sql)) {
			setParams(values, statement, dbMeta);
			// The id is bound after the value parameters; with 3 values it goes to index 4, so the
			// builder's id placeholder must come last.
			statement.setInt(values.size() + 1, objId);
			int result = statement.executeUpdate();
			if (result != 1) {
				throw new SQLException("Updated " + result + " rows. Expected 1 row.");
			}
		} catch (SQLException e) {
			throw new SQLException(
				createImprovedExceptionMessage(e, sql, values), e);
		}
	}

	/**
	 * Returns the number of deleted rows without checking it, so deleting a missing id yields 0
	 * and no error.
	 */
	protected int executeDelete(DbObjectMeta<?> dbMeta, int id, Conn conn) throws SQLException {
		String sql = new DeleteQueryBuilder(dbMeta.tableName(), conn).getStatement();
		try (PreparedStatement statement = conn.prepareStatement(sql)) {
			statement.setInt(1, id);
			return statement.executeUpdate();
		} catch (SQLException e) {
			throw new SQLException(
				createImprovedExceptionMessage(e, sql, Collections.singletonList(
					new FieldValue<>(FieldMeta.id(), dbMeta.columnName(FieldMeta.id()), id)
				)), e);
		}
	}

	/**
	 * Binds values to 1-based parameter positions in list order.
	 */
	private void setParams(List<FieldValue> values, PreparedStatement statement, DbObjectMeta<?> dbMeta) throws SQLException {
		for (int col = 1; col <= values.size(); ++col) {
			FieldValue value = values.get(col - 1);
			// Byte arrays are stored compressed by SqlUtils.zippedBytes and skip persistence
			// overrides.
			if (value.value instanceof byte[]) {
				statement.setBytes(col, SqlUtils.zippedBytes((byte[]) value.value));
			} else {
				Optional<DbObjectMeta.FieldPersistence> persistence = dbMeta.fieldPersistence(value.field);
				if (persistence.isPresent()) {
					persistence.get().set(value.value, col, statement);
				} else {
					setParam(col, statement, value);
				}
			}
		}
	}

	/**
	 * Binds the value converted by toSqlValue using the JDBC setter for the field type. Date, Ref
	 * and Enum are stored as ints; Guid, Boolean and EnumSet as strings.
	 */
	private void setParam(int column, PreparedStatement statement, FieldValue value) throws SQLException {
		Object sqlValue = toSqlValue(value);
		switch (value.field.type()) {
			case Int:
			case Enum:
			case Date:
			case Ref:
				statement.setInt(column, (int) sqlValue);
				break;
			case Byte:
				statement.setByte(column, (byte) sqlValue);
				break;
			case Short:
				statement.setShort(column, (short) sqlValue);
				break;
			case Long:
				statement.setLong(column, (long) sqlValue);
				break;
			case String:
			case Text:
			case Guid:
			case Boolean:
			case EnumSet:
				statement.setString(column, (String) sqlValue);
				break;
			case Money:
				statement.setBigDecimal(column, (BigDecimal) sqlValue);
				break;
			case DateTime:
				statement.setTimestamp(column, (java.sql.Timestamp) sqlValue);
				break;
			default:
				throw new IllegalStateException("Not implemented ObjectDao.setParam for " + value.field.type());
		}
	}

	/**
	 * Rebuilds the SQL for error messages by putting values in place of the '?' markers in order.
	 * Byte arrays appear as [binary], and a literal "?" is used once the values run out.
	 */
	private String createImprovedExceptionMessage(SQLException e, String preparedStatement, List<FieldValue> values) {
		List<String> parts = Lists.newArrayList();

		LinkedList<FieldValue> params = new LinkedList<>(values);
		// Splitting on '?' gives one more part than there are markers, so a statement with two
		// markers yields three parts.
		List<String> preparedStatementParts = Splitter.on('?').splitToList(preparedStatement);
		for (String part : preparedStatementParts) {
			parts.add(part);
			if (params.isEmpty()) {
				parts.add("?");
			} else {
				FieldValue param = params.pollFirst();
				if (param.value instanceof byte[]) {
					parts.add("[binary]");
				} else {
					parts.add(String.valueOf(param.value));
				}
			}
		}
		return e.getMessage() + "\n" + Joiner.on("").join(parts);
	}

	/**
	 * Raises IllegalStateException naming the value, field, type and meta when Obj.isValidValue
	 * rejects the value.
	 */
	private void checkIfValidValue(Object value, FieldMeta field, DbObjectMeta<ObjectMeta<?>> dbMeta) {
		if (!Obj.isValidValue(value, field)) {
			throw new IllegalStateException(
				"Invalid value '" + value +
					"' for field " + field +
					" of type " + field.type() +
					" in " + dbMeta.meta()
			);
		}
	}

	/**
	 * Converts a model value to the form setParam casts to. String, Text, Int and any unlisted
	 * type pass through unchanged.
	 */
	private Object toSqlValue(FieldValue value) {
		Object rawValue = value.value;
		switch (value.field.type()) {
			case Enum:
				return rawValue instanceof HasId
					? ((HasId) rawValue).getId()
					: ((Enum<?>) rawValue).ordinal();
			case Byte:
				// Integers are narrowed so the (byte) and (short) casts in setParam succeed; other
				// values pass through.
				return rawValue instanceof Integer ? (byte) (int) (Integer) rawValue : rawValue;
			case Short:
				return rawValue instanceof Integer ? (short) (int) (Integer) rawValue : rawValue;
			case Long:
				return rawValue instanceof Integer ? ((Integer) rawValue).longValue() : rawValue;
			case Guid:
				return rawValue.toString();
			case Money:
				// A value that is not a Money instance, null included, is written as zero.
				return rawValue instanceof Money
					? ((Money) rawValue).toBigDecimal()
					: BigDecimal.ZERO;
			case Date:
				return dateToInt((OptDate) rawValue);
			case DateTime:
				return new java.sql.Timestamp(((OptDateTime) rawValue).millis());
			// Anything other than Boolean.TRUE, null included, is stored as "N".
			case Boolean:
				return rawValue instanceof Boolean
					&& ((Boolean) rawValue)
					? "Y"
					: "N";
			case EnumSet:
				return Joiner.on(",").join(serializeEnumSet(rawValue));
			case Ref:
				return ((HasId) rawValue).getId();
			case String:
			case Text:
			case Int:
			default:
				return rawValue;
		}
	}

	/**
	 * Encodes each enum as its HasId id or else its name, skipping elements that are not enums. A
	 * non-collection or empty value gives an empty list, which joins to "".
	 */
	private Iterable<?> serializeEnumSet(Object value) {
		if (value instanceof Collection) {
			Collection collection = (Collection) value;
			if (collection.isEmpty()) return Collections.emptyList();
			List<Object> result = Lists.newArrayList();
			for (Object o : collection) {
				if (o instanceof Enum) {
					if (o instanceof HasId) {
						result.add(String.valueOf(((HasId) o).getId()));
					} else {
						result.add(((Enum) o).name());
					}
				}
			}
			return result;
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Packs a present date into the digits YYYYMMDD via year*10000 + month*100 + day; an absent
	 * date is stored as 0. getValue hands the int to OptDate.parse when reading.
	 */
	private int dateToInt(OptDate date) {
		return date.isPresent()
			? date.year() * 10000 + date.month() * 100 + date.day()
			: 0;
	}

}
