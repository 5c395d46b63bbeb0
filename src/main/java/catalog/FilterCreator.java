/*
 * Collects database filters for a query, turning each lookup field that has a value into an
 * integer filter on the named field.
 */
package catalog;

import beans.LookupField;

import com.google.common.collect.Lists;

import common.db.Filter;
import common.db.impl.IntFilter;

import java.util.Collection;
import java.util.List;

public class FilterCreator {

    private List<Filter> filters = Lists.newArrayList();

    /**
     * Returns the internal list itself, so later add calls also change a previously returned
     * result.
     */
    public Collection<? extends Filter> create() {
        return filters;
    }

    public void add(String fieldName, LookupField lookup) {
        // A cleared lookup adds no filter.
        if (lookup.isClear()) {
            return;
        }
        filters.add(IntFilter.create(fieldName, lookup.getID()));
    }

    public void add(Filter filter) {
        filters.add(filter);
    }
}
