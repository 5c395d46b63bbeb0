/*
 * Wraps another datasource and passes calls through to it. An optional mediator can supply values
 * and sub-datasources first. Iteration wraps each element of the wrapped datasource's iterator in
 * a new ProxyDatasource that shares the same mediator.
 */
package report.model;

import common.db.schema.ObjectSchema;

import java.util.Collection;
import java.util.Iterator;

public class ProxyDatasource extends Datasource {
	protected Datasource ds;
	protected DatasourceMediator mediator;
	public ProxyDatasource() {
	}
	public ProxyDatasource(Datasource ds) {
		this.ds = ds;
	}
	public ProxyDatasource(Datasource ds, DatasourceMediator mediator) {
		this.ds = ds;
		this.mediator = mediator;
	}
	public void setDatasource(Datasource ds) {
		this.ds = ds;
	}
	public Datasource getDatasource() {
		return ds;
	}
	public void setMediator(DatasourceMediator mediator) {
		this.mediator = mediator;
	}
	@Override
	public ObjectSchema getObjectSchema() {
		return ds.getObjectSchema();
	}
	@Override
	public Object getValue(String path) {
		// When a mediator is set, it alone decides the value. getDatasource, by contrast, falls
		// back to the wrapped datasource when the mediator returns null.
		return mediator != null ? mediator.getValue(ds, path) : ds.getValue(path);
	}
	@Override
	public Datasource getDatasource(String path) {
		Datasource x = mediator != null ? mediator.getDatasource(ds, path) : null;
		return x != null ? x : ds.getDatasource(path);
	}
	@Override
	public boolean hasSub(String path) {
		return getDatasource(path) != null;
	}
	@Override
	public int getCount() {
		return ds.getCount();
	}
	@Override
	public void addFilter(Filter filter) {
		ds.addFilter(filter);
	}
	@Override
	public void addFilters(Collection<Filter> filters) {
		ds.addFilters(filters);
	}
	@Override
	public void removeAllFilters() {
		ds.removeAllFilters();
	}
	@Override
	public Iterator<Datasource> iterator() {
		final Iterator dsIterator = ds.iterator();
		return new Iterator<Datasource>() {
			@Override
			public boolean hasNext() {
				return dsIterator.hasNext();
			}
			@Override
			public Datasource next() {
				Datasource ds = (Datasource) dsIterator.next();
				ProxyDatasource x = null;
				try {
					// Always creates a plain ProxyDatasource, even when this instance is a
					// subclass, so the elements do not inherit subclass behaviour.
					x = (ProxyDatasource)ProxyDatasource.class.newInstance();
					x.mediator = mediator;
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				x.setDatasource(ds);
				return x;
			}
			@Override
			public void remove() {
			}
		};
	}
}
