/*
 * Pairs a final id with a name, and uses the name for display and ordering. equals needs both id
 * and name to match, while hashCode uses only the id. equalsTo, used for Equivalence, compares
 * only names, so two values with different ids can still be equivalent.
 */
package common.base;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

public class IdName<S extends IdName> implements Comparable<S>, HasIdAndLabel, Equivalence<S> {
  public IdName(int id, String name) {
    this.id = id;
    this.name = name;
  }

  public final int id;
  public final String name;

  @Override
  public String toString() {
    return name;
  }

  @Override
  public int compareTo(S arg) {
    return name.compareTo(arg.name);
  }

  @Override
  public int hashCode() {
    return id;
  }

  @Override
  public boolean equals(Object obj) {
    return obj == this || (obj instanceof IdName) && id == ((IdName)obj).id && name.equals(((IdName)obj).name);
  }

  public static Collection<Integer> getIds(Collection<IdName> objs) {
    // The ids keep the iteration order of objs.
    List<Integer> result = Lists.newArrayListWithExpectedSize(objs.size());

    for (IdName it: objs) {
      result.add(it.id);
    }

    return result;
  }

  @Override
  public int getId() {
    return id;
  }

  @Override
  public boolean equalsTo(S o) {
    return name.equals(o.name);
  }
}
