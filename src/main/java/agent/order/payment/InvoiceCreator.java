/*
 * Builds an invoice in state Billed for an agent order. createInvoice loads the buyer as a
 * corporate or private customer depending on the order, then takes the sum from the supplied
 * EquivAmount, or, when that amount is zero, from invoice entries built from the order and priced
 * in the national currency. The description comes from a configurable template filled with order
 * data, or from a camp booking query for camp orders. The connection supplier is called for each
 * database access rather than stored.
 */
package agent.order.payment;

import bl.Configuration;
import bl.calc.Processor;

import common.base.Currency;
import common.base.Money;
import common.date.OptDate;
import common.db.Conn;
import common.db.SqlSelect;

import core.AppCore;
import core.financial.CurrencyRateProvider;
import core.financial.FinancialFunctionCalculator;
import core.model.User;

import customer.CustomerDao;
import customer.corporate.CorporateCustomerDao;
import customer.corporate.model.BankAccount;
import customer.corporate.model.BaseCorporateCustomer;
import customer.corporate.model.BillingInfo;
import customer.corporate.model.CorporateCustomer;
import customer.model.BaseCustomer;
import customer.model.Customer;

import financial.invoice.BaseInvoice;
import financial.invoice.Invoice;
import financial.invoice.InvoiceDao;
import financial.invoice.InvoiceEntry;
import financial.invoice.VatType;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import order.model.BilledOrder;

import tourism.model.LegalEntity;

public class InvoiceCreator {
	private final AgentOrderInfo orderInfo;
	/**
	 * Called afresh on every database access; whether those calls share a connection is up to the
	 * supplier.
	 */
	private final Supplier<Conn> conn;
	/**
	 * Read once per createInvoice call.
	 */
	private final Supplier<EquivAmount> amountProvider;

	public InvoiceCreator(final AgentOrderInfo orderInfo,
						  final Supplier<EquivAmount> amountProvider,
						  final Supplier<Conn> conn) {
		this.orderInfo = orderInfo;
		this.amountProvider = amountProvider;
		this.conn = conn;
	}

	public Invoice createInvoice() throws SQLException {
		final Optional<CorporateCustomer> corporateCustomer = corporateCustomer();
		final Optional<Customer> customer = customer();
		final User user = AppCore.currentUser();
		// The exchange below treats this discount as being in equivCurr and converts it into curr.
		Money discount = orderInfo.discount;
		int quantity = 1;
		
		EquivAmount amt = amountProvider.get();
		
		InvoiceEntry.Unit unit = InvoiceEntry.Unit.Piece;
		// Entries are built only when the supplied amount is zero. A nonzero amount gives an empty
		// list, and the invoice is then priced from the EquivAmount alone.
		List<InvoiceEntry> entries = amt.amount().isZero() ?
		                             orderInfo.createInvoiceEntries() : Collections.emptyList();
		
		Money amount;
		Currency curr;
		Currency equivCurr;
		Money equiv;
		
		// This branch also runs when the amount is zero but the order yields no entries, so the
		// invoice then carries the zero amount.
		if (entries.isEmpty()) {
			amount = Money.valueOf(amt.amount);
			curr = amt.curr;
			equivCurr = amt.equivCurr;
			equiv = Money.valueOf(amt.equiv);
			
			// convert the discount into the invoice currency
			if (curr.getId() != equivCurr.getId()) {
				// The rate is derived from the amount and its equivalent, so the discount is
				// converted at the same ratio as the order sum.
				BigDecimal rate = 
					new FinancialFunctionCalculator(new CurrencyRateProvider())
						.getRate(amount.toBigDecimal(), curr.code, equiv.toBigDecimal(), equivCurr.code);
				// When no rate comes back, the discount is kept unconverted.
				if (rate != null) {
					discount = Money.valueOf(
						FinancialFunctionCalculator.exchange(discount.toBigDecimal(), equivCurr.code, curr.code, rate));
				}
			}
		} else {
			// сумма документа равна сумме строк документа
			amount = equiv = entries.stream().map(x->x.amount).reduce(Money.ZERO, Money::add);
			// On the entries path the amount and equivalent are one sum in one currency, so no
			// discount conversion is done.
			curr = equivCurr = Configuration.getNationalCurrency();
		}
		
		// Supplies the placeholder values for the description template.
		final Map<String, Object> orderData = new InvoiceDao().loadOrderData(orderInfo.id, conn.get());
		
		BaseInvoice base = new BaseInvoice
			(
				0,
				"",
				LocalDate.now(),
				user,
				Invoice.State.Billed,
				new LegalEntity(orderInfo.legalEntity, "", "", "", "", "", "", "", "", "", "", "", "", ""),
				getBuyer(corporateCustomer, customer),
				orderInfo.number,
				orderInfo.id,
				amount, // sum
				curr,   // curr of sum
				discount,
				OptDate.noDate(),
				"",
				"",
				entries.size()
		);
		
		// This local shadows the field of the same name, so from here on the order fields must be
		// reached through this.orderInfo.
		BilledOrder.Info orderInfo = new BilledOrder.Info(this.orderInfo.tourStart,
		                                                  this.orderInfo.tourEnd,
		                                                  this.orderInfo.countries,
		                                                  this.orderInfo.firstTourist,
		                                                  this.orderInfo.numTourists,
		                                                  "",
		                                                  OptDate.noDate());

		// The invoice carries a single line: quantity 1, unit Piece, priced at the equivalent
		// amount, with a zero VAT amount and VatType.NoVat.
		return new Invoice
			(
				base,
				castToBaseCorp(corporateCustomer),
				this.orderInfo.contract,
				castToBase(customer),
				getBillingInfo(corporateCustomer, customer),
				new BilledOrder
					(
						this.orderInfo.id,
						this.orderInfo.number,
						this.orderInfo.date,
						this.orderInfo.legalEntity,
						orderInfo
					),
				invoiceDescription(orderData),
				equiv,
				equivCurr,
				quantity,
				unit,
				Money.ZERO,
				VatType.NoVat,
				Optional.empty(),
				entries
			);
	}

	/**
	 * Uses the legal name for corporate orders and the customer name otherwise, or an empty string
	 * when that customer was not loaded.
	 */
	private String getBuyer(final Optional<CorporateCustomer> corporateCustomer,
							final Optional<Customer> customer) {
		return orderInfo.isCorporateCustomer() ?
			   corporateCustomer.map(corporateCustomer1 -> corporateCustomer1.legalEntity.legalName).orElse("") :
			   customer.map(customer1 -> customer1.name).orElse("");
	}

	private BillingInfo getBillingInfo(final Optional<CorporateCustomer> corporateCustomer,
									   final Optional<Customer> customer) {
		BillingInfo billingInfo;
		// When the order type and the loaded customer don't line up, blank billing info with an
		// empty bank account is used.
		if (orderInfo.isCorporateCustomer() && corporateCustomer.isPresent())
			billingInfo = corporateCustomerBillingInfo(corporateCustomer.get());
		else if (orderInfo.isCustomer() && customer.isPresent())
			billingInfo = privateCustomerBillingInfo(customer.get());
		else
			billingInfo = new BillingInfo("", "", "", "", BankAccount.EMPTY);
		return billingInfo;
	}

	private BillingInfo privateCustomerBillingInfo(final Customer customer) {
		// A private customer has no company registration codes, so the first two fields stay blank
		// and the passport number and registered address fill the rest.
		return new BillingInfo("", "", customer.nationalPassport.idNumber, customer.regAddress, BankAccount.EMPTY);
	}

	private BillingInfo corporateCustomerBillingInfo(final CorporateCustomer corporateCustomer) {
		return new BillingInfo(
				corporateCustomer.legalEntity.inn,
				corporateCustomer.legalEntity.kpp,
				corporateCustomer.legalEntity.ogrn,
				corporateCustomer.legalEntity.address,
				corporateCustomer.legalEntity.bankAccount
		);
	}

	/**
	 * Optional is invariant, so an Optional<CorporateCustomer> must be rewrapped before it can be
	 * passed where an Optional<BaseCorporateCustomer> is expected.
	 */
	private Optional<BaseCorporateCustomer> castToBaseCorp(final Optional<CorporateCustomer> corporateCustomer) {
		return corporateCustomer.isPresent() ? Optional.of(corporateCustomer.get()) : Optional.empty();
	}

	private Optional<BaseCustomer> castToBase(final Optional<Customer> customer) {
		return customer.isPresent() ? Optional.of(customer.get()) : Optional.empty();
	}

	/**
	 * The database is queried only for corporate-customer orders; other orders get an empty result
	 * without a query.
	 */
	private Optional<CorporateCustomer> corporateCustomer() throws SQLException {
		if (orderInfo.isCorporateCustomer()) {
			final CorporateCustomerDao dao = new CorporateCustomerDao();
			return dao.load(orderInfo.customerId, conn.get());
		} else {
			return Optional.empty();
		}
	}

	private Optional<Customer> customer() throws SQLException {
		if (orderInfo.isCustomer()) {
			final CustomerDao dao = new CustomerDao();
			return dao.load(orderInfo.customerId, conn.get());
		} else {
			return Optional.empty();
		}
	}

	private String invoiceDescription(final Map<String, Object> orderData) throws SQLException {
		// The camp description is used only when the camp feature is on and the order is a camp
		// order.
		if (AppCore.featuresCamp() && orderInfo.isCampOrder)
			return campInvoiceDescription();
		
		// An empty setting falls back to the built-in template, whose bracketed placeholders
		// Processor.calculate fills from orderData.
		String s = Configuration.self().getString("invoice_service_template");
		if (s.isEmpty()) {
			s = "Тур по заявке № [Номер] с [НачалоТура] по [КонецТура], [Страны], 1-й турист [ПервыйТурист]";
		}
		return Processor.calculate(s, orderData);
	}

	private String campInvoiceDescription() throws SQLException {
		SqlSelect qb = new SqlSelect("traveler_order", conn.get());
		qb.select("camp_program_booking.program_dates.camp_program.name").as("Лагерь");
		qb.select("camp_program_booking.program_dates.camp_program.name")
		  .as("Лагерь.Программа");
		qb.select("camp_program_booking.program_dates.name")
		  .as("Лагерь.Смена");
		qb.select("camp_program_booking.name")
		  .as("Лагерь.Ребенок");
		qb.withId(orderInfo.id);

		// Only the first row is used, and when no row matches the description is an empty string.
		return qb.fetchFirst(rs -> {
			StringBuilder sb = new StringBuilder();
			sb.append("Путевка в ДЛ \"");
			sb.append(rs.getString("Лагерь"));
			sb.append("\", ");
			sb.append(rs.getString("Лагерь.Смена"));
			sb.append(", ");
			sb.append(rs.getString("Лагерь.Ребенок"));
			return sb.toString();
		}).orElse("");
	}
}
