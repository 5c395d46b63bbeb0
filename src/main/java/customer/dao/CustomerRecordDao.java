/*
 * Read-only DAO over the customer log. It takes CustomerDao.selectCustomerLog, adds the customer's
 * id and name and orders rows by id. Each row becomes a CustomerRecord that pairs an IdName of the
 * customer with the entry built by CustomerDao.recordModel.
 */
package customer.dao;

import common.db.Conn;
import common.db.SqlSelect;

import customer.CustomerDao;
import customer.model.Customer;
import customer.model.CustomerRecord;

import dao.Dao;

import java.sql.SQLException;

import common.base.IdName;

public class CustomerRecordDao 
  extends Dao.ReadOnly<CustomerRecord> {
  @Override
  public SqlSelect select(Conn conn) {
    SqlSelect select = CustomerDao.selectCustomerLog(conn);
    select.select("customer");
    select.select("customer.name");
    select.orderBy("id");
    return select;
  }

  @Override
  public CustomerRecord model(SqlSelect select, int rowIndex)
    throws SQLException {
    // The customer's name comes from the customer.name column added in select, so model needs that
    // select.
    IdName whose = new IdName(select.getInt("customer"),
      select.getString("customer.name"));
    Customer.Record record = CustomerDao.recordModel(select);
    return new CustomerRecord(whose, record);
  }
}
