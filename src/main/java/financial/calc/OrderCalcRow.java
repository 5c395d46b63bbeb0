package financial.calc;

import common.date.OptDate;

import core.financial.DecimalAmount;

import java.util.Date;

import util.datetime.DateUtil;

/**
 * Класс описывает строку объекта расчета платежей
 */
public final class OrderCalcRow implements Comparable<OrderCalcRow> {

	public OrderCalcRow(
			ServiceId serviceId,
			Date date,
			String description,
			DecimalAmount amount,
			DecimalAmount discount,
			DecimalAmount equiv,
			OrderCalcRowType type,
			boolean clientRow
	) {
		this.serviceId = serviceId;
		this.date = date;
		this.description = description;
		this.amount = amount;
		this.discount = discount;
		this.equiv = equiv;
		this.type = type;
		this.clientRow = clientRow;
	}
	
	public final ServiceId serviceId;
	
	/**
	 * Описание операции
	 */
	public final String description;

	/**
	 * Дата операции
	 */
	public final Date date;
	
	/**
	 * Сумма платежа
	 */
	public final DecimalAmount amount;
	
	/**
	 * Сумма платежа, выраженная в валюте-эквиваленте операции.
	 */
	public final DecimalAmount equiv;

	/**
	 * Тип строки: оплата или долг.
	 */
	public final OrderCalcRowType type;
	
	public final boolean clientRow;
	
	/**
	 * Скидка (вычет из платежа / зачет в счет платежа)
	 */
	public DecimalAmount discount;
	
	/**
	 * 1. Заплаченные суммы идут первыми, долги - вторыми.
	 * 2. Суммы сортируются по дате в рамках типа.
	 */
	@Override
	public int compareTo(OrderCalcRow row) {
		// Ordinal difference, e.g. PAID(0) minus DEBT(1) gives -1.
		int d = this.type.ordinal() - row.type.ordinal();
		if (0 == d)
			d = DateUtil.compare(this.date, row.date);
		return d;
	}
	
	public boolean isClientRow() {
		return clientRow;
	}

	public void setDiscount(DecimalAmount discount) {
		this.discount = discount; 
	}
	
	@Override
	public String toString() {
		return OptDate.of(date).formatShortYear() + " " + description + " " + amount + " = " + equiv;
	}
}
