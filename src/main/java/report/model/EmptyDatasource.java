/*
 * Datasource with no entries: its count is zero and iteration walks an empty list.
 */
package report.model;

import java.util.Arrays;
import java.util.Iterator;

public class EmptyDatasource extends BasicDatasource {

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Iterator<Datasource> iterator() {
        return new DatasourceIterator(Arrays.<Datasource>asList());
    }

}
