package financial.calc;

import core.financial.DecimalAmount;

/**
 * Класс инкапсулирует данные, необходимые для отображения одной строки
 * результата согласования платежной информации:
 * исходная строка плюс строка остатка плюс остаток в валюте путевок.
 */
public class ConsolidationRow {
	/** Исходная строка результата расчета */
	public final OrderCalcRow calcRow;
	/** Остаток после применения строки к выплатам */
	public final DecimalAmount balance;
	/** Остаток после применения строки к выплатам в валюте путевок */
	public final DecimalAmount consolidatedBalance;
	
	public ConsolidationRow(OrderCalcRow calcRow,
			DecimalAmount currBalance,
			DecimalAmount currBalanceInSpecialRate) {
		this.calcRow = calcRow;
		this.balance = currBalance;
		this.consolidatedBalance = currBalanceInSpecialRate;
	}
}
