/*
 * Turns traveler_order rows into read-only `BaseOrder` summaries. The list `load` first reads the
 * order numerator for the connection into a field and then lets the base loader run `select` and
 * call `model` for each row. Because `model` reads that field, it has to be set before any row is
 * modelled. Many selected columns are precomputed texts or JSON digests, such as countries,
 * hotels, costs, invoices and supplier invoices, which `model` passes through or parses. `today`
 * is fixed when the DAO is created and is handed to every order.
 */
package order.dao;

import agent.order.AgentOrderForm;
import agent.order.OrderValues;

import common.base.StreamUtils;
import common.base.date.DateUtils;
import common.base.json.JsonObj;
import common.db.Conn;
import common.db.Filter;
import common.db.SqlSelect;

import core.model.User;

import customer.corporate.model.BaseCorporateCustomer;
import customer.model.BaseCustomer;

import dao.Dao;

import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import order.TravelerOrderState;
import order.model.AdvanceBooking;
import order.model.BaseOrder;
import order.model.InvoiceBrief;
import order.tourist.TouristUtils;

import tourism.conf.numerator.Numerator;

public class BaseOrderDao extends Dao.ReadOnly<BaseOrder> {

	/**
	 * This is captured once at construction, so an instance kept past midnight keeps passing the
	 * earlier day to each order.
	 */
	private final LocalDate today = DateUtils.today();
	/**
	 * This is only set by the list `load`. While it is still null, `model` takes the stored-number
	 * branch.
	 */
	private Numerator numerator;

	@Override
	public List<BaseOrder> load(Conn conn, List<Filter> filters, Dao.OrderBy orderBy) throws SQLException {
		numerator = AgentOrderForm.getNumerator(conn);
		return super.load(conn, filters, orderBy);
	}

	@Override
	public SqlSelect select(Conn conn) {
		SqlSelect qs = new SqlSelect("traveler_order", conn);
		// Rows are de-duplicated across all the selected columns.
		qs.distinct();
		qs.select("id");
		qs.select("number");
		qs.select("date");
		qs.select("input_datetime");
		qs.select("state");
		qs.select("locked");
		qs.select("manager");
		qs.select("manager.name");
		qs.select("customer");
		qs.select("customer.name");
		qs.select("corporate_customer");
		qs.select("corporate_customer.name");
		qs.select("departure_city.name");
		qs.select("countries");
		qs.select("locations");
		qs.select("hotels");
		qs.select("from_date").as("tour_start");
		qs.select("until_date").as("tour_end");
		qs.select("first_traveler.tourist.name").as("first_tourist");
		qs.select("view_order_ntourists.ntourists").as("tourist_count");
		qs.select("adults");
		qs.select("children");
		qs.select("comment");
		qs.select("costs");
		qs.select("suppliers");
		qs.select("client_paid_percent");
		qs.select("supplier_paid_percent");
		qs.select("values");
		qs.select("invoices");
		qs.select("supplier_invoices");
		qs.select("confirmation_number");
		return qs;
	}

	@Override
	public BaseOrder model(SqlSelect qs, int index) throws SQLException {
		int id = qs.getInt("id");

		TravelerOrderState state = TravelerOrderState.getById(qs.getInt("state"));

		String number;
		// With the ID numerator the order id is the number. Otherwise the stored number is used,
		// falling back to the id when it is blank; for example, id 512 with an empty number gives
		// "512".
		if (numerator == Numerator.ID) {
			number = String.valueOf(id);
		} else {
			number = qs.getString("number");
			if (number.isEmpty()) {
				number = String.valueOf(id);
			}
		}
		// The order date comes from `date`, else from the local date of `input_datetime`, else
		// from the current time when both are absent.
		Optional<LocalDate> optDate = qs.getLocalDate("date");
		LocalDate date;
		if (optDate.isPresent()) {
			date = optDate.get();
		} else {
			date = qs.getZonedDateTime("input_datetime")
					.orElseGet(ZonedDateTime::now).toLocalDate();
		}

		BaseCustomer customer = new BaseCustomer(qs.getInt("customer"), qs.getString("customer.name"));
		BaseCorporateCustomer corporateCustomer = new BaseCorporateCustomer(qs.getInt("corporate_customer"),
				qs.getString("corporate_customer.name"));
		int tourDays = 0;
		Optional<LocalDate> tourStart = qs.getLocalDate("tour_start");
		Optional<LocalDate> tourEnd = qs.getLocalDate("tour_end");
		// Tour length is the whole-day difference between start and end: a tour from the 1st to
		// the 8th of a month gives 7. It stays 0 if either date is missing.
		if (tourStart.isPresent() && tourEnd.isPresent()) {
			tourDays = (int) tourStart.get().until(tourEnd.get(), ChronoUnit.DAYS);
		}
		User manager = new User(qs.getInt("manager"), qs.getString("manager.name"));
		OrderValues values = OrderValues.of(qs.getString("values"));
		int supplierPaid = qs.getInt("supplier_paid_percent");
		int clientPaid = qs.getInt("client_paid_percent");
		// The invoices column holds "invoices" and "refunds" arrays, in the form InvoiceBriefDao
		// writes. When it does not parse, both lists stay empty, and `optStream` drops entries
		// that `fromJson` cannot turn into a brief.
		JsonObj invoicesJson = new JsonObj(qs.getString("invoices"));
		List<InvoiceBrief> invoices = Collections.emptyList(), refunds = Collections.emptyList();
		if (invoicesJson.isParsed()) {
			invoices = invoicesJson.getObjectList("invoices").stream()
					.flatMap(json -> StreamUtils.optStream(InvoiceBrief.fromJson(json)))
					.collect(Collectors.toList());
			refunds = invoicesJson.getObjectList("refunds").stream()
					.flatMap(json -> StreamUtils.optStream(InvoiceBrief.fromJson(json)))
					.collect(Collectors.toList());
		}
		// The supplier digest has only an "invoices" array and is parsed the same way.
		JsonObj supplierInvoicesJson = new JsonObj(qs.getString("supplier_invoices"));
		List<InvoiceBrief> supplierInvoices = Collections.emptyList();
		if (supplierInvoicesJson.isParsed()) {
			supplierInvoices = supplierInvoicesJson.getObjectList("invoices").stream()
					.flatMap(json -> StreamUtils.optStream(InvoiceBrief.fromJson(json)))
					.collect(Collectors.toList());
		}

		String confirmationNumber = qs.getString("confirmation_number");

		Optional<AdvanceBooking> ab = Optional.empty();
		// An advance booking exists only when its flag is set; its date is optional, while its
		// time is read directly.
		if (values.getBoolean(OrderValues.Type.ADVANCE_BOOKING)) {
			ab = Optional.of(new AdvanceBooking(
					values.getOptDate(OrderValues.Type.ADVANCE_BOOKING_DATE),
					values.getTime(OrderValues.Type.ADVANCE_BOOKING_TIME)
			));
		}

		// The tourist count is worked out by `TouristUtils` from adults, children and the counted
		// tourist rows.
		int tourists = TouristUtils.getNumTourists(qs.getInt("adults"), qs.getInt("children"),
				qs.getInt("tourist_count"));

		return new BaseOrder(
				id, number, date, customer, corporateCustomer,
				qs.getString("departure_city.name"),
				qs.getString("countries"),
				qs.getString("locations"),
				qs.getString("hotels"),
				tourStart, tourDays,
				qs.getString("first_tourist"), tourists,
				state, qs.getBoolean("locked"), manager,
				qs.getString("costs"),
				clientPaid,
				qs.getString("suppliers"), supplierPaid,
				qs.getString("comment"), values,
				today, invoices, refunds, supplierInvoices,
				confirmationNumber, ab
		);
	}

}
