/*
 * Lets a type define its own equality through equalsTo, and matches collections of such values by
 * id. oneSideCheck requires equal sizes, then pairs each element with the first element in the
 * other collection that has the same id and compares them with equalsTo. areEqual runs it in both
 * directions. Elements must implement HasId, or id() throws IllegalArgumentException.
 */
package common.base;

import java.util.Collection;
import java.util.Optional;

public interface Equivalence<T> {
  boolean equalsTo(T o);

  default T elem() {
    return (T) this;
  }

  default int id() {
    if (elem() instanceof HasId) {
      return ((HasId)elem()).getId();
    } else {
      throw new IllegalArgumentException("Object doesn't implement IdSupport");
    }
  }

  default <S extends Equivalence> boolean equal(Collection<S> a1, Collection<S> a2) {
    return oneSideCheck(a1, a2) && oneSideCheck(a2, a1);
  }

  static <S extends Equivalence> boolean areEqual(Collection<S> a1, Collection<S> a2) {
    // Both directions are needed: ids [1,1] against [1,2] pass the first direction but fail the
    // second, since id 2 has no match.
    return oneSideCheck(a1, a2) && oneSideCheck(a2, a1);
  }

  static<S extends Equivalence> boolean oneSideCheck(Collection<S> a1, Collection<S> a2) {
    if (a1.size() != a2.size()) return false;
    for (final S f1: a1) {
      final int id1 = f1.id();
      Optional<S> f2 = a2.stream().filter(f -> f.id() == id1).findFirst();
      if (!f2.isPresent() || !f2.get().equalsTo(f1.elem())) return false;
    }
    return true;
  }
}
