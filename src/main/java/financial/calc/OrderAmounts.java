/*
 * Builds the client and supplier row lists shown when an order's payments are settled. Cost and
 * net-cost calls add DEBT rows dated today, and each payment added afterwards is applied to the
 * matching DEBT rows, which are replaced by rows holding what is still owed. Supplier purchase
 * rates can then recount foreign-currency debt amounts into the national currency. Readers get
 * sorted copies, so the internal order of rows does not matter to them.
 */
package financial.calc;

import bl.Configuration;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import common.base.Currency;
import common.base.date.DateUtils;
import common.swing.Resources;

import core.financial.DecimalAmount;
import core.financial.FinancialFunctionCalculator;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import util.CurrencyUtils;

public class OrderAmounts {
	private List<OrderCalcRow> clientRows = Lists.newArrayList();
	private List<OrderCalcRow> supplierRows = Lists.newArrayList();
		
    public static String clientDebtLabel = Resources.getText("label.clientDebt", OrderAmounts.class);
	public static String clientPaidLabel = Resources.getText("label.clientPaid", OrderAmounts.class);
	
	public static String debtToLanbevioLabel = Resources.getText("label.debtToLanbevio", OrderAmounts.class);
	public static String paidToLanbevioLabel = Resources.getText("label.paidToLanbevio", OrderAmounts.class);

	/**
	 * Добавляет в список строку, отображающую стоимость услуг.
	 *
	 * @param amount сумма
	 */
	public void addCost(ServiceId serviceId, DecimalAmount amount, DecimalAmount discount) {
		// Zero costs add no row, so later payments never match an empty debt.
		if (amount.isZero()) {
			return;
		}
		
		OrderCalcRow row = new OrderCalcRow(
			serviceId,
			DateUtils.javaToday(),
			clientDebtLabel,
			amount, 
			discount,
			amount,
			OrderCalcRowType.DEBT,
			true
		);
		clientRows.add(row);
	}

	public void addNetCost(ServiceId serviceId, String description, DecimalAmount amount) {
		if (amount.isZero()) {
			return;
		}

		String desc;
		// A service value of zero keeps the caller's text as it is; other services get the
		// supplier-debt label as a prefix.
		if (serviceId.value == 0) {
			desc = description;
		} else {
			desc = createDescription(debtToLanbevioLabel, description);
		}
		OrderCalcRow row = new OrderCalcRow(
			serviceId,
			DateUtils.javaToday(),
			desc,
			amount,
			new DecimalAmount(BigDecimal.ZERO, amount.curr),
			amount,
			OrderCalcRowType.DEBT,
			false
		);
		supplierRows.add(row);
	}
	
	public static String createDescription(String debtToLanbevioLabel,
			String description) {
		String desc;
		desc = debtToLanbevioLabel;
		// With an empty or null description, only the label is returned, with no trailing colon.
		if (!Strings.isNullOrEmpty(description)) {
			desc += ": " + description;
		}
		return desc;
	}

	public void addClientPayment(OrderCalcRow row) {
		clientRows.add(row);
		decreaseAmountToPay(clientRows, row);
	}
	
	public void addSupplierPayment(OrderCalcRow row) {
		supplierRows.add(row);
		decreaseAmountToPay(supplierRows, row);
	}
	
	/** Уменьшает суммы задолженности на сумму платежа. */
	private void decreaseAmountToPay(List<OrderCalcRow> rows,
			OrderCalcRow paymentRow) {
		
		ServiceId serviceId = paymentRow.serviceId; 
		DecimalAmount paymentAmount = paymentRow.equiv;
		
		Optional<OrderCalcRow> carry = Optional.empty();
		// Iterates over a copy because matched rows are removed from and added to the live list
		// inside the loop.
		for (OrderCalcRow row : ImmutableList.copyOf(rows)) {
			if (row.type != OrderCalcRowType.DEBT)
				continue;
			
			// A client debt row accepts a payment for any service, but a supplier debt row needs
			// the same service id. Both sides must share the equivalent currency.
			if (!(row.isClientRow() || serviceId.equals(row.serviceId)) 
					|| !paymentAmount.curr.equals(row.equiv.curr)) {
				continue;
			}
			
			// The matched debt row is always dropped. Depending on the branch below, a remainder
			// row, the carried overpayment, or nothing takes its place.
			rows.remove(row);
			DecimalAmount rowAmount = row.equiv;
			boolean larger = paymentAmount.amount.abs().compareTo(rowAmount.amount.abs()) > 0;
			BigDecimal diff = rowAmount.amount.subtract(paymentAmount.amount);
			OrderCalcRow diffRow = replaceEquiv(row,
					new DecimalAmount(diff, rowAmount.curr));
			
			// Example: a payment of 150 against a debt of 100 leaves 50 still to apply. The diff
			// row holds -50 and is carried. If the next debt is 80, that row becomes 30 and the
			// carry is discarded. If no further debt matches, the -50 row is added at the end as
			// an overpayment.
			if (larger) {
				// платеж полностью покрывает долг по строке,
				// остаток платежа переходит на следующие строки
				paymentAmount = paymentAmount.subtract(rowAmount);
				transferDiscountFromReminder(carry, diffRow);
				carry = Optional.of(diffRow);
			} else {
				// A remainder that rounds to zero counts as fully paid, so no row is re-added for
				// it.
				if (BigDecimal.ZERO.compareTo(CurrencyUtils.round(diff.abs())) != 0) {
					transferDiscountFromReminder(carry, diffRow);
					rows.add(diffRow);
				} else {
					DecimalAmount discount = row.discount;
					if (carry.isPresent() && !carry.get().discount.isZero()) {
						BigDecimal d = row.discount.amount.add(carry.get().discount.amount);
						discount = new DecimalAmount(d, discount.curr);
					}
					// On exact payoff, the row's discount moves to the payment row, together with
					// any discount carried from debts covered earlier.
					paymentRow.setDiscount(discount);
				}
				carry = Optional.empty();
				break;
			}
		}
		carry.ifPresent(rows::add);
	}

	/**
	 * Discounts of fully covered rows travel with the carry, so they end up on the next remainder
	 * row.
	 */
	private void transferDiscountFromReminder(Optional<OrderCalcRow> carry, OrderCalcRow diffRow) {
		if (carry.isPresent() && !carry.get().discount.isZero()) {
			BigDecimal d = carry.get().discount.amount;
			BigDecimal cd = diffRow.discount.amount.add(d);
			diffRow.setDiscount(new DecimalAmount(cd, diffRow.discount.curr));
		}
	}

	/** Возвращает новую строку с указанной суммой эквивалента, а всем остальным
	 * аналогично старой строке
	 */
	private OrderCalcRow replaceEquiv(OrderCalcRow row, DecimalAmount equiv) {
		// Both the amount and the equivalent take the new value, so the remainder row is expressed
		// entirely in the payment's currency.
		return new OrderCalcRow(
				row.serviceId,
				row.date,
				row.description,
				equiv,
				row.discount,
				equiv,
				row.type,
				row.isClientRow());
	}

	/**
	 * Меняет в заданных суммах курсы на переданные курсы закупки для каждой
	 * услуги с суммами в указанной валюте.
	 * 
	 * @param rates
	 *            курсы всех валют для всех услуг
	 */
	public void applySupplierRates(Map<ServiceId, Map<Integer, BigDecimal>> rates) {
		if (rates.isEmpty())
			return;

		applySupplierRates(this.clientRows, rates);
		applySupplierRates(this.supplierRows, rates);
	}

	/**
	 * Пересчитывает строки заданого списка по заданым курсам. Строки нацвалюты
	 * и строки, для валют которых нет курса, не трогаются.
	 * 
	 * @param rows
	 *            строки
	 * @param rates
	 *            курсы
	 */
	private void applySupplierRates(List<OrderCalcRow> rows,
			Map<ServiceId, Map<Integer, BigDecimal>> rates) {
		Map<OrderCalcRow, OrderCalcRow> replacements = null;
		for (OrderCalcRow row : ImmutableList.copyOf(rows)) {
			if (row.type != OrderCalcRowType.DEBT)
				continue;
			// Rows already in the national currency need no recount.
			if (row.amount.curr.getId() == Configuration.getNationalCurrencyId()) {
				continue;
			}
			if (!rates.containsKey(row.serviceId)) {
				continue;
			}

			Map<Integer, BigDecimal> rs = rates.get(row.serviceId);
			if (rs.containsKey(row.amount.curr.getId())) {
				BigDecimal amount = FinancialFunctionCalculator.exchange(row.amount.amount,
					row.amount.curr.code, Configuration.getNationalCurrencyCode(),
					rs.get(row.amount.curr.getId()));

				BigDecimal discount;
				// Supplier rows get a zero discount in place of a converted one.
				if (!row.isClientRow()) {
					discount = BigDecimal.ZERO; 
				} else {
					discount = FinancialFunctionCalculator.exchange(row.discount.amount,
						row.amount.curr.code, Configuration.getNationalCurrencyCode(),
						rs.get(row.amount.curr.getId()));
				}

				if (replacements == null)
					replacements = Maps.newHashMap();

				Currency nat = Configuration.getNationalCurrency();
				// Only the amount and discount move to the national currency; the equivalent stays
				// as it was.
				replacements.put(row, new OrderCalcRow(
						row.serviceId,
						row.date,
						row.description,
						new DecimalAmount(amount, nat),
						new DecimalAmount(discount, nat),
						row.equiv,
						row.type,
						row.isClientRow()
					)
				);
			}
		}

		// Replacements go in at the original index after the loop, so list order is preserved.
		if (replacements != null) {
			for (Map.Entry<OrderCalcRow, OrderCalcRow> e : replacements.entrySet()) {
				OrderCalcRow row = e.getKey();
				OrderCalcRow replacement = e.getValue();
				int i = rows.indexOf(row);
				if (i != -1) {
					rows.remove(i);
					rows.add(i, replacement);
				}
			}
		}
	}
	
	/**
	 * Sorted by the row ordering, with PAID before DEBT and then by date.
	 */
	public List<OrderCalcRow> getClientRows() {
		return Ordering.natural().sortedCopy(clientRows);
	}
	
	public List<OrderCalcRow> getSupplierRows() {
		return Ordering.natural().sortedCopy(supplierRows);
	}
}
