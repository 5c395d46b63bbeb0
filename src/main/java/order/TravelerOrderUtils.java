/*
 * Helpers for traveler order documents plus a Processor hook. process acts only on
 * NEW_DOCUMENT_CREATING, filling manager with the current user and curr with the configured main
 * currency. updateCountriesField rebuilds the comma-separated countries text from the order's
 * countries table, and getCustomerPaidAmount reads a customer's balance from view_reg_accounts.
 */
package order;

import bl.BL;
import bl.Configuration;
import bl.Pointcut;
import bl.Processor;

import com.google.common.collect.Sets;

import common.db.Conn;
import common.db.SqlSelect;

import document.model.Document;

import forms.FormContext;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Set;

public class TravelerOrderUtils implements Processor {

	/**
	 * Обновляет содержимое поля "Страны | countries"
	 */
	public static void updateCountriesField(Document travelerOrder, Conn conn) {
		StringBuilder sb = new StringBuilder();
		Set<String> countries = Sets.newHashSet();
		for (Document row : travelerOrder.getTable("traveler_order_countries")) {
			// Loads the country reference for the row so country.name is available; this needs the
			// connection.
			row.updatePathsAndForeignFields("country", conn);
			// Repeated countries are skipped, so rows France, Italy, France give "France, Italy"
			// in first-seen order.
			if (!countries.contains(row.getString("country.name"))) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(row.getString("country.name"));
				countries.add(row.getString("country.name"));
			}
		}
		travelerOrder.setValue("countries", sb.toString());
	}

	@Override
	public void process(Pointcut pointcut, FormContext context) {
		if (Pointcut.NEW_DOCUMENT_CREATING.equals(pointcut)) {
			setDefaultValues(context);
		}
	}

	private void setDefaultValues(FormContext context) {
		Document order = context.getDocument();
		order.updateValue("manager", BL.self().getUser(), null);
		// The null third argument is passed the same way for both defaults.
		order.updateValue("curr", Configuration.self().getInt("main_currency"), null);
	}

	public static BigDecimal getCustomerPaidAmount(int customerId, Conn conn) throws SQLException {
		BigDecimal result = BigDecimal.ZERO;
		// Id 0 means no customer; zero is returned without any query.
		if (customerId != 0) {
			SqlSelect q = new SqlSelect("view_reg_accounts", conn);
			q.select("equiv_amount");
			q.condition("analytics", customerId);
			q.condition("analytics_type", 0);
			q.condition("analytics2", 0);
			// Zero balances are filtered out, so a settled customer yields no row and the result
			// stays zero.
			q.condition("[equiv_amount] <> 0");
			// Only the first row is read, and its sign is flipped: an equiv_amount of -500 returns
			// 500.
			if (q.next()) {
				result = q.getCurrency("equiv_amount").negate();
			}
			q.close();
		}
		return result;
	}
}
