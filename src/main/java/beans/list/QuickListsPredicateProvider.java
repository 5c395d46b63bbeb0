/*
 * Supplies a predicate that picks items of type T matching a value of type E.
 */
package beans.list;

import com.google.common.base.Predicate;

public interface QuickListsPredicateProvider<E, T> {
	public Predicate<T> getPredicate(E value);
}
