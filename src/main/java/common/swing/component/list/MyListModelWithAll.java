package common.swing.component.list;

import com.google.common.collect.Lists;

import common.base.dict.Dict;

import java.util.Collection;
import java.util.List;

/**
 * Model whose row 0 is an "all" entry followed by the given items.
 */
public class MyListModelWithAll extends MyListModel<Object> {

  public MyListModelWithAll(Collection<?> items) {
    super(withAll(items));
  }

  private static List<Object> withAll(Collection<?> items) {
    List<Object> list = Lists.newArrayList((Object) Dict.$("all"));
    list.addAll(items);
    return list;
  }
}
