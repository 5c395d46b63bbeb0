/*
 * Reads the restriction flags from the users table into a UserRestrictions, grouping the two order
 * flags into an OrderAccess. It reads the same columns that UserDao checks one at a time for the
 * current user, but it applies no role check and adds no user condition of its own.
 */
package tourism.dao;

import common.db.Conn;
import common.db.SqlSelect;

import dao.Dao;

import java.sql.SQLException;

import tourism.model.OrderAccess;
import tourism.user.model.UserRestrictions;

public class UserRestrictionsDao extends Dao.ReadOnly<UserRestrictions> {

  @Override public SqlSelect select(Conn conn) {
    SqlSelect s = new SqlSelect("users", conn);
    s.select("own_customers_only");
    s.select("own_orders_only");
    s.select("local_orders_only");
    s.select("disallow_export");
    s.select("block_access_to_reports");
    s.select("pdf_only");
    return s;
  }

  @Override public UserRestrictions model(SqlSelect s, int row) throws SQLException {
    boolean ownCustomersOnly = s.getBoolean("own_customers_only");
    boolean ownOrdersOnly = s.getBoolean("own_orders_only");
    boolean localOrdersOnly = s.getBoolean("local_orders_only");
    boolean disallowExport = s.getBoolean("disallow_export");
    boolean blockAccessToReports = s.getBoolean("block_access_to_reports");
    boolean pdfOnly = s.getBoolean("pdf_only");
    // own_orders_only is passed before local_orders_only, the same argument order that
    // UserDao.getOrderAccess uses.
    OrderAccess orderAccess = new OrderAccess(ownOrdersOnly, localOrdersOnly);
    return new UserRestrictions(ownCustomersOnly, orderAccess, disallowExport, blockAccessToReports, pdfOnly);
  }
}
