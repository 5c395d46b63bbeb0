/*
 * Prints an order in Word format. Its datasource is built once through OrderDatasourceLoader and
 * cached, unless one is supplied beforehand through setDatasource.
 */
package order.output;

import common.db.Conn;

import core.forms.Form;

import java.sql.SQLException;

import report.OutputFormat;
import report.model.Datasource;

/**
 * Печать для импорта в Word
 */
public class PrintWordDocument extends OrderPrint {

	private Datasource ds;

	public PrintWordDocument(String name, int id, Conn connExt, Form owner) {
		super(name, id, connExt, owner);
	}

	@Override
	protected OutputFormat getFormat() {
		return OutputFormat.WORD;
	}

	@Override
	public Datasource getDatasource() throws SQLException {
		// A datasource set earlier, or one already built, is reused without reloading.
		if (ds == null) {
			ds = new OrderDatasourceLoader(orderId, conn).setUseCurrentFinGuarantee(useCurrentFinGuarantee)
					.getOrderDatasource();
		}
		return ds;
	}

	public void setDatasource(Datasource ds) {
		this.ds = ds;
	}
}
