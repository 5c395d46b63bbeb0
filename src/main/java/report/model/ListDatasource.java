/*
 * Exposes a given list as a datasource, iterating it unfiltered; the reference is kept, not
 * copied.
 */
package report.model;

import java.util.Iterator;
import java.util.List;

public class ListDatasource extends BasicDatasource {

    private List<Datasource> datasources;

    public ListDatasource(List<Datasource> datasources) {
        this.datasources = datasources;
    }

    @Override
    public Iterator<Datasource> iterator() {
        return new DatasourceIterator(datasources);
    }

}
