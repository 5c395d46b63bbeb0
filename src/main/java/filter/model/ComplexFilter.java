/*
 * Holds child filters in order with a logic, OR by default, that joins their conditions. Setting
 * the object schema or the weak flag pushes it down to every child, and clone copies each child.
 * clear empties the children without removing them.
 */
package filter.model;

import common.db.Conn;
import common.db.impl.ObjectPath;
import common.db.schema.ObjectSchema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Класс - комплексный фильтр. Он объединяет фильтры в себе и при генерации условия
 * для БД использует AND или OR.
 */
public class ComplexFilter extends OldFilter {
    /**
     * Each constant carries a Russian display word returned by getRusName.
     */
    public enum Logic {
        AND("и"),
        OR("или");

        private String rusName;

        Logic(String rusName) {
            this.rusName = rusName;
        }

        public String getRusName() {
            return rusName;
        }
    }

    private Logic logic = Logic.OR;

    private List<OldFilter> filters = new ArrayList<OldFilter>();

    public ComplexFilter(OldFilter... filterArray) {
        filters.addAll(Arrays.asList(filterArray));
    }

    public ComplexFilter(Logic logic, OldFilter... filterArray) {
        this(filterArray);
        this.logic = logic;
    }

    public ComplexFilter(Logic logic, List<OldFilter> filterList) {
        filters.addAll(filterList);
        this.logic = logic;
    }

    public ComplexFilter(Logic logic) {
        this.logic = logic;
    }

    @Override
    public boolean isClear() {
        // True when there are no children or when any single child is clear, even though
        // getCondition just skips clear children.
        boolean res = filters.size() == 0;
        for (OldFilter filter : filters) {
            if (filter.isClear()) {
                res = true;
                break;
            }
        }
        return res;
    }

    @Override
    public void clear() {
        for (OldFilter filter : filters) {
            filter.clear();
        }
    }

    /**
     * A no-op: the values live in the children, so getValue returns null.
     */
    @Override
    public void setValue(Object value) {
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public OldFilter setObjectSchema(ObjectSchema objectSchema) {
        this.objectSchema = objectSchema;
        for (OldFilter filter : filters)
            filter.setObjectSchema(objectSchema);
        return this;
    }

    @Override
    public String getCondition(ObjectPath objectPath, Conn conn) {
        StringBuilder sql = new StringBuilder();
        // Appends each non-clear child's condition and puts the operator after it unless it is the
        // last list position. Only nested ComplexFilters get brackets. For example, AND over a
        // BooleanFilter and an OR group gives "(…) and (x or y)".
        for (int i = 0; i < filters.size(); i++) {
            OldFilter filter = filters.get(i);
            if (!filter.isClear()) {
                String boolOp = (logic == Logic.OR) ? " or " : " and ";
                sql.append(((filter instanceof ComplexFilter) ? "(" : ""));
                sql.append(filter.getCondition(objectPath, conn));
                sql.append(((filter instanceof ComplexFilter) ? ")" : ""));
                sql.append((i != filters.size() - 1) ? boolOp : "");
            }
        }
        return sql.toString();
    }

    public List<OldFilter> getFilters() {
        return filters;
    }

    /**
     * The added child takes this filter's current weak flag, replacing its own.
     */
    public void add(OldFilter filter) {
        filters.add(filter);
        filter.setWeak(this.isWeak());
    }

    @Override
    public void setWeak(boolean weak) {
        super.setWeak(weak);
        for (OldFilter filter : filters) {
            filter.setWeak(weak);
        }
    }

    /**
     * Searches direct children only and returns the first whose name matches. filterName must be
     * non-null.
     */
    public OldFilter getFilter(String filterName) {
        OldFilter foundFilter = null;
        for (OldFilter filter : filters) {
            if (filterName.equals(filter.getName())) {
                foundFilter = filter;
                break;
            }
        }
        return foundFilter;
    }

    public Logic getLogic() {
        return logic;
    }

    @Override
    public OldFilter clone() {
        // Each child is cloned, so the copy shares no child filters with the original.
        List<OldFilter> cloneFilters = new ArrayList<OldFilter>();

        for (OldFilter filter: filters)
            cloneFilters.add(filter.clone());

        ComplexFilter clone = new ComplexFilter(logic, cloneFilters);

        copyPersistentFields(clone);

        return clone;
    }
}
