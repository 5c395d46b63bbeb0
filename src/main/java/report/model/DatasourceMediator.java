/*
 * Resolves values and child datasources of a given datasource by key.
 */
package report.model;

public interface DatasourceMediator {
    public Object getValue(Datasource datasource, String key);

    public Datasource getDatasource(Datasource datasource, String key);
}
