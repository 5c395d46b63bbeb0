/*
 * Writes and removes rows of the reg_accounts register table and notifies registered listeners of
 * the analytics keys whose balance changed. move() inserts one row stamped with the current time
 * and user. cancel() deletes all rows of a document after first reading their analytics keys, so
 * that listeners can still be told about them once the rows are gone. A document type is stored as
 * its index among the reference objects of the table's document field, so changing the order of
 * that schema list would change the stored values.
 */
package financial;

import bl.BL;

import changelog.ChangelogSession;

import com.google.common.collect.Lists;

import common.base.date.DateUtils;
import common.db.Conn;
import common.db.SqlSelect;
import common.db.schema.DataSchema;
import common.db.schema.ObjectSchema;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import util.sql.SqlUpdate;

/**
 * Синглтон.
 * Методы для работы с таблицей регистра аналитического учета движения средств.
 */
public enum RegAccountsTransactions {
	/**
	 * Single instance, so its listener list is shared by all callers.
	 */
	SELF;

	/**
	 * Listeners are called in the order they were added; one added twice is called twice, and
	 * remove drops only its first occurrence.
	 */
	private List<BalanceChangeListener> balanceChangeListeners = Lists.newArrayList();

	public boolean move(Conn conn, ChangelogSession session, Date date, int document, String documentType,
			int legalEntity, int contractor, int contractorType,
			int analytics, int analyticsType, int analytics2, int analytics2Type,
			BigDecimal amount, int currency, BigDecimal equivAmount, int equivCurr) throws SQLException {
		
		boolean result;
		SqlUpdate sqlUpdate = new SqlUpdate("reg_accounts", conn);
		sqlUpdate.setChangelogSession(session);
		
		sqlUpdate.set("date", date);
		sqlUpdate.set("datetime", DateUtils.now());
		sqlUpdate.set("author", BL.self().getUser());
		sqlUpdate.set("document", document);
		sqlUpdate.set("document_type", getDocumentOffset(documentType));
		sqlUpdate.set("legal_entity", legalEntity);
		sqlUpdate.set("contractor", contractor);
		sqlUpdate.set("contractor_type", contractorType);
		sqlUpdate.set("analytics", analytics);
		sqlUpdate.set("analytics_type", analyticsType);
		sqlUpdate.set("analytics2", analytics2);
		sqlUpdate.set("analytics2_type", analytics2Type);
		sqlUpdate.set("amount", amount);
		sqlUpdate.set("curr", currency);
		sqlUpdate.set("equiv_amount", equivAmount);
		sqlUpdate.set("equiv_curr", equivCurr);
		// Returns true only if exactly one row was inserted. Listeners are then notified, unless
		// the document type is traveler_order, with a zero amount and currency 0, so only the
		// analytics keys carry information.
		result = sqlUpdate.insert() == 1;
		if (result && !"traveler_order".equals(documentType)) {
			fireBalanceChanged(conn, analytics, analyticsType, analytics2, analytics2Type, session);
		}
		return result;
	}
	
	private void fireBalanceChanged(Conn conn, int analytics, int analyticsType, int analytics2, int analytics2Type, ChangelogSession session) throws SQLException {
		fireBalanceChanged(analytics, analyticsType, analytics2, analytics2Type, BigDecimal.ZERO, 0, conn, session);
	}
	
	/**
	 * If a listener throws SQLException, the loop stops and the exception reaches the caller of
	 * move or cancel, after the insert or delete has already run.
	 */
	private void fireBalanceChanged(int analytics, int analyticsType, int analytics2, int analytics2Type, BigDecimal amount, int curr, Conn conn, ChangelogSession session) throws SQLException {
		for (BalanceChangeListener listener : balanceChangeListeners) {
			listener.balanceChanged(analytics, analyticsType, analytics2, analytics2Type, amount, curr, conn, session);
		}
	}
	
	/**
	 * Возвращает смещение для определённого типа документа транзакции.
	 * @param documentType тип документа транзакции.
	 */
	private int getDocumentOffset(String documentType) {
		// Counts the reference objects before the first one whose name equals documentType, with
		// null entries included in the count; for names [a, b, c], c gives 2. An unknown type
		// throws RuntimeException, and documentType must not be null because equals is called on
		// it.
		int result = 0;
		boolean match = false;
		for (ObjectSchema type : DataSchema.get("reg_accounts").getFieldByPath("document").getRefObjects()) {
			if (type != null && documentType.equals(type.getName())) {
				match = true;
				break;
			}
			result++;
		}
		if (!match) {
			throw new RuntimeException("Offset is not defined for document '" + documentType + "'.");
		}
		return result;
	}
	
	/**
	 * Удаляет транзакции, связанные с документом.
	 */
	public boolean cancel(Conn conn, ChangelogSession session, int document, String documentType) throws SQLException {
		// Returns true when the document has no rows, so cancelling a document twice succeeds.
		// Otherwise it returns true only if the delete removed at least one row, and only then are
		// listeners notified once for each row read, duplicate keys included.
		boolean result = true;
		SqlSelect sqlSelect;
		SqlUpdate sqlUpdate;
		boolean selected = false;
		List<Integer[]> analyticsData = Lists.newArrayList();
		sqlSelect = new SqlSelect("reg_accounts", conn);
		sqlSelect.select("analytics");
		sqlSelect.select("analytics_type");
		sqlSelect.select("analytics2");
		sqlSelect.select("analytics2_type");
		sqlSelect.select("equiv_curr");
		sqlSelect.condition("document", document);
		sqlSelect.condition("document_type", getDocumentOffset(documentType));
		while (sqlSelect.next()) {
			selected = true;
			analyticsData.add(new Integer[] {sqlSelect.getInt("analytics"), sqlSelect.getInt("analytics_type"),
					sqlSelect.getInt("analytics2"), sqlSelect.getInt("analytics2_type"), sqlSelect.getInt("equiv_curr")});
		}
		
		if (selected) {
			sqlUpdate = new SqlUpdate("reg_accounts", conn);
			
			sqlUpdate.setChangelogSession(session);
			
			sqlUpdate.condition("document", document);
			sqlUpdate.condition("document_type", getDocumentOffset(documentType));
			result = sqlUpdate.delete() > 0;
			
			if (result) {
				for (Integer[] values : analyticsData) {
					fireBalanceChanged(conn, values[0], values[1], values[2], values[3], session);
				}
			}
		}
		return result;
	}
	
	public void addBalanceChangeListener(BalanceChangeListener listener) {
		balanceChangeListeners.add(listener);
	}
	
	public void removeBalanceChangeListener(BalanceChangeListener listener) {
		balanceChangeListeners.remove(listener);
	}
}
