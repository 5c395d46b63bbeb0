/*
 * Builds the datasource for an Excel print of one order, limited to the package services of the
 * service chosen through setService. getDatasource reads the order header row under the aliases
 * the template uses. It then passes the datasource to OrderDatasourceLoader for the number and
 * date, order properties, package services, costs and row numbers, and adds company names from
 * Configuration. getTourists extends the inherited tourist table, marking tourists who have an
 * insurance or visa service under the chosen service. Both methods filter by the service field, so
 * setService has to run before printing.
 */
package order.output;

import agent.order.OrderAmountExchange;
import agent.order.OrderCostFinder;
import agent.order.OrderCosts;

import bl.Configuration;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import common.db.Conn;
import common.db.SqlSelect;

import core.forms.Form;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Set;

import order.PackageServiceInfo;
import order.service.OrderServiceType;

import report.model.BasicDatasource;
import report.model.Datasource;
import report.model.RowDatasource;
import report.model.TableDatasource;

public class PrintAgentOrder extends OrderPrint {

  public PrintAgentOrder(String customTemplate, int orderId, Conn conn, Form form) {
    super(customTemplate, orderId, conn, form);
  }

  /**
   * Until this is called the field stays 0, so the cost lookup, the package service fetch and the
   * tourist query all use service 0.
   */
  public void setService(int service) {
    this.service = service;
  }

  @Override protected String getTemplate() {
    return "order/ЗаявкаНаБронирование.xls";
  }

  /**
   * When no order row matches orderId, an empty BasicDatasource is returned instead of null, so
   * the template still renders, just without values.
   */
  @Override public BasicDatasource getDatasource() throws SQLException {
    SqlSelect select = new SqlSelect("traveler_order", conn);
    select.select("id");
    select.select("number");
    select.select("date");
    select.select("from_date").as("НачалоТура");
    select.select("until_date").as("КонецТура");
    select.select("input_datetime");
    select.select("countries").as("Страны");
    select.select("legal_entity.legal_name").as("Фирма");
    select.select("legal_entity.director").as("Директор");
    select.select("legal_entity.chief_accountant").as("ГлавныйБухгалтер");
    select.select("legal_entity.legal_address").as("ЮрАдрес");
    select.select("legal_entity.inn").as("ИНН");
    select.select("legal_entity.kpp").as("КПП");
    select.select("legal_entity.settlement_account").as("РасчетныйСчет");
    select.select("legal_entity.bank").as("Банк");
    select.select("legal_entity.bank_correspondent_account").as("КоррСчет");
    select.select("legal_entity.bik").as("БИК");
    select.select("manager.name").as("Менеджер");
    select.select("manager.phone").as("ТелефонМенеджера");
    select.select("manager.email").as("Email");
    select.select("manager.office.address").as("Адрес");
    select.select("manager.office.phone").as("Телефон");
    select.select("manager.office.email").as("ОбщийEmail");
    select.select("manager.office.fax").as("Факс");
    // These three columns get no alias; they are selected so that this same row can be passed to
    // OrderDatasourceLoader.isNonResident below.
    select.select("customer.non_resident");
    select.select("corporate_customer");
    select.select("corporate_customer.non_resident");
    select.condition("id", orderId);

    if (select.next()) {
      // Created after next() succeeded, so the datasource is built from the one matching order
      // row.
      BasicDatasource ds = RowDatasource.create(select);
      OrderDatasourceLoader loader = new OrderDatasourceLoader(orderId, conn);

      OrderDatasourceLoader.putOrderNumberAndDate(ds, select);
      OrderDatasourceLoader.PropertyValues properties = loader.getOrderProperties();
      OrderDatasourceLoader.putProperties(ds, properties.orderValues);
      ds.setSub("Туристы", getTourists());

      // One exchange object is shared by the cost finder and fetchPackageServices, so both convert
      // amounts with the same instance.
      final OrderAmountExchange moneyExch = new OrderAmountExchange(orderId, conn);
      OrderCosts costs = new OrderCostFinder(orderId, service, conn, moneyExch).getOrderCosts();
      // An empty table and an empty service list are passed because this print uses only the values the
      // loader puts into ds.
      loader.fetchPackageServices(ds, service, properties, moneyExch, new TableDatasource(), costs,
          Lists.<PackageServiceInfo> newArrayList());
      // The costs computed once above are reused here, so package services and cost totals come
      // from the same OrderCosts.
      loader.fetchOrderCosts(ds, costs, Collections.emptyList(), service,
          OrderDatasourceLoader.isNonResident(select));

      ds.setValue("Агентство", Configuration.self().getString("company_name"));
      ds.setValue("АгентствоАнгл", Configuration.self().getString("company_name_en"));
      ds.setValue("АгентствоСокр", Configuration.self().getString("company_name_short"));
      ds.setValue("Сайт", Configuration.self().getString("company_www"));

      // Runs after the tourists table and the loader's values have been placed into ds.
      loader.setRowNumbers(ds);
      return ds;
    }

    return new BasicDatasource();
  }

  /**
   * The inherited table supplies one row per tourist, and this method adds the Страховка and Виза
   * cells.
   */
  @Override protected TableDatasource getTourists() throws SQLException {
    TableDatasource tourists = super.getTourists();

    // A tourist can be in both sets; sizing by the tourist count only presizes the sets.
    Set<Integer> visaTourists = Sets.newHashSetWithExpectedSize(tourists.getCount());
    Set<Integer> insuranceTourists = Sets.newHashSetWithExpectedSize(tourists.getCount());

    SqlSelect select = new SqlSelect("traveler_order_package_service_tourists", conn);
    select.select("package_service.type").as("type");
    select.select("order_tourist.tourist");
    // Only package services of the selected service count; rows of any other type are skipped by
    // the if/else below.
    select.condition("package_service.service", service);

    while (select.next()) {
      if (select.getInt("type") == OrderServiceType.Insurance.id) {
        insuranceTourists.add(select.getInt("order_tourist.tourist"));
      }
      else if (select.getInt("type") == OrderServiceType.Visa.id) {
        visaTourists.add(select.getInt("order_tourist.tourist"));
      }
    }

    for (Datasource ds : tourists) {
      // Matched against order_tourist.tourist ids from the query; for example, tourist 12 with
      // only an insurance row gets Страховка "+" and no Виза cell.
      int tourist = ds.getInt("tourist");
      // The cast assumes the inherited table holds BasicDatasource rows.
      if (insuranceTourists.contains(tourist)) {
        ((BasicDatasource)ds).setValue("Страховка", "+");
      }
      if (visaTourists.contains(tourist)) {
        ((BasicDatasource)ds).setValue("Виза", "+");
      }
    }

    return tourists;
  }

  private int service;
}
