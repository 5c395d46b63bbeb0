/*
 * Keeps changelog packages in insertion order, so print and iteration follow the order in which
 * packages were added; notEmpty reports whether any package was added.
 */
package changelog;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

public class ChangelogPackageList implements Iterable<ChangelogPackage>{
  private List<ChangelogPackage> list;
  
  public ChangelogPackageList() {
    list = Lists.newArrayList();
  }
  
  public void print() {
    for (ChangelogPackage p : list) {
      p.print();
    }
  }

  public void add(ChangelogPackage p) {
    list.add(p);
  }
  
  public Iterator<ChangelogPackage> iterator() {
    return list.iterator();
  }
  
  public boolean notEmpty() {
    return list.size() > 0;
  }
}
