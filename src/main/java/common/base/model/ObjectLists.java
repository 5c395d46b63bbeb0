/*
 * Groups object lists by their meta; getList returns one with an unchecked cast to the caller's
 * element type.
 */
package common.base.model;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

public class ObjectLists {
    private Map<ObjectMeta<?>, List<? extends Obj>> lists;

    public ObjectLists(ImmutableMap<ObjectMeta<?>, List<? extends Obj>> lists) {
        this.lists = lists;
    }

    /**
     * A meta that is not in the map yields null.
     */
    public <T extends Obj> List<T> getList(ObjectMeta<?> meta) {
        return (List<T>) lists.get(meta);
    }
}
