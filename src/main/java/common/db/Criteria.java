/*
 * Builds query predicates, each pairing a Path into the object model with a comparison value. The
 * concrete subclass (Int, IntNot, Str, IntList, DateInterval, Id, IdNot) is what tells the kinds
 * apart, since they all share the same two fields. And groups several predicates, the shared ALL
 * instance means "no filter", and Partial lets a predicate written for a nested object be
 * re-rooted under a field path of an outer object.
 */
package common.db;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import common.base.HasId;
import common.base.StreamUtils;
import common.base.model.FieldMeta;
import common.date.OptDate;
import common.db.model.DbObjectMeta;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class Criteria<V> {
	public final Path path;
	public final V value;

	/**
	 * Sentinel returned by all(); isAbsent compares by identity, so only this exact instance
	 * counts as absent, never another criteria with an empty path.
	 */
	private final static Criteria ALL = new Criteria(Path.empty(), "");

	public static Criteria all() {
		return ALL;
	}

	public static And and(Criteria<?>... criterias) {
		return new And(ImmutableList.copyOf(criterias));
	}

	public static And and(Collection<Criteria<?>> collection) {
		return new And(collection);
	}

	/**
	 * Carries an empty path and a null value; its real content is the copied member list, which is
	 * why it overrides toString instead of using the base version that calls value.toString().
	 */
	public static class And extends Criteria implements Iterable<Criteria<?>> {
		private final List<Criteria<?>> list;

		public And(Collection<Criteria<?>> list) {
			super(Path.empty(), null);
			this.list = ImmutableList.copyOf(list);
		}

		public Iterator<Criteria<?>> iterator() {
			return list.iterator();
		}

		public String toString() {
			// Each member renders itself and the results are joined in list order, so members
			// shown as a=1 and b=x give "a=1 AND b=x".
			return Joiner.on(" AND ").join(StreamUtils.streamOf(this).map(Criteria::toString).collect(Collectors.toList()));
		}
	}

	protected Criteria(Path path, V value) {
		this.path = path;
		this.value = value;
	}

	/**
	 * Matches on the referenced object's id, so eq(field, obj, meta) is the same as eq(field,
	 * obj.getId(), meta).
	 */
	public static Int eq(FieldMeta field, HasId obj, DbObjectMeta dbMeta) {
		return eq(field, obj.getId(), dbMeta);
	}

	public static Int eq(FieldMeta field, int value, DbObjectMeta dbMeta) {
		return new Int(Path.of(field, dbMeta), value);
	}

	public static Int eqId(int id, DbObjectMeta dbMeta) {
		return new Int(Path.of(FieldMeta.id(), dbMeta), id);
	}

	public static Str eq(FieldMeta field, String str, DbObjectMeta dbMeta) {
		return eq(Path.of(field, dbMeta), str);
	}

	public static Str eq(Path path, String str) {
		return new Str(path, str);
	}

	public static IntList eq(FieldMeta field, Collection<? extends HasId> list, DbObjectMeta dbMeta) {
		return eq(Path.of(field, dbMeta), list);
	}

	public static IntList eqInts(FieldMeta field, Collection<Integer> list, DbObjectMeta dbMeta) {
		return new IntList(Path.of(field, dbMeta), list);
	}

	public static IntList eq(Path path, Collection<? extends HasId> list) {
		// Reduces each entity to its id, so the resulting IntList holds only integers.
		return new IntList(path, StreamUtils.map(list, HasId::getId));
	}

	public static Int eq(Path path, int value) {
		return new Int(path, value);
	}

	public static IntNot notInt(FieldMeta field, int value, DbObjectMeta dbMeta) {
		return new IntNot(Path.of(field, dbMeta), value);
	}

	public static DateInterval dateInterval(Path path, OptDate from, OptDate to) {
		return new DateInterval(path, new common.date.DateInterval(from, to));
	}

	public boolean isAbsent() {
		return this == ALL;
	}

	public static class Int extends Criteria<Integer> {
		public Int(Path path, Integer value) {
			super(path, value);
		}
	}

	public static class IntNot extends Criteria<Integer> {
		public IntNot(Path path, Integer value) {
			super(path, value);
		}
	}

	public static class Str extends Criteria<String> {
		protected Str(Path path, String value) {
			super(path, value);
		}
	}

	public static class Id extends Int {
		public Id(Path path, Integer value) {
			super(path, value);
		}
	}

	public static class IdNot extends IntNot {
		public IdNot(Path path, Integer value) {
			super(path, value);
		}
	}

	public static class IntList extends Criteria<Collection<Integer>> {
		public IntList(Path path, Collection<Integer> value) {
			super(path, value);
		}
	}

	public static class DateInterval extends Criteria<common.date.DateInterval> {
		protected DateInterval(Path path, common.date.DateInterval value) {
			super(path, value);
		}
	}

	/**
	 * Renders as path.full() + "=" + value; a null value would throw here.
	 */
	public String toString() {
		return path.full() + "=" + value.toString();
	}

	/**
	 * Holds a path prefix; append extends it by one field, and completeWith grafts a finished
	 * criteria onto it. For example, startWith(customerField, meta).completeWith(eq(nameField,
	 * "x", customerMeta)) yields a Str whose path is the customer field followed by the name
	 * field.
	 */
	public static class Partial {
		private final Path path;

		public Partial(Path path) {
			this.path = path;
		}

		public Partial append(FieldMeta field, DbObjectMeta dbMeta) {
			return new Partial(path.append(field, dbMeta));
		}

		@SuppressWarnings("unchecked")
		public <V> Criteria<V> completeWith(Criteria<V> complete) {
			// The prefix comes first, then the completing criteria's own path.
			Path newPath = path.append(complete.path);
			// Id and IdNot are tested before Int because Id extends Int; testing Int first would
			// rebuild an Id as a plain Int and lose its kind.
			if (complete instanceof Criteria.Id) {
				return (Criteria<V>) new Criteria.Id(newPath, (Integer) complete.value);
			}
			if (complete instanceof Criteria.IdNot) {
				return (Criteria<V>) new Criteria.IdNot(newPath, (Integer) complete.value);
			}
			if (complete instanceof Criteria.Int) {
				return (Criteria<V>) new Criteria.Int(newPath, (Integer) complete.value);
			}
			if (complete instanceof Criteria.Str) {
				return (Criteria<V>) new Criteria.Str(newPath, (String) complete.value);
			}
			if (complete instanceof Criteria.DateInterval) {
				return (Criteria<V>) new Criteria.DateInterval(newPath, (common.date.DateInterval) complete.value);
			}

			// IntList, IntNot instances that are not IdNot, And, and any other kind end up here.
			throw new IllegalArgumentException("Cannot complete with criteria " + complete);
		}
	}

	public static Partial startWith(FieldMeta field, DbObjectMeta dbMeta) {
		return new Partial(Path.of(field, dbMeta));
	}
}
