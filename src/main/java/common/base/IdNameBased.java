/*
 * Pairs a final id with a name, and displays and orders by name while equality and hashing use
 * only the id. compareTo returns 0 for any argument that is not an IdNameBased, so such values
 * sort as equal. getIds copies the ids in iteration order.
 */
package common.base;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

public class IdNameBased implements Comparable, IdLabelSupport {
  public IdNameBased(int id, String name) {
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
  public int compareTo(Object arg) {
    if (!(arg instanceof IdNameBased)) return 0;
    return name.compareTo(((IdNameBased)arg).name);
  }

  @Override
  public int hashCode() {
    return id;
  }

  @Override
  public boolean equals(Object obj) {
    return obj == this || (obj instanceof IdNameBased) && id == ((IdNameBased)obj).id;
  }

  public static Collection<Integer> getIds(Collection<IdNameBased> objs) {
    List<Integer> result = Lists.newArrayListWithExpectedSize(objs.size());

    for (IdNameBased it: objs) {
      result.add(it.id);
    }

    return result;
  }

  @Override
  public int getId() {
    return id;
  }
}
