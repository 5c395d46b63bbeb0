/*
 * Background worker that totals today's receipts that are not cancelled. Each row is sorted by
 * currency and by its check flag. National-currency amounts go into either the white or the black
 * total, and foreign-currency amounts without the check flag accumulate per currency code. The
 * getters are meant to be read after doInBackground has finished; before that they return zero and
 * an empty map.
 */
package financial.receipt;

import bl.Configuration;

import com.google.common.collect.Maps;

import common.base.date.DateUtils;
import common.base.util.Values;
import common.db.Conn;
import common.db.SqlSelect;
import common.swing.util.MySwingWorker;

import financial.MinFinancialState;

import java.math.BigDecimal;
import java.util.Map;

public class PkoAdder extends MySwingWorker<Void> {

	private final Conn conn;
	/**
	 * White collects national-currency receipts with check set; black collects those without it.
	 */
	private BigDecimal whiteSumInNC = BigDecimal.ZERO;
	private BigDecimal blackSumInNC = BigDecimal.ZERO;
	private Map<String,BigDecimal> currToBlackSum = Maps.newHashMap();

	public PkoAdder( Conn conn ) {
		this.conn = conn;
	}

	@Override
	protected Void doInBackground() throws Exception {
		String nationalCurrencyCode = Configuration.getNationalCurrencyCode();
		SqlSelect q = new SqlSelect( "pko", conn );
		q.select( "amount" );
		q.select( "curr.name" );
		q.select( "check" );
		// Only documents dated today are read.
		q.condition( "date", DateUtils.javaToday() );
		q.not( "state", MinFinancialState.CANCELLED );
		while ( q.next() ) {
			String currencyCode = q.getString( "curr.name" );
			boolean check = q.getBoolean( "check" );
			BigDecimal amount = q.getCurrency( "amount" );
			if ( nationalCurrencyCode.equals( currencyCode ) ) {
				if ( check ) {
					whiteSumInNC = whiteSumInNC.add( amount );
				} else {
					blackSumInNC = blackSumInNC.add( amount );
				}
			} else {
				// Foreign-currency receipts with check set are not counted in any total.
				if ( !check ) {
					BigDecimal sum = currToBlackSum.get( currencyCode );
					// The first amount seen for a currency starts its sum; for example, 50 and
					// then 30 in the same currency give 80.
					if ( sum == null ) {
						sum = amount;
					} else {
						sum = sum.add( amount );
					}
					currToBlackSum.put( currencyCode, sum );
				}
			}
		}
		return Values.VOID;
	}

	public BigDecimal getWhiteSumInNC() {
		return whiteSumInNC;
	}

	public BigDecimal getBlackSumInNC() {
		return blackSumInNC;
	}

	/**
	 * The map is returned as held, not as a copy.
	 */
	public Map<String,BigDecimal> getCurrToBlackSumMap() {
		return currToBlackSum;
	}

}
