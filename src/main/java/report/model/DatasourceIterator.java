/*
 * Walks a list of datasources forward, skipping any element that fails one of the filters.
 * curIndex holds the position of the element last returned by next(), and is -1 before the first
 * call. hasNext() and next() both rescan from that position through getNextIndex, but only next()
 * moves it. getCurrent() reads the same position, so it reports the element most recently
 * returned.
 */
package report.model;

import java.util.Iterator;
import java.util.List;

/**
 * Iterator implements filtering
 */
public class DatasourceIterator implements Iterator<Datasource> {
    private List<? extends Datasource> datasources;
    /**
     * Index of the element last returned by next(); -1 means nothing has been returned yet.
     */
    private int curIndex = -1;
    private List<Filter> filters;

    public DatasourceIterator(List<Datasource> datasources) {
        this.datasources = datasources;
    }

    public DatasourceIterator(List<Datasource> datasources, List<Filter> filters) {
        this(datasources);
        this.filters = filters;
    }

    /**
     * Scans forward from curIndex for the first accepted element, returning -1 if there is none.
     * For example, with four elements, curIndex 0 and only element 3 accepted, index steps through
     * 1, 2 and 3 and returns 3; if none are accepted, index reaches 4, the loop breaks and the
     * result is -1.
     */
    private int getNextIndex() {
        int result = -1;
        int index = curIndex;
        // Also covers the empty list and the last element: size - 1 is then no greater than
        // curIndex, so no scan runs.
        if (curIndex < datasources.size() - 1) {
            do {
                ++index;
                if (index >= datasources.size()) {
                    break;
                }
            } while (!filtersAccepted(datasources.get(index)));

            if (index > curIndex && index < datasources.size()) {
                result = index;
            }
        }
        return result;
    }

    /**
     * A null or empty filter list accepts everything; otherwise every filter must fit.
     */
    private boolean filtersAccepted(Datasource datasource) {
        boolean accepted = true;
        if (filters != null) {
            for (Filter filter : filters) {
                if (!filter.fits(datasource)) {
                    accepted = false;
                    break;
                }
            }
        }
        return accepted;
    }

    @Override
    public boolean hasNext() {
        return getNextIndex() != -1;
    }

    @Override
    public Datasource next() {
        // Returns null rather than throwing once no further element passes the filters, and leaves
        // curIndex unchanged in that case.
        int nextIndex = getNextIndex();
        if (nextIndex != -1) {
            curIndex = nextIndex;
            return datasources.get(curIndex);
        } else {
            return null;
        }
    }

    @Override
    public void remove() {
        //do nothing
    }

    public Datasource getCurrent() {
        return (curIndex != -1 && curIndex < datasources.size()) ? datasources.get(curIndex) : null;
    }
}
