/*
 * Lists SMS messages sent outside mailings within a chosen date interval, newest first, with each
 * row colored by delivery state. After each load, the status button is enabled if any row can be
 * checked, and shown only for the intervals in statusCheckedIntervals. Clicking it groups the
 * checkable rows by gateway, loads those gateways' settings and runs an SmsStatusChecker for each
 * one. Every reported message replaces its table row when its state has changed. The button is
 * enabled again on an empty list, with no gateways, after a failure, or when statusesChecked is
 * called.
 */
package mailing;

import base.component.DateIntervalField;
import base.model.DateInterval;

import catalog.FastCatalogForm;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import common.base.util.Log;
import common.base.util.StringUtils;
import common.date.LocalDateInterval;
import common.db.Filter;
import common.db.impl.DateFilter;
import common.db.impl.IntFilter;
import common.swing.component.MyFlatButton;
import common.swing.component.table.ColumnValueAdapter;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;

import dao.Dao;

import forms.FormContext;
import forms.FormManager;

import java.awt.Color;
import java.awt.Component;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import mailing.dao.SmsGatewayDao;
import mailing.model.SmsGateway;

import sms.dao.SmsMessageDao;
import sms.model.LinkedSmsGateway;
import sms.model.SmsMessage;

public class SentSmsForm extends FastCatalogForm<SmsMessage> {
	/**
	 * Any change of interval calls update, which reloads the rows.
	 */
	DateIntervalField sendingInterval = DateIntervalField.create(DateInterval.Today, i -> update());
	/**
	 * The status button is visible only while one of these intervals is selected; any other
	 * selection hides it.
	 */
	private Set<DateInterval> statusCheckedIntervals = Sets.newHashSet(
			DateInterval.Today, DateInterval.Yesterday, DateInterval.LastThreeDays, 
			DateInterval.LastSevenDays, DateInterval.LastFortnight, DateInterval.ThisWeek,
			DateInterval.LastWeek, DateInterval.ThisMonth, DateInterval.LastMonth);
	/**
	 * Starts disabled; dataLoaded decides whether to enable it.
	 */
	MyFlatButton updateStatusesButton = MyFlatButton.flatButton(icons().refresh(), 
			Dict.$("updateStatuses"), this::checkStatuses).disabled();
			
	@Override
	protected Component topPanel() {
		return ComponentBar.of(label("sendingInterval"), sendingInterval, FormBuilder.UNRELATED_GAP,
				Swing.linkButton(Dict.$("sentSmsMailings"), this::showSentSmsMailings),
				FormBuilder.GLUE, updateStatusesButton);
	}

	@Override
	protected void initTable() {
		table.column("created", ZonedDateTime.class, Dict.$("dateAndTime")).width(120);
		table.column("manager", Dict.$("manager")).width(100);
		table.column("phone", Dict.$("phone")).width(100);
		table.column("recipient", customer.Dict.$("customer")).width(120);
		table.column("state", Dict.$("status")).width(130);
		table.column("message", Dict.$("sentMessageOrError"));
		table.updateStructure();
		// Error and FailedToSend rows are red, Delivered rows dark green, and all others black.
		table.setCellRendererHandler((r, row, index, col, isSelected) -> {
			Color c = Color.BLACK;
			switch (row.state) {
			case Error:
			case FailedToSend:
				c = Colors.RED;
				break;
			case Delivered:
				c = Colors.DARK_GREEN;
				break;
			}
			r.setForeground(c);
		});
	}

	@Override
	protected ColumnValueAdapter<SmsMessage> getColumnValueAdapter() {
		return (sms, col) -> {
			switch (col) {
			case "created": return sms.times.created.orElse(null);
			case "phone": return sms.message.phone;
			case "recipient": return StringUtils.abbreviateInitials(sms.message.recipientName);
			case "manager": return StringUtils.abbreviateInitials(sms.user.name);
			case "state": return sms.state.label;
			// For a failed message the error text replaces the message body; newlines become two
			// spaces so the cell stays on one line.
			case "message":
				String message = sms.message.text;
				if (sms.isFailed())
					message = sms.error;
				return message.replace("\n", "  ");
			default: return null;
			}
		};
	}

	@Override
	protected void attachContextMenu() {}

	@Override
	protected Dao<SmsMessage> createDao() {
		return new SmsMessageDao();
	}

	/**
	 * Restricts rows to mailing 0 and to a created date within the selected interval's start and
	 * end.
	 */
	@Override
	protected List<Filter> filters() {
		LocalDateInterval interval = sendingInterval.getLocalDateInterval();
		DateFilter date = DateFilter.of("created", interval.start, interval.end);
		return ImmutableList.of(IntFilter.create("mailing", 0), date);
	}

	@Override
	protected Dao.OrderBy ordering() {
		return Dao.OrderBy.create().orderByDesc("created").get();
	}

	/**
	 * Opens the send form with the selected message as the "sms-message" param; does nothing when
	 * no row is selected.
	 */
	@Override
	public void edit() {
		table.selected().ifPresent(sms -> {
			FormContext c = new FormContext(this);
			c.setParam("sms-message", sms);
			FormManager.open("send_sms", c);
		});
	}
	
	@Override
	protected void dataLoaded(List<SmsMessage> rows) {
		updateStatusesButton.setEnabled(rows.stream().anyMatch(SmsMessage::canBeChecked));
		updateStatusesButton.setVisible(statusCheckedIntervals.contains(sendingInterval.getSelected()));
	}

	private List<SmsMessage> collectMessagesToCheck(List<SmsMessage> rows) {
		return rows.stream().filter(SmsMessage::canBeChecked).collect(Collectors.toList());
	}
	
	/**
	 * Disables the status button before the reload so it cannot be used on rows that are being
	 * replaced; dataLoaded sets it again afterwards.
	 */
	@Override
	public void update() {
		updateStatusesButton.setEnabled(false);
		super.update();
	}
	
	private void checkStatuses() {
		updateStatusesButton.setEnabled(false);
		checkStatus(collectMessagesToCheck(table.getRows()));
	}

	/**
	 * On a non-empty list, the button is re-enabled here only if no gateways come back or loading
	 * fails; otherwise it stays disabled until statusesChecked is called. Messages are grouped by
	 * their gateway object, so a loaded gateway matches only if it is equal to that key.
	 */
	private void checkStatus(List<SmsMessage> messages) {
		if (messages.isEmpty()) {
			enableUpdateStatusesButton();
			return;
		}
		List<Filter> filters = Collections.singletonList(
				IntFilter.create("gateway", messages.stream()
						.map(m -> m.gateway.getId()).collect(Collectors.toList())));
		// Both outcomes refresh the row, since a failed check still returns the message with its
		// current state.
		SmsStatusListener l = new SmsStatusListener() {
			@Override
			public void onSuccess(SmsMessage message) {
				update(message);
			}
			@Override
			public void onFailure(String error, SmsMessage message) {
				update(message);
			}
		};
		MySwingWorker.exec(() -> new SmsGatewayDao().load(conn(), filters, Dao.OrderBy.none()))
		.onSuccess(gateways -> {
			Map<SmsGateway, List<SmsMessage>> messageGatewayMap = messages.stream()
					.collect(Collectors.groupingBy(m -> m.gateway));
			for (LinkedSmsGateway gateway : gateways) {
				if (messageGatewayMap.containsKey(gateway.gateway))
					new SmsStatusChecker(gateway, l).checkStatuses(messageGatewayMap.get(gateway.gateway));
			}
			if (gateways.isEmpty())
				enableUpdateStatusesButton();
		}).onFailure(e -> {
			Log.write(e);
			enableUpdateStatusesButton();
		});
	}
	
	private void enableUpdateStatusesButton() {
		updateStatusesButton.setEnabled(true);
	}
	
	/**
	 * Finds the row by message id and replaces it only when the state differs; an id not in the
	 * table is ignored.
	 */
	public void update(SmsMessage message) {
		table.find(r -> r.id == message.id)
			.filter(r -> r.row.state != message.state)
			.ifPresent(r -> table.replaceRow(r.index, message));
	}
	
	private void showSentSmsMailings() {
		FormManager.open("sent_sms_mailings");
	}

	public void statusesChecked() {
		enableUpdateStatusesButton();
	}
}
