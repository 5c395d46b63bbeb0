/*
 * Lists referrers in a two-column catalog table backed by ReferrerDao, showing each commission as
 * an amount with its type's ifPercent text appended; adding entries is allowed only while the
 * CorporateCustomers feature is on.
 */
package order;

import catalog.FastCatalogForm;

import common.swing.component.table.ColumnValueAdapter;

import core.model.TourfxFeature;

import dao.Dao;

import order.dao.ReferrerDao;
import order.model.Referrer;

public class ReferrerCatalogForm extends FastCatalogForm<Referrer> {

	@Override
	protected void initTable() {
		table.column("name", String.class, Dict.$("name"))
				.column("commission", String.class, Dict.$("commission"))
				.alignCenter("commission");
	}

	@Override
	protected ColumnValueAdapter<Referrer> getColumnValueAdapter() {
		return (referrer, column) -> {
			switch (column) {
			case "name":
				return referrer.name;
			case "commission":
				// The amount is formatted with trailing fractional zeros cut before the type's
				// ifPercent text is concatenated.
				return referrer.commission.formatWithLastFractionalZeroCut() + referrer.commissionType.ifPercent();
			default:
				// Any other column key yields null.
				return null;
			}
		};
	}

	@Override
	protected Dao<Referrer> createDao() {
		return new ReferrerDao();
	}

	@Override
	public void add() {
		// With the feature off, add returns without doing anything.
		if (features(TourfxFeature.CorporateCustomers))
			super.add();
	}
}
