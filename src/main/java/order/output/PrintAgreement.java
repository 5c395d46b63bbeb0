/*
 * Produces the service agreement RTF for one order. print merges getDatasource into the custom or
 * default RTF template and shows the result in the orders output directory. getDatasource decides
 * once whether the order is a resale, then fills values in this order: legal entity, order,
 * customer and manager, package data, an optional financial guarantee, the cost string, today's
 * date, the tourist count and the resale flag. Each private helper opens its own SqlSelect on the
 * shared connection for the same orderId. The resale decision depends on AppCore.lanbevio() and on
 * the suppliers of the order's package services.
 */
package order.output;

import agent.order.OrderAmountExchange;

import base.reporting.dao.DocumentOutputPathsDao;
import base.reporting.model.PrintDocumentType;

import bl.Configuration;

import common.base.HasId;
import common.base.date.DateUtils;
import common.base.util.Log;
import common.db.Aggregate;
import common.db.Conn;
import common.db.SqlSelect;
import common.swing.Resources;

import core.AppCore;
import core.forms.Form;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Date;

import order.service.OrderServiceType;
import order.service.ServiceState;

import report.RtfReplacer;
import report.model.BasicDatasource;
import report.model.Datasource;

import util.Curr;
import common.base.util.StringUtils;
import util.Util;
import util.datetime.DateFormat;

public class PrintAgreement extends OrderPrint {
  public PrintAgreement(String customTemplate, int orderId, Conn conn, Form form) {
    super(customTemplate, orderId, conn, form);
  }

  @Override
  protected String getTemplate() {
    return "agent/order/ДоговорНаОбслуживание.rtf";
  }


  @Override
  public void print() throws SQLException {
    // print uses the TEMPLATE constant rather than getTemplate(); both hold the same path, so a
    // change to one needs the same change to the other.
    String template = Util.elvis(customTemplate, TEMPLATE);
    // The replacer gets the connection through a lambda instead of as a direct argument.
    RtfReplacer replacer = new RtfReplacer(getDatasource(), template, () -> conn);
    try {
      replacer.buildAndShow(DocumentOutputPathsDao.getOutputDir(PrintDocumentType.Orders, conn));
    } catch (IOException e) {
      // Output failures are only logged and print returns normally, while an SQLException from
      // building the datasource still propagates to the caller.
      Log.write(e);
    }
  }

  @Override
  public Datasource getDatasource() throws SQLException {
    // Computed once so that the legal entity values, the guarantee fetch and the Перепродажа flag
    // all see the same answer.
    boolean resale = isResale();
    BasicDatasource ds = new BasicDatasource();
    OrderDatasourceLoader loader = new OrderDatasourceLoader(orderId, conn);

    putLegalEntityValues(ds, resale);
    putOrderValues(ds);

    loader.fetchPackageData(0, ds, new OrderAmountExchange(orderId, conn));
    // The financial guarantee is loaded only for resale orders.
    if (resale) loader.fetchLanbevioFinancialGuarantee(ds);
    // This runs after putOrderValues, which has already stored the Нерезидент flag in ds.
    ds.setValue("total_cost_string", "СтоимостьТура",
        loader.getTotalCostString(getOrderCosts(), isNonResident(ds)));

    ds.setValue("today", "Сегодня", DateFormat.formatText(DateUtils.javaToday()));
    ds.setValue("ntourists", "КоличествоТуристов",
        OrderDatasourceLoader.getNumberOfTourists(getNumTourists()), "_____________");
    ds.setValue("resale", "Перепродажа", resale);

    return ds;
  }

  // Outside tour operator mode always a resale; otherwise a resale when all
  // non-cancelled package services come from one supplier.
  private boolean isResale() throws SQLException {
    if (!AppCore.lanbevio())
      return true;

    boolean result = false;
    int lastSupplier = 0;

    SqlSelect select = new SqlSelect("traveler_order_services", conn);
    select.select("supplier");
    select.condition("type", new HasId[] {OrderServiceType.Package});
    select.not("state", ServiceState.CANCELLED);
    select.condition("traveler_order", orderId);

    // Worked cases: suppliers 5, 5 give true; 5, 7 give false, and the loop stops at 7; no
    // non-cancelled package rows give false, so an empty order is not a resale in tour operator
    // mode.
    while (select.next()) {
      int supplier = select.getInt("supplier");
      if (lastSupplier != 0 && lastSupplier != supplier) {
        result = false;
        break;
      }
      else {
        result = true;
        lastSupplier = supplier;
      }
    }

    return result;
  }

  /**
   * Counts the tourist rows of this order with COUNT(id); it is protected so a subclass can supply
   * its own count.
   */
  protected int getNumTourists() throws SQLException {
    SqlSelect select = new SqlSelect("traveler_order_tourists", conn);
    select.select(Aggregate.COUNT, "id");
    select.condition("traveler_order", orderId);
    return select.getInt("id");
  }

  /**
   * Copies every selected legal entity column into ds under both its path and its Russian alias,
   * formatting Date values as dates.
   */
  private void putLegalEntityValues(BasicDatasource ds, boolean resale) throws SQLException {
    SqlSelect select = new SqlSelect("traveler_order", conn);
    select.select("legal_entity.legal_name").as("Фирма");
    select.select("legal_entity.inn").as("ИНН");
    select.select("legal_entity.kpp").as("КПП");
    select.select("legal_entity.legal_address").as("ЮрАдрес");
    select.select("legal_entity.settlement_account").as("РасчетныйСчет");
    select.select("legal_entity.bank").as("Банк");
    select.select("legal_entity.bank_correspondent_account").as("КоррСчет");
    select.select("legal_entity.bik").as("БИК");
    select.select("legal_entity.director").as("Директор");
    select.select("legal_entity.director_in_genitive").as("Директора");
    select.condition("id", orderId);

    // When the order row is missing, ds gets none of these keys, and the select is still closed
    // below.
    if (select.next()) {
      // Columns are read 1-based, from 1 through getColumnCount().
      for (int i = 1; i <= select.getColumnCount(); i++) {
        String path = select.getPath(i);

        Object value = select.getObject(path);
        if (value instanceof Date)
          value = DateFormat.formatDate((Date) value);
		else if ("legal_entity.financial_guarantee_amount".equals(path) && (value instanceof BigDecimal))
			value = Curr.format((BigDecimal) value, 0);
			
        ds.setValue(path, select.getAlias(path), value, "____________________");
        
        // For non-resale orders, also stores the Curr.inWords result for the guarantee amount in
        // the national currency under the financial_guarantee_amount_rub key.
        if (!resale) {
        	ds.setValue("legal_entity.financial_guarantee_amount_rub", 
            		Curr.inWords(select.getCurrency("legal_entity.financial_guarantee_amount"), Configuration.getNationalCurrencyCode()));
        }
      }
    }
    select.close();
  }

  /**
   * Puts the order, manager and customer fields into ds, several of them under two keys each.
   */
  private void putOrderValues(BasicDatasource ds) throws SQLException {
    SqlSelect select = new SqlSelect("traveler_order", conn);
    select.select("id");
    select.select("number");
    select.select("input_datetime");
    select.select("date");
    select.select("from_date");
    select.select("until_date");
    select.select("manager.office.address");
    select.select("manager.office.phone");
    select.select("manager.office.fax");
    select.select("manager.phone");
    select.select("manager.name");
    select.select("manager.name_in_genitive");
    select.select("deadline");
    select.select("customer.name").as("customer_name");
    select.select("customer.address").as("customer_address");
    select.select("customer.phone").as("customer_phone");
    select.select("customer.email").as("customer_email");
    select.select("customer.national_passport_number").as("national_passport_number");
    select.select("customer.national_passport_issued_by").as("national_passport_issued_by");
    select.select("customer.national_passport_issue_date").as("national_passport_issue_date");
    select.select("customer.national_passport_subdivision_number")
      .as("national_passport_subdivision_number");
    select.select("customer.non_resident");
    select.select("corporate_customer");
    select.select("corporate_customer.non_resident");
    select.condition("id", orderId);

    if (select.next()) {
      // The trimmed name is stored twice, as Турист and as Клиент.
      String customerName = select.getString("customer_name").trim();

      OrderDatasourceLoader.putOrderNumberAndDate(ds, select, "");
      ds.setValue("Нерезидент", OrderDatasourceLoader.isNonResident(select));
      ds.setValue("customer_name", "Турист", customerName);
      ds.setValue("from_date", "НачалоТура", DateFormat.formatDate(select.getJavaDate("from_date")));
      ds.setValue("until_date", "КонецТура",
          DateFormat.formatDate(select.getJavaDate("until_date")));

      // The payment deadline is set only in tour operator mode, so templates outside that mode
      // never receive ДатаОплаты.
      if (AppCore.lanbevio())
        ds.setValue("deadline", "ДатаОплаты",
          DateFormat.formatDate(select.getJavaDate("deadline")));

      ds.setValue("manager.office.address", "АдресОфиса",
            select.getString("manager.office.address").trim());
      ds.setValue("manager.office.fax", "Факс", select.getString("manager.office.fax"));
      ds.setValue("manager.name", "Менеджер", select.getString("manager.name"));
      ds.setValue("user_in_genitive", "Менеджера", select.getString("manager.name_in_genitive"),
          "________________________________________");
      // Office and manager phones are merged into one field; see getManagerPhones for the joining
      // rule.
      ds.setValue("manager_phones", "Телефон", getManagerPhones(
        select.getString("manager.office.phone"), select.getString("manager.phone")));
    
      ds.setValue("customer_legal_name", "Клиент", customerName);
      ds.setValue("customer_legal_address_label", "НадписьЮрАдрес",
        getText("label.customerLegalAddress"));
      ds.setValue("customer_legal_address", "ЮрАдресКлиента",
        select.getString("customer_address"));

      ds.setValue("customer_address_label", "НадписьАдрес",
        getText("label.customerAddress"));

      // The same address, phone and email are exposed under the customer_* keys and the Клиент.*
      // keys, so templates can use either naming.
      String customerAddress = select.getString("customer_address");
      String customerPhone = select.getString("customer_phone");
      String customerEmail = select.getString("customer_email");

      ds.setValue("customer_address", "АдресКлиента", customerAddress);
      ds.setValue("customer_phone", "ТелефонКлиента", customerPhone);
      ds.setValue("customer_email", "EmailКлиента", customerEmail);

      ds.setValue("ПаспортКлиента.Номер", select.getString("national_passport_number"));
      ds.setValue("ПаспортКлиента.КемВыдан", select.getString("national_passport_issued_by"));
      // The issue date is read with getString, so unlike from_date it does not go through
      // DateFormat.
      ds.setValue("ПаспортКлиента.ДатаВыдачи", select.getString("national_passport_issue_date"));
      ds.setValue("ПаспортКлиента.КодПодразделения",
          select.getString("national_passport_subdivision_number"));

      ds.setValue("Клиент.Email", customerEmail);
      ds.setValue("Клиент.Телефон", customerPhone);
      ds.setValue("Клиент.Адрес", customerAddress);
    }
    
    select.close();
  }

  /**
   * Joins the two phones with ", " and skips empty ones: ("111", "222") gives "111, 222", ("",
   * "222") gives "222", and two empty values give "".
   */
  private String getManagerPhones(String officePhone, String managerPhone) {
    String phones = "";

    if (StringUtils.notEmpty(officePhone))
      phones = officePhone;

    if (StringUtils.notEmpty(managerPhone)) {
      if (phones.length() > 0)
        phones += ", ";
      phones += managerPhone;
    }

    return phones;
  }

  /**
   * Labels are looked up relative to PrintAgreement.class, so the keys must exist in that class's
   * resources.
   */
  private String getText(String key) {
    return Resources.getText(key, PrintAgreement.class);
  }

  /**
   * This is the fallback passed to Util.elvis in print when customTemplate is not used.
   */
  public static final String TEMPLATE = "agent/order/ДоговорНаОбслуживание.rtf";
}
