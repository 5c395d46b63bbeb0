/*
 * Reads non-cancelled orders in the date range of the chosen criterion, joined to their
 * advertising source, tourist counts and, optionally, countries. It folds them into one row per
 * source, or per source and country. Amounts come from TravelerOrderCalculations built on the same
 * conditions. The linked map keeps rows in the order their key first appears, which follows the
 * sort by source name.
 */
package order.report.dao;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import common.base.Money;
import common.db.Conn;
import common.db.SqlSelect;

import customer.model.Adv;

import financial.calc.OrderCalculatedAmounts;
import financial.calc.TravelerOrderCalculations;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import order.TravelerOrderState;
import order.report.AdvStatRow;
import order.tourist.TouristUtils;

import tourism.model.Country;
import tourism.reports.DateCriterion;

/**
 * Orders, tourists, sales volume and profit per advertising source of the orders, optionally per
 * tour country too. Cancelled orders are left out.
 */
public class AdvStatDao {

	public static List<AdvStatRow> load(Date from, Date until, DateCriterion criterion, Conn conn) throws SQLException {
		return load(from, until, criterion, false, conn);
	}

	/**
	 * With byCountry an order visiting several countries counts under each of them.
	 */
	public static List<AdvStatRow> load(Date from, Date until, DateCriterion criterion, boolean byCountry, Conn conn) throws SQLException {
		SqlSelect query = new SqlSelect("traveler_order", conn);
		query.distinct();
		query.select("id").as("order");
		query.select("advertising");
		query.select("advertising.name");
		query.select("advertising.parent");
		query.select("view_order_ntourists.ntourists").as("tourists");
		query.select("adults");
		query.select("children");
		if (byCountry) {
			query.select("traveler_order_countries.country").as("country");
			query.select("traveler_order_countries.country.name").as("country.name");
		}
		query.condition(criterion.getField(), from, until);
		query.not("state", TravelerOrderState.Cancelled);
		query.orderBy("advertising.name");

		TravelerOrderCalculations calc = new TravelerOrderCalculations(query.getConditions(), conn).calculate();

		Map<String, AdvStatRow> rows = Maps.newLinkedHashMap();
		while (query.next()) {
			int advId = query.getInt("advertising");
			// Id 0 maps to Adv.undefined. Otherwise an Adv is built from the joined name and
			// parent, with 0 as its last argument.
			Adv adv = advId == 0 ? Adv.undefined
					: new Adv(advId, query.getString("advertising.name"), query.getInt("advertising.parent"), 0);
			Country country = byCountry ? new Country(query.getInt("country"), query.getString("country.name")) : Country.undefined;
			OrderCalculatedAmounts item = calc.getCalc(query.getInt("order"));
			// TouristUtils derives the count from the adults and children fields and the counted
			// tourists of the view.
			int tourists = TouristUtils.getNumTourists(query.getInt("adults"), query.getInt("children"), query.getInt("tourists"));
			AdvStatRow row = item == null
					? new AdvStatRow(adv, country, Money.ZERO, Money.ZERO, tourists, 1)
					: new AdvStatRow(adv, country, item.profit(), item.price(), tourists, 1);
			// The key is "advId:countryId", for example "5:12". Without byCountry every row
			// carries Country.undefined, so the key only separates sources. Each row starts with
			// an order count of 1, so merging counts orders.
			rows.merge(advId + ":" + country.id, row, AdvStatRow::add);
		}
		return Lists.newArrayList(rows.values());
	}
}
