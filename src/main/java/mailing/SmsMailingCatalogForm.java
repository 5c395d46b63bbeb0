/*
 * Lists the sent SMS mailings created within a chosen date interval, with per-mailing delivery
 * counters, and opens the chosen mailing in its own form. Changing the interval, opening this form
 * and closing any form it opened all reload the rows from the database in the background. reveal
 * lets other code bring a given mailing into view.
 */
package mailing;

import base.component.DateIntervalField;
import base.model.DateInterval;

import common.base.util.Match;
import common.base.util.StringUtils;
import common.date.LocalDateInterval;
import common.swing.component.table.MyTable;
import common.swing.form.FormBuilder;

import core.forms.Form;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormManager;
import forms.OpenedFormListener;

import java.time.ZonedDateTime;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

import mailing.model.SentSmsMailing;

import sms.dao.SmsMessageDao;

import util.Log;

public class SmsMailingCatalogForm extends Form implements OpenedFormListener {

	/**
	 * Starts at the last fortnight; any change reloads the table and moves focus to it.
	 */
	DateIntervalField sendingInterval = DateIntervalField.create(DateInterval.LastFortnight, x -> update(true));
	MyTable<SentSmsMailing> table = MyTable.create();

	@Override
	public int getMinWidth() {
		return 700;
	}

	@Override
	protected JComponent build() {
		FormBuilder b = new FormBuilder("fill:200dlu:grow");
		b.compositeField(label("sendingInterval"), sendingInterval);
		b.panel(table);
		b.buttons(closeButton());
		return b.getPanel();
	}

	@Override
	protected void init() {

		table.column("name", Dict.$("name"));
		table.column("manager", Dict.$("manager")).width(100);
		table.column("created", ZonedDateTime.class, Dict.$("mailing.created")).width(120);
		table.column("count", Integer.class, Dict.$("mailing.messages")).width(80);
		table.column("delivered", Integer.class, Dict.$("mailing.delivered")).width(80);
		table.column("sent", Integer.class, Dict.$("mailing.sent")).width(80);
		table.column("unsent", Integer.class, Dict.$("mailing.unsent")).width(85);
		table.column("errors", Integer.class, Dict.$("errors")).width(100);

		// Some columns merge counters: "sent" shows accepted plus sent, and "errors" shows errors
		// plus failed. Unknown column names yield null.
		table.setColumnValueAdapter((m, column) -> {
			switch (column) {
				case "name":return m.name;
				case "manager":return StringUtils.abbreviateInitials(m.author.name);
				case "created":return m.ctime;
				case "count":return m.stat.count;
				case "delivered":return m.stat.delivered;
				case "sent":return m.stat.accepted + m.stat.sent;
				case "unsent":return m.stat.unsent;
				case "errors":return m.stat.errors + m.stat.failed;
				default:return null;
			}
		});
		table.updateStructure();

		table.onDoubleClick(this::openSentMailing);
		table.installKeyStrokeHandler(KeyStroke.getKeyStroke("ENTER"), this::openSentMailing);
	}

	private void openSentMailing() {
		table.withSelected(mailing -> {
			// Hands over both the mailing id and the row itself; the row goes under the "model"
			// key of a context owned by this form.
			FormContext context = FormContext.of(this, "model", mailing);
			FormManager.open("sent_sms_mailing", mailing.id, context);
		});
	}

	public void update(boolean focus) {
		LocalDateInterval interval = sendingInterval.getLocalDateInterval();
		// The query runs on a worker. On failure the error is logged and the table is emptied
		// rather than left showing rows from the previous interval.
		exec(() -> SmsMessageDao.loadSentSmsMailings(interval, conn()))
				.onSuccess(mailings -> {
					table.setRows(mailings);
					table.selectFirstRow();
					if (focus) {
						table.requestFocusInWindow();
					}
				})
				.onFailure(e -> {
					Log.write(e);
					table.clear();
				});
	}

	@Override
	protected void formOpened() {
		update(true);
	}

	@Override
	public void openedFormClosed(FormClosedEvent event) {
		update(true);
	}

	public void reveal(int id) {
		// Acts only when no row has the given id. If Today is already selected it reloads without
		// taking focus; otherwise it switches the interval to Today so a just-created mailing
		// falls inside the range.
		Match.match(table.find(mailing -> mailing.id == id)).none(() -> {
			if (sendingInterval.getSelected() == DateInterval.Today) {
				update(false);
			} else {
				sendingInterval.setSelected(DateInterval.Today);
			}
		});
	}
}
