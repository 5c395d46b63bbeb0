/*
 * Loads and saves payer_data rows tied to an owning record given by a related-to id and type.
 * loadPayerData returns distinct rows ordered by fio. savePayerData inserts when there is no
 * previous value, updates the old row only when a field differs, and reports the generated id only
 * after an insert.
 */
package agent.order.payment;

import com.google.common.collect.Lists;

import common.db.Conn;
import common.db.impl.ResultSet;

import java.sql.SQLException;
import java.util.List;

import util.sql.OldSQLSelectBuilder;
import util.sql.SqlUpdate;

public class PayerDataManager {
	public List<PayerData> loadPayerData(int relatedTo, int relatedToType, Conn connection) throws SQLException {
		List<PayerData> result = Lists.newArrayList();
		// A related-to id of 0 returns an empty list without querying.
		if (relatedTo == 0)
			return result;

		OldSQLSelectBuilder qb = new OldSQLSelectBuilder("payer_data", connection);
		qb.distinct();
		qb.select("id");
		qb.select("fio");
		qb.select("fio_in_genitive");
		qb.select("document");
		qb.select("series");
		qb.select("number");
		qb.select("given");
		qb.condition("related_to", relatedTo);
		qb.condition("related_to_type", relatedToType);
		qb.orderBy("fio");

		ResultSet rs = new ResultSet(qb);
		while (rs.next()) {
			result.add(new PayerData(rs.getInt("id"),
				rs.getString("fio"),
				rs.getString("fio_in_genitive"),
				rs.getString("document"),
				rs.getString("series"),
				rs.getString("number"),
				rs.getString("given")));
		}

		return result;
	}

	public int savePayerData(PayerData payerData, PayerData oldPayerData,
						  int relatedTo, int relatedToType, Conn connection) throws SQLException {
		int newPayerId = 0;
		SqlUpdate update = new SqlUpdate("payer_data", connection);
		update.set("related_to", relatedTo);
		update.set("related_to_type",relatedToType);
		update.set("fio", payerData.fio);
		update.set("fio_in_genitive", payerData.fioInGenitive);
		update.set("document", payerData.document);
		update.set("series", payerData.series);
		update.set("number", payerData.number);
		update.set("given", payerData.given);

		// The new id is read from the connection right after the insert, so no other payer_data
		// insert may run on this connection in between.
		if (oldPayerData == null) {
			update.insert();
			newPayerId = connection.getLastInsertedID("payer_data");
		} else if (!payerData.equals(oldPayerData)) {
			// The old row's id selects the row, and the related-to columns set above are rewritten
			// along with the payer fields.
			update.condition("id", oldPayerData.id);
			update.update();
		}

		// Stays 0 for an update or for unchanged data.
		return newPayerId;
	}
}
