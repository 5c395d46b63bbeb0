/*
 * Matches rows whose named field is SQL NULL; getCondition wraps the stored name in square
 * brackets, giving "[name] is null ", and the filter binds no parameter values.
 */
package common.db.impl;

import common.db.Filter;

import java.util.Collection;
import java.util.Collections;

public class NullValueFilter extends Filter {

    private final String field;

    public static NullValueFilter create(String field) {
        return new NullValueFilter(field);
    }

    private NullValueFilter(String field) {
        this.field = field;
    }

    @Override
    public String getCondition() {
        return "[" + this.field + "] is null ";
    }

    @Override
    public Collection<? extends Object> getValues() {
        return Collections.emptyList();
    }
}
