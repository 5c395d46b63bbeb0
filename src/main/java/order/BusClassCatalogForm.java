/*
 * Lists bus classes in a catalog table driven by BusClassMeta.BUS_CLASS, with Name as the only
 * column.
 */
package order;

import catalog.ObjectCatalogForm;

import common.db.model.DbMetaProvider;
import common.swing.component.table.model.TableMetaColumn;

import core.forms.ObjectCatalogContext;

import order.model.BusClass;
import order.model.meta.BusClassMeta;

public class BusClassCatalogForm extends ObjectCatalogForm<BusClass, BusClassMeta> {

	public BusClassCatalogForm(DbMetaProvider meta, ObjectCatalogContext context) {
		super(meta, context);
	}

	@Override
	protected BusClassMeta meta() {
		return BusClassMeta.BUS_CLASS;
	}

	public enum Columns implements TableMetaColumn<BusClass> {
		Name;

		@Override public int width() {
			switch (this) {
				// Name and the default branch both return 0, so every column gets width 0.
				case Name: return 0;
				default: return 0;
			}
		}
	}

	@Override
	protected TableMetaColumn<BusClass>[] columns() {
		return Columns.values();
	}
}
