/*
 * Looks in the background for other orders that share the current order document's dates and
 * customer and that already hold a tourist with the same last name as one in the tourist table,
 * then shows or hides a warning label. doInBackground runs the queries off the Swing event thread,
 * and done then updates the label on the event thread. An empty result or any failure hides the
 * label; otherwise it shows an HTML message naming the tourist, the first clashing order and that
 * order's manager.
 */
package order.tourist;

import static util.sql.QuietSQL.getIntsQuietly;
import static util.sql.QuietSQL.getStringQuietly;

import common.db.Conn;
import common.db.SimpleResultSet;

import document.model.Document;
import document.model.DocumentList;

import filter.model.DateIntervalFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JLabel;
import javax.swing.SwingWorker;

import util.sql.OldSQLSelectBuilder;

public class TouristLabelThread extends SwingWorker<String, String> {

	private final JLabel label;
	private final Conn conn;
	private final DocumentList table;
	private final Document document;


	public TouristLabelThread(JLabel label, Conn conn, DocumentList table, Document document) {

		this.label = label;
		this.conn = conn;
		this.table = table;
		this.document = document;
	}


	@Override
	protected String doInBackground() throws Exception {

		String message = "";

		List<Integer> similarOrders = getSimilarOrders();

		// Tourists are checked in table order and the search stops at the first match, so at most
		// one warning is shown; each tourist runs its own query over the similar orders.
		for (Document tourist : table) {

			List<Integer> competitors = getOrdersForTourist(tourist.getString("name"), similarOrders);

			if (!competitors.isEmpty()) {
				message = getTouristMessage(competitors, tourist.getString("name"));
				break;
			}
		}

		return message;
	}


	@Override
	protected final void done() {

		try {
			// get() rethrows a failure from doInBackground as ExecutionException.
			String message = get();

			if ("".equals(message)) {
				label.setVisible(false);
			} else {
				label.setText(message);
				label.setVisible(true);
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
			label.setVisible(false);

		} catch (ExecutionException e) {
			e.getCause().printStackTrace();
			label.setVisible(false);
		}
	}


	private List<Integer> getSimilarOrders() {

		Date fromDate = document.getJavaDate("from_date");
		Date toDate = document.getJavaDate("until_date");
		int customerId = document.getInt("customer");

		List<Integer> orderIds = new ArrayList<>();

		// Without a start or an end date there is nothing to compare, so no orders are searched
		// and the label ends up hidden.
		if (fromDate != null || toDate != null) {
			orderIds = getOrders(fromDate, toDate, customerId);
		}

		return orderIds;
	}


	private List<Integer> getOrders(Date from, Date to, int customerId) {

		OldSQLSelectBuilder sqlBuilder = new OldSQLSelectBuilder("traveler_order", conn);

		sqlBuilder.select("id");

		if (from != null) {
			sqlBuilder.filter(new DateIntervalFilter("from_date", from));
		}

		if (to != null) {
			sqlBuilder.filter(new DateIntervalFilter("until_date", to));
		}

		// A customer id of 0 drops the customer condition, so orders of any customer with the same
		// dates match.
		if (customerId != 0) {
			sqlBuilder.condition("customer", customerId);
		}

		// The document's own order is excluded so it never warns about itself.
		sqlBuilder.condition("[id] <> " + document.getId());

		return getIntsQuietly(sqlBuilder);
	}


	private List<Integer> getOrdersForTourist(String name, List<Integer> orders) {

		List<Integer> competitors = new ArrayList<>();

		// A null or empty order list skips the query.
		if (orders != null && !orders.isEmpty()) {

			String mainName = extractLastName(name);

			SimpleResultSet rs = getTouristsFromOrders(orders);

			while (rs.next()) {

				String touristName = extractLastName(rs.getString("tourist.name"));

				// Names compare by last name only, ignoring case, so Smith John and SMITH Anna
				// count as a match.
				if (mainName.equalsIgnoreCase(touristName)) {
					competitors.add(rs.getInt("traveler_order"));
				}
			}
		}

		return competitors;
	}


	/**
	 * The last name is the text before the first space: Smith John gives Smith, a single word is
	 * kept whole, and null gives an empty string.
	 */
	private String extractLastName(String fullName) {

		String lastName = "";

		if (fullName != null) {

			if (fullName.contains(" ")) {
				lastName = fullName.substring(0, fullName.indexOf(" "));
			} else {
				lastName = fullName;
			}
		}

		return lastName;
	}


	private SimpleResultSet getTouristsFromOrders(Collection<Integer> orders) {

		OldSQLSelectBuilder sqlBuilder = new OldSQLSelectBuilder("traveler_order_tourists", conn);

		sqlBuilder.select("tourist.name");
		sqlBuilder.select("traveler_order");

		sqlBuilder.condition("traveler_order", orders);

		return new SimpleResultSet(sqlBuilder);
	}


	private String getTouristMessage(List<Integer> orders, String name) {

		// Only the first clashing order is reported, with its manager's name looked up separately.
		int orderId = orders.get(0);

		OldSQLSelectBuilder sqlBuilder = new OldSQLSelectBuilder("traveler_order", conn);
		sqlBuilder.select("manager.name");
		sqlBuilder.condition("id", orderId);

		String managerName = getStringQuietly(sqlBuilder);

		return "<html>" + "Турист " + name + " прикреплен к заявке № " + orderId
				+ ", заведенной менеджером " + managerName + ", с теми же датами и клиентом";
	}
}
