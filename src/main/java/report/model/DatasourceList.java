/*
 * Presents a fixed list of datasources as one datasource that only supports counting and
 * iteration. It has no schema, values or sub-datasources of its own, so those lookups return null
 * or false.
 */
package report.model;

import com.google.common.collect.Lists;

import common.db.schema.ObjectSchema;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class DatasourceList extends Datasource {
    private List<Datasource> list;

    public DatasourceList(Datasource... datasources) {
        // Arrays.asList gives a fixed-size view backed by the argument array.
        list = Arrays.asList(datasources);
    }

    public DatasourceList(Iterable<? extends Datasource> iterable) {
        // The iterable is copied into a new list here, while the List constructor keeps the given
        // list itself.
        list = Lists.newArrayList(iterable);
    }


    public DatasourceList(List<Datasource> list) {
        this.list = list;
    }

    @Override
    public ObjectSchema getObjectSchema() {
        return null;
    }

    @Override
    public Object getValue(String key) {
        return null;
    }

    @Override
    public Datasource getDatasource(String key) {
        return null;
    }

    @Override
    public boolean hasSub(String key) {
        return false;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Iterator<Datasource> iterator() {
        return list.iterator();
    }

}
