package financial.calc;

public enum OrderCalcRowType {
	/**
	 * Строка содержит сумму платежа
	 */
	PAID,
	/**
	 * Строка содержит сумму долга
	 */
	DEBT
}
