/*
 * Fills an order agreement spreadsheet template for one order. getDatasource() reads the order
 * together with its firm, manager, office, customer and currency in one query and turns that row
 * into a datasource. It then adds the order number and date, order properties, tourists, costs in
 * several currencies and in the national currency, prepayment text and the manager's name in the
 * genitive. When no order row is found, an empty TableDatasource is returned.
 */
package order.output;

import agent.order.OrderAmountExchange;
import agent.order.OrderCosts;

import bl.Configuration;

import com.google.common.collect.Lists;

import common.db.Conn;
import common.db.SqlSelect;

import core.forms.Form;

import java.math.BigDecimal;
import java.sql.SQLException;

import report.model.BasicDatasource;
import report.model.Datasource;
import report.model.RowDatasource;
import report.model.TableDatasource;

import util.Curr;

public class PrintPreagreement extends OrderPrint {

	public PrintPreagreement(String name, int orderId, Conn conn, Form caller) {
		super(name, orderId, conn, caller);
	}

	@Override
	protected String getTemplate() {
		return "order/ДоговорЗаказа.xls";
	}

	@Override
	public Datasource getDatasource() throws SQLException {
		// Columns with aliases are exposed to the template under the alias; the others keep their
		// column paths as keys.
		SqlSelect q = new SqlSelect("traveler_order", conn);
		q.select("id");
		q.select("number");
		q.select("date");
		q.select("from_date").as("НачалоТура");
		q.select("until_date").as("КонецТура");
		q.select("input_datetime");
		q.select("legal_entity.legal_name").as("Фирма");
		q.select("legal_entity.federal_register_number");
		q.select("legal_entity.director").as("Директор");
		q.select("legal_entity.director_in_genitive").as("Директора");
		q.select("legal_entity.chief_accountant").as("ГлавныйБухгалтер");
		q.select("legal_entity.legal_address").as("ЮрАдрес");
		q.select("legal_entity.inn").as("ИНН");
		q.select("legal_entity.kpp").as("КПП");
		q.select("legal_entity.settlement_account").as("РасчетныйСчет");
		q.select("legal_entity.bank").as("Банк");
		q.select("legal_entity.bank_correspondent_account").as("КоррСчет");
		q.select("legal_entity.bik").as("БИК");
		q.select("manager.name").as("Менеджер");
		q.select("manager.name_in_genitive");
		q.select("manager.phone").as("ТелефонМенеджера");
		q.select("manager.office.address").as("АдресОфиса");
		q.select("manager.office.phone").as("Телефон");
		q.select("manager.office.email").as("Email");
		q.select("manager.office.fax").as("Факс");
		q.select("customer.name").as("Клиент");
		q.select("customer.phone").as("ТелефонКлиента");
		q.select("customer.address").as("АдресКлиента");
		q.select("customer.passport");
		q.select("customer.national_passport_number").as("ПаспортКлиента.Номер");
		q.select("customer.national_passport_issued_by").as("ПаспортКлиента.КемВыдан");
		q.select("customer.national_passport_issue_date").as("ПаспортКлиента.ДатаВыдачи");
		q.select("customer.national_passport_subdivision_number").as("ПаспортКлиента.КодПодразделения");
		q.select("total_cost");
		q.select("curr");
		q.select("curr.name");
		q.condition("id", orderId);

		if (q.next()) {
			TableDatasource tourists = getTourists();
			// The datasource is built from the current row, so this has to follow the successful
			// next().
			BasicDatasource ds = RowDatasource.create(q);
			OrderDatasourceLoader orderDatasourceLoader = new OrderDatasourceLoader(orderId, conn);
			OrderDatasourceLoader.putOrderNumberAndDate(ds, q);
			OrderDatasourceLoader.PropertyValues properties = orderDatasourceLoader.getOrderProperties();
			OrderDatasourceLoader.putProperties(ds, properties.orderValues);			
			// The same tourist table is registered under two keys, so templates can refer to
			// either name.
			ds.setSub("traveler_order_tourists", tourists);
			ds.setSub("Туристы", tourists);
			//fetching package services lets the loader calculate the order cost
			orderDatasourceLoader.fetchPackageServices(ds, 0, properties, new OrderAmountExchange(orderId, conn), 
					new TableDatasource(), new OrderCosts(), Lists.newArrayList());
			// The table, cost holder and list passed to fetchPackageServices are fresh objects
			// that are not kept; only the loader's own order cost is used, as text.
			ds.setValue("СтоимостьВВалютах", orderDatasourceLoader.getOrderCost().toString());
			ds.setValue("СтоимостьИтого", getOrderCosts().getTotalNC());
			ds.setValue("Предоплата", getPrepaymentStr());
			// The order total is converted from its own currency, given by name, into the national
			// currency.
			ds.setValue("total_cost_nc",
					exchangeToNationalCurrency(q.getCurrency("total_cost"), q.getString("curr.name")));
			// The manager's genitive name goes under both keys, with a long underscore line as the
			// fallback.
			ds.setValue("user_in_genitive", "Менеджера", q.getString("manager.name_in_genitive"),
					"________________________________________"); 
			return ds;
		}

		return new TableDatasource();
	}

	/**
	 * Reads the prepayment from the first package row of any service on the order. A missing or
	 * zero amount gives an underscore line. An empty currency falls back to the configured
	 * national currency code, so 1500 with no currency is formatted with that code.
	 */
	private String getPrepaymentStr() throws SQLException {
		SqlSelect q = new SqlSelect("traveler_order_package", conn);
		q.select("prepayment");
		q.select("prepayment_curr.name");
		q.condition("service.traveler_order", orderId);
		BigDecimal prepayment = null;
		String currency = "";
		if (q.next()) {
			prepayment = q.getCurrency("prepayment");
			currency = q.getString("prepayment_curr.name");
		}
		q.close();
		String result;
		// compareTo treats 0 and 0.00 as equal, while equals would compare scale as well.
		if (prepayment == null || BigDecimal.ZERO.compareTo(prepayment) == 0) {
			result = "_______________________________________";
		} else {
			if (currency.isEmpty())
				currency = Configuration.getNationalCurrencyCode();
			result = Curr.formatFullName(prepayment, currency);
		}
		return result;
	}

}
