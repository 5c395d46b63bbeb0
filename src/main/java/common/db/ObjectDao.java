/*
 * Typed data access for one entity type, resolving its DbObjectMeta once and delegating SQL work
 * to a GenericObjectDao. An id of 0 marks an entity as new: store inserts it and returns the new
 * id, and any other id is updated by diffing against the stored row. storeAll writes a batch
 * inside one transaction, inserting every entity when nothing exists yet and otherwise applying a
 * per-record diff that is first printed as a journal entry. The database id, user id and app
 * version for that journal are static, so setDbId, setUserId and setAppVersion affect every
 * ObjectDao.
 */
package common.db;

import com.google.common.base.Preconditions;

import common.base.Guid;
import common.base.json.JsonUpdateSerializer;
import common.base.model.DbId;
import common.base.model.Entity;
import common.base.model.FieldMeta;
import common.base.model.InnerMeta;
import common.base.model.Obj;
import common.base.model.ObjectMeta;
import common.base.model.Rec;
import common.base.model.SubMeta;
import common.base.model.Update;
import common.base.model.UserId;
import common.db.model.DbMetaProvider;
import common.db.model.DbObjectMeta;

import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

public class ObjectDao<M extends ObjectMeta<?>, T extends Entity> {
	private final M meta;
	private final DbObjectMeta<M> dbMeta;
	private final GenericObjectDao dao;

	/**
	 * Shared by all instances and threads, these start as empty-guid "UNKNOWN" values until the
	 * static setters run; only appendToJournal reads them.
	 */
	private static AtomicReference<DbId> dbId = new AtomicReference<>(new DbId(Guid.empty(), "UNKNOWN"));
	private static volatile AtomicReference<UserId> userId = new AtomicReference<>(new UserId(Guid.empty(), "UNKNOWN"));
	private static volatile AtomicReference<common.base.model.Version> appVersion = new AtomicReference<>(new common.base.model.Version("0.0.0"));

	public ObjectDao(M objMeta, DbMetaProvider metaProvider) {
		meta = objMeta;
		dbMeta = metaProvider.getDbMeta(objMeta);
		dao = new GenericObjectDao(metaProvider);
	}

	public static <M extends ObjectMeta<?>, T extends Entity> ObjectDao<M, T> of(M objMeta, DbMetaProvider metaProvider) {
		return new ObjectDao(objMeta, metaProvider);
	}

	public M meta() {
		return meta;
	}

	public static void setDbId(DbId dbId) {
		ObjectDao.dbId.set(dbId);
	}

	public static void setUserId(UserId userId) {
		ObjectDao.userId.set(userId);
	}

	public static void setAppVersion(common.base.model.Version appVersion) {
		ObjectDao.appVersion.set(appVersion);
	}

	public Optional<T> load(int id, Conn conn) throws SQLException {
		return load(Criteria.eqId(id, dbMeta), conn);
	}

	public Optional<T> load(Criteria criteria, Conn conn) throws SQLException {
		return dao.load(meta, criteria, conn);
	}

	public <R extends T> List<R> loadAll(Conn conn) throws SQLException {
		return (List<R>)(List<?>)loadAll(orderByFirstKeyField(), conn);
	}

	/**
	 * Orders by the first key field when the meta has key fields, and otherwise applies no
	 * ordering.
	 */
	private OrderBy orderByFirstKeyField() {
		OrderBy orderBy = OrderBy.none();
		if (meta().keyFields().size() > 0) {
			orderBy = OrderBy.field(meta().keyFields().get(0), meta());
		}
		return orderBy;
	}

	public List<T> loadAll(OrderBy orderBy, Conn conn) throws SQLException {
		return loadAll(Criteria.all(), orderBy, conn);
	}

	public List<T> loadAll(Collection<Integer> ids, Conn conn) throws SQLException {
		// An empty id collection returns an empty list without querying.
		if (ids.isEmpty()) {
			return Collections.emptyList();
		}
		return loadAll(Criteria.eqInts(FieldMeta.id(), ids, dbMeta), orderByFirstKeyField(), conn);
	}

	public List<T> loadAll(Criteria criteria, OrderBy orderBy, Conn conn) throws SQLException {
		return dao.loadAll(meta, criteria, orderBy, conn);
	}

	public int store(T value, Conn conn) throws SQLException {
		// Id 0 means not yet stored, so the entity is inserted and the generated id is returned;
		// an entity with id 5 is updated and 5 is returned.
		if (value.getId() == 0) {
			return insert(value, conn);
		}
		update(value, conn);
		return value.getId();
	}

	public <R extends T> R stored(R value, Conn conn) throws SQLException {
		boolean isNew = value.getId() == 0;
		int id = store(value, conn);
		// A new entity gets a withId copy carrying the generated id; an existing one is returned
		// as passed.
		return isNew ? (R)value.withId(id) : value;
	}

	public T remove(T value, Conn conn) throws SQLException {
		Preconditions.checkArgument(value.getId() != 0, "Trying to remove object with id = 0");
		int rowsAffected = dao.executeDelete(dbMeta, value.getId(), conn);
		// Anything other than exactly one deleted row is an error, so deleting a missing id throws
		// instead of passing silently.
		if (rowsAffected == 1) return value;
		throw new IllegalStateException("Zero rows affected when trying to remove " + value.meta() + " with id = " + value.getId());
	}

	public void storeAll(List<? extends Entity> entities, List<? extends Entity> existentEntities, Conn conn) throws SQLException {
		// Entities with nonzero ids imply stored rows, so an empty existent list at the same time
		// means loading failed; the check runs before the transaction begins.
		if (existentEntities.isEmpty() && entities.stream().anyMatch(e -> e.getId() != 0)) {
			throw new IllegalStateException("Some existent objects failed to load!");
		}
		try {
			conn.begin();
			// With nothing stored yet every entity is inserted; otherwise diffLists pairs the new
			// and existing lists, and each resulting record is applied by storeByDiff.
			if (existentEntities.isEmpty()) {
				for (Entity value : entities) {
					dao.insert(downcast(value), meta, Optional.empty(), conn);
				}
			} else {
				List<Rec> diff = Obj.diffLists(entities, existentEntities);
				appendToJournal(diff);
				for (Rec rec : diff) {
					dao.storeByDiff(rec, meta, Optional.empty(), conn);
				}
			}
			conn.commit();
		} catch (SQLException e) {
			conn.rollback();
			throw e;
		} finally {
			// Auto-commit is restored on every exit path, because begin took the connection out of
			// that mode.
			conn.restoreAutoCommit();
		}
	}

	/**
	 * Prints either "NO CHANGES" or the diff as formatted JSON, wrapped in an Update that carries
	 * a fresh id, a batch id, the static app version, db id and user id, and the current time.
	 */
	private void appendToJournal(List<Rec> diff) {
		Guid batchId = Guid.gen();
		if (diff.isEmpty()) {
			System.out.println("NO CHANGES");
		} else {
			Update update = new Update(Guid.gen(), batchId, appVersion.get(), dbId.get(), userId.get(), ZonedDateTime.now(), diff);
			System.out.println(new JsonUpdateSerializer().toJson(update).formatted());
		}
	}

	public int insert(T value, Conn conn) throws SQLException {
		return dao.insert(downcast(value), meta, Optional.empty(), conn);
	}

	public void update(T value, Conn conn) throws SQLException {
		// Reloads the stored row and diffs it against the given value: Eq writes nothing, Update
		// writes only the changed fields, and any other op or a missing row throws.
		Optional<T> alreadyPresentOpt = load(value.getId(), conn);
		if (!alreadyPresentOpt.isPresent()) throw new IllegalStateException("Cannot load updated object from sql server");
		Rec rec = Entity.diff(value, alreadyPresentOpt.get());
		if (rec.op() == Rec.Op.Eq) {
			return;
		} else if (rec.op() == Rec.Op.Update) {
			Rec.Update update = (Rec.Update)rec;
			dao.update(update, meta, conn);
		} else {
			throw new IllegalStateException("Diff in update returned wrong op: " + rec.op());
		}
	}

	public <T extends Obj<? extends ObjectMeta, ? extends FieldMeta, ? extends InnerMeta, ? extends SubMeta>> T sync(T obj, Conn conn) throws SQLException {
		return dao.sync(obj, meta, conn);
	}

	/**
	 * Unchecked casts so that typed metas and entities can be passed to GenericObjectDao's
	 * wildcard-typed signatures.
	 */
	@SuppressWarnings("unchecked")
	private DbObjectMeta<ObjectMeta<?>> downcast(DbObjectMeta<?> objMeta) {
		return (DbObjectMeta<ObjectMeta<?>>)objMeta;
	}

	@SuppressWarnings("unchecked")
	private Obj<? extends ObjectMeta<?>, FieldMeta, InnerMeta, SubMeta> downcast(Obj obj) {
		return obj;
	}
}
