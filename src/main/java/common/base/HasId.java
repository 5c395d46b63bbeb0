/*
 * Gives objects an integer id, plus static helpers that search and compare lists by that id.
 * Lookups scan linearly and return the first match, so duplicate ids resolve to the earliest
 * element.
 */
package common.base;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import common.base.util.Option;

import java.util.Collection;
import java.util.List;

public interface HasId {
  static List<Integer> extractIds(Collection<? extends HasId> objs) {
    ImmutableList.Builder<Integer> builder = ImmutableList.builder();
    for (HasId it: objs) {
      builder.add(it.getId());
    }
    return builder.build();
  }

  /**
   * Returns otherwise when no element matches, including for an empty array.
   */
  static <E extends HasId> E getById(int id, E[] objs, E otherwise) {
    for (E it: objs) {
      if (it.getId() == id) {
        return it;
      }
    }
    return otherwise;
  }

  static <E extends HasId> Option<E> find(int id, List<E> list) {
    for (E it: list) {
      if (it.getId() == id) {
        return Option.of(it);
      }
    }
    return Option.undef();
  }

  /**
   * Items of list1 whose id appears in list2 go to unchanged and the rest to added, and list2
   * items with no id in list1 go to deleted; e.g. ids [1,2] and [2,3] give added [1], unchanged
   * [2], deleted [3].
   */
  static <T extends HasId> ListDiff<T> diff(List<T> list1, List<T> list2) {
    List<T> onlyFirst = Lists.newArrayList();
    List<T> both = Lists.newArrayList();
    List<T> onlySecond = Lists.newArrayList();

    for (T o1 : list1) {
      if (HasId.find(o1.getId(), list2).defined()) {
        both.add(o1);
      } else {
        onlyFirst.add(o1);
      }
    }
    for (T o2 : list2) {
      if (HasId.find(o2.getId(), list1).undefined()) {
        onlySecond.add(o2);
      }
    }

    return new ListDiff<>(onlyFirst, both, onlySecond);
  }

  /**
   * Only id membership is checked, so counts and duplicates are ignored: ids [1,1,2] and [2,1]
   * count as equal.
   */
  static <T extends HasId> boolean equalIds(List<T> list1, List<T> list2) {
    for (T o1 : list1) {
      if (HasId.find(o1.getId(), list2).undefined()) {
        return false;
      }
    }

    for (T o2 : list2) {
      if (HasId.find(o2.getId(), list1).undefined()) {
        return false;
      }
    }

    return true;
  }

  int getId();

  default boolean hasId() {
    // An id of zero counts as having no id.
    return getId() != 0;
  }
}
