/*
 * Prints an order from the full datasource that OrderDatasourceLoader.getOrderDatasource builds,
 * leaving the template and printing to the OrderPrint base class.
 */
package order.output;

import common.db.Conn;

import core.forms.Form;

import java.sql.SQLException;

import report.model.Datasource;

public class PrintExcelDocument extends OrderPrint {
  
  public PrintExcelDocument(String customTemplate, int orderId, Conn conn, Form form) {
    super(customTemplate, orderId, conn, form);
  }

  @Override public Datasource getDatasource() throws SQLException {
    OrderDatasourceLoader loader = new OrderDatasourceLoader(orderId, conn);
    return loader.getOrderDatasource();
  }

}
