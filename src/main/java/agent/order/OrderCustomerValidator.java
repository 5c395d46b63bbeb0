package agent.order;

import com.google.common.collect.Lists;

import common.db.Conn;
import common.db.SqlSelect;

import java.sql.SQLException;
import java.util.List;

/**
 * Checks that an order's customer has the fields an order requires filled in.
 */
public class OrderCustomerValidator {

	/** The required customer fields; the dictionary key of each is its uncapitalized name. */
	public enum RequiredField {
		Phone("phone"), Dob("date_of_birth"), Address("address"), DomesticPassport("national_passport_number");

		private final String column;

		RequiredField(String column) {
			this.column = column;
		}
	}

	/**
	 * The required fields the customer has empty; all of them for a customer that is not found.
	 */
	public static List<RequiredField> validate(int customerId, Conn conn) throws SQLException {
		SqlSelect select = new SqlSelect("customers", conn);
		for (RequiredField field : RequiredField.values()) {
			select.select(field.column);
		}
		select.condition("id", customerId);
		List<RequiredField> missing = Lists.newArrayList();
		boolean found = select.next();
		for (RequiredField field : RequiredField.values()) {
			if (!found || select.getString(field.column).trim().isEmpty()) {
				missing.add(field);
			}
		}
		select.close();
		return missing;
	}
}
