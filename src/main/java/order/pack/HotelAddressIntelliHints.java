/*
 * Offers dropdown hints of stored hotel addresses for an address field, keyed by the hotel name
 * typed in a separate field. Hints are computed only inside showHints, which raises lookingUp
 * around the popup request so that updateHints runs the query. lookup reads distinct non-empty
 * addresses for that hotel name in order.
 */
package order.pack;

import com.google.common.collect.Lists;

import common.db.Conn;
import common.db.SqlSelect;
import common.db.SqlUtils;
import common.swing.component.MyAbstractListIntelliHints;
import common.swing.component.field.MyTextField;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import javax.swing.text.JTextComponent;

import util.Log;

/**
 * Подсказки для поля адреса гостиницы.
 * 
 */
public class HotelAddressIntelliHints
		extends MyAbstractListIntelliHints {
	
	private final Conn conn;
	
	private static final int MAX_ITEMS = 50;
	
	private final MyTextField hotelNameField;

	private boolean lookingUp;

	public HotelAddressIntelliHints(JTextComponent field,
			MyTextField hotelNameField, Conn conn) {
		super(field);
		this.conn = conn;
		this.hotelNameField = hotelNameField;
	}

	@Override
	public boolean updateHints(String query) {
		// Outside an explicit showHints call, typing produces no hints.
		if (!lookingUp) {
			return false;
		}
		String hotelName = hotelNameField.text();
		if (hotelName.isEmpty()) {
			return false;
		}
		List<String> list = null;
		// A failed query is logged and treated as no hints.
		try {
			list = lookup(hotelName);
		} catch (SQLException e) {
			Log.write(e);
		}
		if (list != null && list.size() > 0) {
			getList().setVisibleRowCount(15);
			setListData(list.toArray(new String[list.size()]));
			return true;
		}
		return false;
	}
	
	public List<String> lookup(String name) throws SQLException {
		SqlSelect select = new SqlSelect("traveler_order_package_hotels", conn);
		select.distinct();
		select.select("address");
		select.condition("package_service.name", SqlUtils.escapeString(name));
		select.orderBy("address");
		List<String> list = Lists.newArrayList();
		// count is checked before each addition, so the loop stops once 51 addresses are
		// collected; empty addresses are skipped and not counted.
		int count = 0;
		try {
			while (select.next()) {
				if (count > MAX_ITEMS) {
					break;
				}
				String address = select.getString(1);
				if (!"".equals(address)) {
					list.add(address);
					++count;
				}
			}
		} finally {
			select.close();
		}
		// A single address equal to the hotel name, ignoring case, yields no hints.
		if (list.size() == 1 && list.get(0).equalsIgnoreCase(name)) {
			list = Collections.emptyList();
		}
		return list;
	}
	
	public void hidePopup() {
		hideHintsPopup();
	}
	
	/**
	 * Открыть список.
	 */
	public void showHints() {
		// The finally block lowers the flag even if showing the popup throws.
		try {
			lookingUp = true;
			showHints(true);
		} finally {
			lookingUp = false;
		}
	}

}
