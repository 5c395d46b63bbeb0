/*
 * Lists bus operators in a catalog table driven by BusOperatorMeta.BUS_OPERATOR, with Name as the
 * only column.
 */
package order;

import catalog.ObjectCatalogForm;

import common.db.model.DbMetaProvider;
import common.swing.component.table.model.TableMetaColumn;

import core.forms.ObjectCatalogContext;

import order.model.BusOperator;
import order.model.meta.BusOperatorMeta;

public class BusOperatorCatalogForm extends ObjectCatalogForm<BusOperator, BusOperatorMeta> {

	public BusOperatorCatalogForm(DbMetaProvider metaProvider, ObjectCatalogContext context) {
		super(metaProvider, context);
	}

	@Override
	protected BusOperatorMeta meta() {
		return BusOperatorMeta.BUS_OPERATOR;
	}

	public enum Columns implements TableMetaColumn<BusOperator> {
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
	protected TableMetaColumn<BusOperator>[] columns() {
		return Columns.values();
	}
}
