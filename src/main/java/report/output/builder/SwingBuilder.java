/*
 * Report builder whose output goes into a Swing XTable rather than a file. The inherited engine
 * and logic are cast to their Swing types, and every listener and resolver setter forwards to that
 * engine.
 */
package report.output.builder;

import beans.table2.XTable;

import common.db.Conn;
import common.swing.component.table.MyTable;

import core.forms.AbstractForm;

import forms.FormManager;

import java.awt.Cursor;
import java.util.HashMap;
import java.util.Map;

import javax.swing.UIManager;

import report.OutputFormat;
import report.engine.SwingEngine;
import report.logic.SwingLogic;
import report.model.Datasource;
import report.output.CheckboxChangeListener;
import report.output.HyperlinkClickListener;
import report.output.LinkResolver;
import report.output.RefResolver;
import report.output.ReportBuilder;
import report.output.StatusListener;

public class SwingBuilder extends ReportBuilder {
	public SwingBuilder(String name, Datasource dataSource, Conn db, Map<String, Object> options) {
		super(name, OutputFormat.SWING, dataSource, db, options);
	}

	public SwingBuilder(String name, Datasource dataSource, Conn db, XTable view) {
		// The anonymous HashMap subclass fills the options with the table under "view" and the
		// connection under "db".
		this(name, dataSource, db, new HashMap<String, Object>() {{
			put("view", view); put("db", db);
		}});
	}

	public SwingBuilder setTableMode(boolean value) {
		// Table mode is kept on the Swing logic; this is returned for chaining.
		getLogic().setTableMode(value);
		return this;
	}

	@Override
	protected void initProgressMonitor(int rowCount) {
	}

	@Override
	public String output() {
		// The wait cursor shows on the current visible form only while build runs; the table is
		// then refreshed and focused.
		XTable view = getEngine().view;
		view.setRowHeight(MyTable.calcRowHeight(UIManager.getFont("Table.font").getSize()));
		AbstractForm form = FormManager.self.getCurrentVisibleFrame();
		if (form != null)
			form.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		this.build();
		view.updateView();
		if (form != null)
			form.setCursor(Cursor.getDefaultCursor());
		view.requestFocus();
		// Rows land in the table, so no text result is returned.
		return "";
	}

	@Override
	public SwingEngine getEngine() {
		// Throws ClassCastException if the inherited engine is not a SwingEngine.
		return (SwingEngine) engine;
	}

	public void addCheckboxChangeListener(CheckboxChangeListener listener) {
		getEngine().addCheckboxChangeListener(listener);
	}

	public void addHyperlinkClickListener(HyperlinkClickListener listener) {
		getEngine().addLinkClickListener(listener);
	}

	public void setStatusListener(StatusListener listener) {
		getEngine().setStatusListener(listener);
	}

	public void setLinkResolver(LinkResolver resolver) {
		getEngine().setLinkResolver(resolver);
	}

	public void setRefResolver(RefResolver resolver) {
		getEngine().setRefResolver(resolver);
	}

	public boolean isTableMode() {
		return getLogic().isTableMode();
	}

	@Override
	public SwingLogic getLogic() {
		return (SwingLogic) logic;
	}
}
