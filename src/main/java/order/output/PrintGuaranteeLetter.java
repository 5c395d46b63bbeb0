/*
 * Builds the data for a guarantee letter about one package service of an order, then fills an RTF
 * template with it and shows the result from the orders output directory. print() calls
 * getDatasource(), which fills a single BasicDatasource in order: the signing firm's details from
 * the order, the tour operator name and the request, tour and tourist details, then today's date.
 * Missing values become underscore blanks, so the printed letter leaves room to write them in by
 * hand. setService should be called before print(); an unset service stays 0 and is used as the
 * filter in the package queries.
 */
package order.output;

import base.reporting.dao.DocumentOutputPathsDao;
import base.reporting.model.PrintDocumentType;

import common.base.util.Log;
import common.base.util.StringUtils;
import common.date.Date;
import common.db.Conn;
import common.db.SqlSelect;
import common.swing.Resources;

import core.forms.Form;

import java.io.IOException;
import java.sql.SQLException;

import report.RtfReplacer;
import report.model.BasicDatasource;
import report.model.Datasource;

import util.Util;
import util.datetime.DateFormat;

/**
 * Печать гарантийных писем
 */
public class PrintGuaranteeLetter extends OrderPrint {

	/**
	 * Package service the letter is about; both traveler_order_package queries filter on it.
	 */
	private int service;

	public PrintGuaranteeLetter(String name, int id, Conn connExt, Form owner) {
		super(name, id, connExt, owner);
	}

	public void setService(int service) {
		this.service = service;
	}

	/**
	 * Fallback for missing firm details and for a missing tour operator name.
	 */
	private static final String BLANK_FIELD = "___________________";
	/**
	 * Shorter fallback for a missing request number and for missing request and tour dates.
	 */
	private static final String SHORT_BLANK_FIELD = "_________";
	
	private static final String TEMPLATE = "agent/order/ГарантийноеПисьмо.rtf";
	
	@Override
	protected String getTemplate() {
		// print() does not use this; it chooses between customTemplate and TEMPLATE itself.
		return null; //template is chosen in print()
	}

	@Override
	public void print() throws SQLException {
		// A custom template takes precedence, and TEMPLATE is used when none is set.
		String template = Util.elvis(customTemplate, TEMPLATE);
		RtfReplacer replacer = new RtfReplacer(getDatasource(), template, () -> conn);
		try {
			// An IOException while building or showing the document is only logged, so the caller
			// sees no failure; SQL errors still propagate.
			replacer.buildAndShow(DocumentOutputPathsDao.getOutputDir(PrintDocumentType.Orders, conn));
		} catch (IOException e) {
			Log.write(e);
		}
	}

	@Override
	public Datasource getDatasource() throws SQLException {
		BasicDatasource ds = new BasicDatasource();
		setLegalEntityInfo(ds);
		setLanbevio(ds);
		setPackageInfo(ds);
		ds.setValue("Дата", Date.today().formatYYYY());
		return ds;
	}

	/**
	 * Заполнение данных о фирме (юридическом лице) - подписанте письма
	 */
	@SuppressWarnings("deprecation")
	private void setLegalEntityInfo(BasicDatasource ds) throws SQLException {
		SqlSelect q = new SqlSelect("traveler_order", conn);
		q.select("legal_entity.legal_name").as("Фирма");
		q.select("legal_entity.director").as("ГенеральныйДиректор");
		q.select("legal_entity.chief_accountant").as("ГлавныйБухгалтер");
		q.select("legal_entity.legal_address").as("ЮрАдрес");
		q.select("legal_entity.inn").as("ИНН");
		q.select("legal_entity.kpp").as("КПП");
		q.select("legal_entity.settlement_account").as("РасчетныйСчет");
		q.select("legal_entity.bank").as("Банк");
		q.select("legal_entity.bank_correspondent_account").as("КоррСчет");
		q.select("legal_entity.bik").as("БИК");
		q.select("manager.office.address").as("ФактАдрес");
		q.select("manager.office.phone").as("Телефон");
		q.select("manager.office.fax").as("Факс");
		q.condition("id", orderId);
		// Only the first row is read; with no row, none of the firm keys are set. Each selected
		// column, counted from 1, is stored under its path and its alias, with BLANK_FIELD passed
		// as the fallback value.
		if (q.next()) {
			for (int i = 1; i <= q.getColumnCount(); i++) {
				String path = q.getPath(i);
				Object obj = q.getObject(path);
				ds.setValue(path, q.getAlias(path), obj, BLANK_FIELD);
			}
		}
		q.close();
	}

	/**
	 * Заполнение данных о пакете услуг
	 */
	@SuppressWarnings("deprecation")
	private void setPackageInfo(BasicDatasource ds) throws SQLException {
		SqlSelect q = new SqlSelect("traveler_order_package", conn);
		q.select("confirmation_number");
		q.select("confirmation_date");
		q.select("payment_date");
		q.condition("service", service);
		if (q.next()) {
			String num = q.getString("confirmation_number");
			Date confDate = q.getDate("confirmation_date");
			Date payDate = q.getDate("payment_date");
			// An empty confirmation number prints as the short blank.
			ds.setValue("НомерЗаявки", "".equals(num) ? SHORT_BLANK_FIELD : num);
			ds.setValue("ДатаЗаявки", confDate != null ? confDate.formatYYYY() : SHORT_BLANK_FIELD);			
			ds.setValue("ДатаОплаты", getPaymentDateString(payDate));
		}		
		q.close();
		
		// Tour dates and countries come from the order itself rather than from the service's
		// package row.
		q = new SqlSelect("traveler_order", conn);
		q.select("countries");
		q.select("from_date");
		q.select("until_date");
		q.condition("id", orderId);
		if (q.next()) {			
			String country = q.getString("countries");
			Date startDate = q.getDate("from_date");
			Date endDate = q.getDate("until_date");
			ds.setValue("НачалоТура", startDate != null ? startDate.formatYYYY() : SHORT_BLANK_FIELD);
			ds.setValue("КонецТура", endDate != null ? endDate.formatYYYY() : SHORT_BLANK_FIELD);
			// The country is stored as read, with no blank fallback.
			ds.setValue("Страна", country);
		}
		q.close();
		q = new SqlSelect("traveler_order_tourists", conn);
		q.select("tourist.name");
		q.condition("traveler_order", orderId);
		StringBuilder tourists = new StringBuilder();
		while (q.next()) {
			// Builds one comma-separated string of all tourist names on the order; it stays empty
			// when the order has no tourists.
			StringUtils.comma(tourists).append(q.getString("tourist.name"));
		}
		ds.setValue("СписокТуристов", tourists.toString());
	}

	/**
	 * Stores the tour operator as the supplier's legal entity name. When that is empty it uses the
	 * supplier's own name, and when that is also empty it uses BLANK_FIELD. Nothing is set if the
	 * service has no package row.
	 */
	private void setLanbevio(BasicDatasource ds) throws SQLException {
		SqlSelect q = new SqlSelect("traveler_order_package", conn);
		q.select("service.supplier.legal_entity.name");
		q.select("service.supplier.name");
		q.select("confirmation_number");
		q.select("confirmation_date");
		q.condition("service", service);
		if (q.next()) {
			String legalEntity = q.getString("service.supplier.legal_entity.name");
			if ("".equals(legalEntity)) {
				legalEntity = q.getString("service.supplier.name");
			}
			if ("".equals(legalEntity)) {
				legalEntity = BLANK_FIELD;
			}
			ds.setValue("Туроператор", legalEntity);
		}
		q.close();
	}

	/**
	 * A null date gives blank day and month with the current year. Otherwise, for example, day 5
	 * of month 3 gives «5», the month name in the genitive, the year and the localized year label.
	 */
	private String getPaymentDateString(Date date) {
		if (date == null) {
			return "«____» __________________ " + Date.today().year() +  " " + getText("label.y");
		} else {
			return "«" + date.day() + "» " + 
					DateFormat.getMonthNameInGenitive(date.month()) +  " " + 
					date.year() + " " + getText("label.y");
		}
	}
	
	/**
	 * The resource text is looked up relative to this class.
	 */
	private String getText(String string) {
		return Resources.getText(string, PrintGuaranteeLetter.class);
	}
}
