/*
 * Carries the details of a checkbox change passed to CheckboxChangeListener: the data source, the
 * field name, the Select value and the row, all fixed at construction and exposed only through
 * getters.
 */
package report.output;

import beans.Select;

import report.model.Datasource;

/**
 * Событие изменения значения поля "checkbox" в режиме "interactive"
 */
public class CheckboxChangeEvent {

    private Datasource datasource;
    private String field;
    private Select value;
    private int row;

    public CheckboxChangeEvent(Datasource datasource, String field, Select value, int row) {
        this.datasource = datasource;
        this.field = field;
        this.value = value;
        this.row = row;
    }

    public Datasource getDatasource() {
        return datasource;
    }

    public String getField() {
        return field;
    }

    public Select getValue() {
        return value;
    }

    public int getRow() {
        return row;
    }
}
