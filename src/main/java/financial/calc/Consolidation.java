package financial.calc;

import bl.Configuration;

import com.google.common.collect.Maps;

import common.base.Currency;
import common.date.Date;

import core.financial.CurrencyRateProvider;
import core.financial.DecimalAmount;
import core.financial.FinancialFunctionCalculator;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import util.Util;
import util.datetime.DateUtil;

/**
 * Объект агрегации результатов расчета денежных
 * потоков для заказа путевок.<p>
 * 
 * Принцип агрегации. Строки разделены на 2 группы: в одной есть валюта заказа, в другой - нет.
 * Сначала обрабатываются строки без валюты заказа: подряд идущие строки с общей валютой
 * суммируются, и их итог пересчитывается в валюту заказа. В конце обрабатываются строки,
 * в которых есть валюта заказа.
 */
public class Consolidation {
	/** Компонент для конвертация денежных сумм из одной валюты в другую */
	private final CurrencyExchanger exchanger;
	
	/** Валюта в которую надо вести агрегацию */
	private final int curr;
	
	/** Полная стоимость путевок */
	private BigDecimal cost = BigDecimal.ZERO;
	
	/** Полученная прибыль */
	private BigDecimal profit = BigDecimal.ZERO; 

	/** Объем скидки, предоставленый клиенту */
	private BigDecimal discount = BigDecimal.ZERO;
	
	/** Код нац. валюты */
	private int nationalCurrency = Configuration.getNationalCurrencyId();
	
	/** Соответствие между исходной строкой таблицы 
	 * результатов расчета и итоговой суммой в валюте заказа. */ 
	private Map<OrderCalcRow,BigDecimal> balanceByRow;
	
	/** Строки согласованных результатов расчета. В валюте заказанных путевок. */
	private List<ConsolidationRow> consolidationRows;
	
	/**
	 * @param curr 	валюта заказа путевок, в которую перекладываются результаты расчета
	 * @param exchanger компонент для пересчета в другие валюты 
	 */
	public Consolidation(int curr, CurrencyExchanger exchanger) {
		this.exchanger = exchanger;
		this.curr = curr;
	}

	/**
	 * Requires a non-null list and sorts it in place, so the caller sees the new order. Each call
	 * rebuilds the row map and the profit total, but cost and discount keep adding to the totals
	 * of earlier calls.
	 */
	public void consolidate(List<OrderCalcRow> rows) {
		balanceByRow = Maps.newHashMapWithExpectedSize(rows.size());
		
		// Sorting puts rows without the order currency first, grouped by equivalent currency. Only
		// then do neighbouring rows share a currency, which the pair accumulation below depends
		// on.
		sortByGroups(rows);
		
		BigDecimal profit = BigDecimal.ZERO;
		
		BalancePair pair = new BalancePair();
		
		BigDecimal balance, cost, discount;
		
		// Used only to derive a rate from the row's own amount and equivalent when the discount is
		// in another currency.
		FinancialFunctionCalculator f = new FinancialFunctionCalculator(new CurrencyRateProvider());
		
		for (int i = 0; i < rows.size(); ++i) {
			OrderCalcRow row = rows.get(i);
			
			balance = BigDecimal.ZERO;
			cost = BigDecimal.ZERO;
			discount = BigDecimal.ZERO;
			
			// Rows already in the order currency are taken as they are, with no conversion. The
			// amount is checked before the equivalent.
			if (row.amount.curr.getId() == curr) {
				balance = row.amount.amount; 
				balanceByRow.put(row, balance);
				
				if (row.isClientRow()) {
					cost = cost.add(row.amount.amount);
					if (row.discount.curr.getId() == curr) {
						discount = discount.add(row.discount.amount);
					} else {
						BigDecimal rate = f.getRate(row.amount, row.equiv);
						discount = discount.add(exchanger.exchange(
								row.discount.amount,
								row.discount.curr.code,
								row.amount.curr.code,
								rate));
					}
				}
			} else if (row.equiv.curr.getId() == curr) {
				balance = row.equiv.amount;
				balanceByRow.put(row, balance);
				
				if (row.isClientRow()) {
					cost = cost.add(row.equiv.amount);
					// The discount is added as stored here, without checking its currency against
					// the order currency.
					discount = discount.add(row.discount.amount);
				}
			} else {
				// An empty pair starts a new run from this row.
				if (pair.isZero()) {
					pair.init(
						row.amount.amount, row.amount.curr.getId(),
						row.equiv.amount, row.equiv.curr.getId()); 
				} else if (pair.canAdd(row)) {
					pair.add(row);
				} else {
					// The finished run is converted on the date of its last row, and the result is
					// stored against that row.
					balance = flush(pair, rows.get(i - 1));
					pair.init(
						row.amount.amount, row.amount.curr.getId(),
						row.equiv.amount, row.equiv.curr.getId());
				}
				
				// The run is closed before a row in the order currency, or at the last row, so no
				// open pair is left over. After such a flush the pair is cleared, and the next row
				// starts a new run.
				if (nextRowHasTargetCurrency(rows, i)) {
					BigDecimal flushed = flush(pair, row);
					if (flushed == null) 
						flushed = BigDecimal.ZERO;
					balance = balance.add(flushed);
				}
				
				if (row.isClientRow()) {
					// The client's cost and discount are converted per row, not per run. When no
					// rate exists for the row date, today's rate is used.
					cost = exchanger.exchange(row.equiv.amount, row.equiv.curr.getId(), curr, row.date);
					discount = exchanger.exchange(row.discount.amount, row.discount.curr.getId(), curr, row.date);
					if (cost == null) { 
						cost = exchanger.exchange(row.equiv.amount, row.equiv.curr.getId(), curr, Date.today().getDate());
					}
					if (discount == null) { 
						discount = exchanger.exchange(row.discount.amount, row.discount.curr.getId(), curr, Date.today().getDate());
					}
				}
			}
			
			// A missing conversion result counts as zero. The row then adds nothing instead of
			// failing.
			if (balance == null)
				balance = BigDecimal.ZERO;
			if (cost == null)
				cost = BigDecimal.ZERO;
			if (discount == null)
				discount = BigDecimal.ZERO;
				
			profit = profit.add(balance);
			this.cost = this.cost.add(cost);
			this.discount = this.discount.add(discount);
		}

		this.profit = profit;
	}

	/**
	 * Converts the run total to the order currency on the given row's date. The result may be null
	 * when a currency code is unknown. The pair is always emptied.
	 */
	private BigDecimal flush(BalancePair p, OrderCalcRow row) {
		BigDecimal balance = exchanger.exchange(
			p.getBalance().amount,
			p.getBalance().curr.getId(),
			curr, row.date);
		this.balanceByRow.put(row, balance);
		p.clear();
		return balance;
	}
	
	public void setConsolidationRows(List<ConsolidationRow> rows) {
		consolidationRows = rows;
	}
	
	public List<ConsolidationRow> getConsolidationRows() {
		return consolidationRows;
	}
	
	/**
	 * Пара итоговых сумм в двух валютах.
	 */
	private static class BalancePair {
		private BigDecimal amountBalance = BigDecimal.ZERO;
		private BigDecimal equivBalance = BigDecimal.ZERO;

		private int amountCurr = 0;
		private int equivCurr = 0;

		public void init(BigDecimal amountBalance, int amountCurr, BigDecimal equivBalance, int equivCurr) {
			this.amountBalance = amountBalance;
			this.amountCurr = amountCurr;
			this.equivBalance = equivBalance;
			this.equivCurr = equivCurr; 
		}
		
		public boolean isZero() {
			return this.amountCurr == 0 && this.equivCurr == 0;
		}
		
		public void clear() {
			this.amountBalance = BigDecimal.ZERO;
			this.amountCurr = 0;
			this.equivBalance = BigDecimal.ZERO;
			this.equivCurr = 0;
		}

		/**
		 * True when at least one side that is still tracked matches the row.
		 */
		public boolean canAdd(OrderCalcRow row) {
			return this.amountCurr != 0 && this.amountCurr == row.amount.curr.getId() 
				|| this.equivCurr != 0 && this.equivCurr == row.equiv.curr.getId();
		}

		/**
		 * Суммирует значения строк, оставляет те валюты, которые являются идентичными в обоих строках  
		 */
		public void add(OrderCalcRow row) {
			if (this.amountCurr != 0) {
				if (this.amountCurr == row.amount.curr.getId()) {
					this.amountBalance = this.amountBalance.add(row.amount.amount);  
				} else {
					this.amountBalance = BigDecimal.ZERO;
					this.amountCurr = 0;  
				}
			} 
			if (this.equivCurr != 0) {
				if (this.equivCurr == row.equiv.curr.getId()) {
					this.equivBalance = this.equivBalance.add(row.equiv.amount);  
				} else {
					this.equivBalance = BigDecimal.ZERO;
					this.equivCurr = 0;  
				}
			} 
		}

		/**
		 * Prefers the amount side. It throws only when both sides were dropped, which add never
		 * does alone, because canAdd guaranteed one match.
		 */
		public DecimalAmount getBalance() {
			if (this.amountCurr != 0)
				return new DecimalAmount(this.amountBalance, Currency.get("CUR", this.amountCurr));
			if (this.equivCurr != 0) 
				return new DecimalAmount(this.equivBalance, Currency.get("CUR", this.equivCurr));
			throw new IllegalStateException("All coordinates of double balance are zeros.");
		}
	}

	/**
	 * Возвращает истину, если строка mr[index+1] имеет валюту, в которой должны
	 * в конечном итоге стоять результаты расчета, или если строка mr[index] последняя.
	 * @param mr строки расчета
	 * @param index индекс текущей строки
	 */
	private boolean nextRowHasTargetCurrency(List<OrderCalcRow> mr, int index) {
		if (index == mr.size() - 1)
			return true;
		OrderCalcRow r = mr.get(index + 1);
		return (r.amount.curr.getId() == this.curr || r.equiv.curr.getId() == this.curr);
	}	
	
	/**
	 * Все строки разбиваются на две группы:
	 * 1. строки, в которых нет валюты заказа;
	 * 2. строки, содержащие валюту заказа.
	 * 
	 * Строки первой группы идут вначале и сортируются по валюте эквивалента
	 * (нацвалюта последней), затем по абсолютной величине эквивалента.
	 * 
	 * Строки второй группы идут в конце и сортируются по дате.
	 */
	private void sortByGroups(List<OrderCalcRow> rows) {
		Collections.sort(rows, new Comparator<OrderCalcRow>() {
			@Override
			public int compare(OrderCalcRow o1, OrderCalcRow o2) {
				// Group 1 means the order currency appears in either the amount or the equivalent.
				// These rows sort after all others.
				int group1 = (o1.amount.curr.getId() == curr || o1.equiv.curr.getId() == curr) ? 1 : 0;  
				int group2 = (o2.amount.curr.getId() == curr || o2.equiv.curr.getId() == curr) ? 1 : 0;  
				
				if (group1 != 0 && group2 != 0) {
					return DateUtil.compare(o1.date, o2.date);
				} else if (group1 != 0) {
					return +1;
				} else if (group2 != 0) {
					return -1;
				} else {
					int d = compareCurrencies(o1.equiv.curr.getId(), o2.equiv.curr.getId());
					if (d == 0) 
						return Util.elvis(o1.equiv.amount, BigDecimal.ZERO).abs().compareTo(Util.elvis(o2.equiv.amount, BigDecimal.ZERO).abs());
					return d;
				}
			}
		});
	}

	/**
	 * Функция сравнения кодов двух валют, в которой нацвалюта всегда считается большей.
	 */
	private int compareCurrencies(int c1, int c2) {
		if (c1 == c2)
			return 0;
		if (c1 == this.nationalCurrency) 
			return+1;
		if (c2 == this.nationalCurrency)
			return-1;
		// Id subtraction is fine for currency ids; very large ids of opposite signs could
		// overflow.
		return c1 - c2;
	}

	/**
	 * Возвращает сумму прибыли, соответствующую строке исходной таблицы.
	 * @param row исходная строка
	 */
	public BigDecimal get(OrderCalcRow row) {
		// Returns null for rows whose balance was absorbed into a later flushed row, and before
		// consolidate runs.
		return  this.balanceByRow.get(row);
	}

	/**
	 * @return прибыль (итог или баланс)
	 */
	public BigDecimal getProfit() {
		return this.profit;
	}

	/** @return цена */
	public BigDecimal getPrice() {
		return cost.add(discount);
	}

	/** @return скидка (в валюте путевок) */ 
	public BigDecimal getDiscount() {
		return this.discount;
	}
	
	/** @return стоимость (в валюте путевок) */
	public BigDecimal getCost() {
		return this.cost;
	}

	/**
	 * @return себестоимость (в валюте путевок)
	 */
	public BigDecimal getNetCost() {
		// Net cost equals cost minus profit, e.g. 1000 - 150 = 850.
		return cost.subtract(getProfit());
	}
}
