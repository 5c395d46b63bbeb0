/*
 * Lists bus stations in a catalog table driven by BusStationMeta.BUS_STATION, with columns Name,
 * City and Address.
 */
package order;

import catalog.ObjectCatalogForm;

import common.db.model.DbMetaProvider;
import common.swing.component.table.model.TableMetaColumn;

import core.forms.ObjectCatalogContext;

import order.model.BusStation;
import order.model.meta.BusStationMeta;

public class BusStationCatalogForm extends ObjectCatalogForm<BusStation, BusStationMeta> {

	public BusStationCatalogForm(DbMetaProvider metaProvider, ObjectCatalogContext context) {
		super(metaProvider, context);
	}

	@Override
	protected BusStationMeta meta() {
		return BusStationMeta.BUS_STATION;
	}

	public enum Columns implements TableMetaColumn<BusStation> {
		Name, City, Address;

		@Override public int width() {
			switch (this) {
				case Name: return 0;
				// City is the only column with a nonzero width, 160; Name and Address return 0,
				// like the default branch.
				case City: return 160;
				case Address: return 0;
				default: return 0;
			}
		}
	}

	@Override
	protected TableMetaColumn<BusStation>[] columns() {
		return Columns.values();
	}
}
