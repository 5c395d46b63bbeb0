/*
 * Implemented by anything that can hand out its ObjectFilter through getObjectFilter.
 */
package filter;

import filter.model.ObjectFilter;

public interface ObjectFilterContainer {
    public ObjectFilter getObjectFilter();
}
