/*
 * Shows the messages of one sent SMS mailing and lets the user filter them by delivery state,
 * re-query their statuses and retry sending. update loads the messages and the linked gateways off
 * the Swing thread. It then refilters the table, recomputes the counters on the radio buttons,
 * saves those counters when they differ from the mailing's stored ones, and rebuilds the retry
 * dropdown. The messages list is the shared source for filtering, counting and row numbering, and
 * update(SmsMessage) patches a single message in place without a reload. Status checks and retries
 * reload the messages first and lock the buttons until sendingFinished.
 */
package mailing;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import common.base.StreamUtils;
import common.base.util.StringUtils;
import common.swing.component.MyFlatButton;
import common.swing.component.MySplitButton;
import common.swing.component.radio.MyRadioButton;
import common.swing.component.table.MyTable;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;

import core.forms.FireOnClose;
import core.forms.Form;

import forms.FormContext;
import forms.FormManager;

import java.awt.Color;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import mailing.dao.SmsGatewayDao;
import mailing.model.SentSmsMailing;
import mailing.model.SmsGateway;
import mailing.model.SmsMessageState;
import mailing.model.SmsStat;

import sms.dao.SmsMessageDao;
import sms.model.LinkedSmsGateway;
import sms.model.SmsMailing;
import sms.model.SmsMessage;

import util.Log;

public class SmsMailingForm extends Form.WithModel<SentSmsMailing> implements FireOnClose {

	MyTable<SmsMessage> table = MyTable.create();
	MySplitButton retryButton = MySplitButton.splitButton(Dict.$("retrySending"), this::retry);
	/**
	 * Stays disabled until the first successful load.
	 */
	MyFlatButton updateStatusesButton = MyFlatButton.flatButton(icons().refresh(), Dict.$("updateStatuses"), this::updateStatuses).disabled();
	MyRadioButton allMessages = MyRadioButton.create(Dict.$("allMessages")).select();
	MyRadioButton sent = MyRadioButton.create(Dict.$("mailing.sent"));
	MyRadioButton unsent = MyRadioButton.create(Dict.$("mailing.unsent"));
	MyRadioButton errors = MyRadioButton.create(Dict.$("mailing.errors"));
	MyRadioButton failed = MyRadioButton.create(Dict.$("mailing.failed"));
	MyRadioButton delivered = MyRadioButton.create(Dict.$("mailing.delivered"));
	/**
	 * Maps each displayed message to its 1-based row number in the current filtered view. It is
	 * keyed by the message's equals/hashCode, rebuilt by numberRows and patched as single rows
	 * enter or leave the view.
	 */
	private Map<SmsMessage, Integer> numbers = Maps.newHashMap();
	private List<LinkedSmsGateway> smsGateways = Collections.emptyList();
	private List<LinkedSmsGateway> usedSmsGateways = Collections.emptyList();
	private List<SmsMessage> messages = Collections.emptyList();
	/**
	 * One action runs filter on every selection change; the group stays hidden until the first
	 * load completes.
	 */
	private Swing.ButtonGroupAction radios = Swing.buttonGroup(allMessages, sent, unsent, errors, failed, delivered)
			.withAction(this::filter).hide();

	@Override
	public int getMinWidth() {
		return 800;
	}

	@Override
	protected JComponent build() {
		FormBuilder b = new FormBuilder("fill:200dlu:grow");
		b.panel(allMessages, FormBuilder.UNRELATED_GAP, delivered, FormBuilder.UNRELATED_GAP, sent, FormBuilder.UNRELATED_GAP, unsent, FormBuilder.UNRELATED_GAP, failed,
				FormBuilder.UNRELATED_GAP, errors, FormBuilder.UNRELATED_GAP, FormBuilder.GLUE, updateStatusesButton);
		b.setRowGap("4px");
		b.panel(table);
		b.panel(FormBuilder.GLUE, retryButton, FormBuilder.UNRELATED_GAP, closeButton());
		return b.getPanel();
	}

	@Override
	protected void init() {
		initTable();
	}

	private void updateStat() {
		updateControls(SmsStat.calc(messages));
	}

	private void updateControls(SmsStat stat) {
		sent.setEnabled(stat.sentToGateway() > 0);
		unsent.setEnabled(stat.unsent > 0);
		errors.setEnabled(stat.errors > 0);
		delivered.setEnabled(stat.delivered > 0);
		failed.setEnabled(stat.failed > 0);

		allMessages.setTextWithCount(Dict.$("allMessages"), stat.count, Colors.GRAY_DARKER);
		delivered.setTextWithCount(Dict.$("mailing.delivered"), stat.delivered, Colors.DARK_GREEN);
		sent.setTextWithCount(Dict.$("mailing.sent"), stat.sentToGateway(), Colors.RICH_BLUE);
		unsent.setTextWithCount(Dict.$("mailing.unsent"), stat.unsent, Colors.GRAY_DARKER);
		failed.setTextWithCount(Dict.$("mailing.failed"), stat.failed, Colors.RICH_RED);
		errors.setTextWithCount(Dict.$("mailing.errors"), stat.errors, Colors.RED);
		// Retry is offered only while the unsent filter is selected and unsent messages exist.
		retryButton.setVisible(stat.unsent > 0 && unsent.isSelected());
	}

	/**
	 * Writes the counters in the background; the form does not wait for the save to finish.
	 */
	private void saveStat(SmsStat stat, int mailingId) {
		MySwingWorker.exec(() -> SmsMessageDao.saveStat(mailingId, stat, conn()));
	}

	protected void initTable() {
		table.column("num", Integer.class, Dict.$("num")).width(40);
		table.column("phone", Dict.$("phone")).width(100);
		table.column("recipient", Dict.$("recipient")).width(120);
		table.column("state", Dict.$("status")).width(130);
		table.column("message", Dict.$("sentMessageOrError"));

		table.updateStructure();

		// Colors each row by state: red for errors, dark orange for both failure states, dark
		// green for delivered, gray for user-cancelled and black otherwise.
		table.setCellRendererHandler((c, m, row, column, selected) -> {
			Color color = Color.BLACK;
			switch (m.state) {
				case Error: color = Colors.RED; break;
				case FailedToSend: case FailedToGetStatus: color = Colors.ORANGE_DARKER; break;
				case Delivered: color = Colors.DARK_GREEN; break;
				case CancelledByUser: color = Colors.GRAY_DARKER;
			}
			c.setForeground(color);
		});

		table.setColumnValueAdapter((SmsMessage m, String column) -> {
			switch (column) {
				// Rows missing from numbers show 0.
				case "num": return numbers.getOrDefault(m, 0);
				case "phone": return m.message.phone;
				case "recipient": return StringUtils.abbreviateInitials(m.message.recipientName);
				case "manager": return StringUtils.abbreviateInitials(m.user.name);
				case "state": return m.state.label;
				case "message":
					String text = m.message.text;
					// Failed messages show their error text in place of the message text. Newlines
					// become two spaces so the cell stays on one line.
					if (m.isFailed()) {
						text = m.error;
					}
					return text.replace("\n", "  ");
				default:
					return null;
			}
		});

		table.onDoubleClick(this::openSmsMessage);
	}

	private void openSmsMessage() {
		table.selected().ifPresent(sms -> {
			FormContext context = new FormContext(this);
			context.setParam("sms-message", sms);
			FormManager.open("send_sms", context);
		});
	}

	@Override
	protected void formOpened() {
		// When opened with only an id, the mailing is fetched first and its messages are loaded
		// only afterwards, because update reads model.id.
		if (model == null) {
			exec(() -> SmsMessageDao.loadSentSmsMailing(formContext.getId(), conn()))
					.onSuccessOpt(mailing -> {
						setModel(mailing);
						update();
					});

		} else {
			update();
		}
	}

	private static class Data {
		public final List<SmsMessage> messages;
		public final List<LinkedSmsGateway> smsGateways;

		public Data(List<SmsMessage> messages, List<LinkedSmsGateway> smsGateways) {
			this.messages = messages;
			this.smsGateways = smsGateways;
		}
	}

	private void update() {
		// Both loads run in one worker call, so the messages and gateways arrive together in Data.
		exec(() -> {
			var messages = SmsMessageDao.loadMailingMessages(model.id, conn());
			var gateways = new SmsGatewayDao().load(conn());
			return new Data(messages, gateways);
		}).onSuccess(data -> {
			smsGateways = data.smsGateways;
			// Copied into a mutable list because update(SmsMessage) replaces elements in place.
			messages = Lists.newArrayList(data.messages);
			filter();
			SmsStat actualStat = SmsStat.calc(messages);
			updateControls(actualStat);
			// Stored counters are written only when they differ. The model is then replaced with a
			// copy carrying the new counters, so later comparisons use them.
			if (!actualStat.isEqualTo(model.stat)) {
				saveStat(actualStat, model.id);
				model = model.with(actualStat);
			}

			radios.show();
			updateStatusesButton.setEnabled(true);
			// Retries target only the gateways these messages went through, while the dropdown
			// lists every linked gateway.
			usedSmsGateways = getUsedGateways(messages);
			retryButton.clearDropdownItems();
			SmsMessageControls.addGatewaysToSendButton(smsGateways, retryButton, false,  this::retry);
		})
		.onFailure(e -> {
			Log.write(e);
			table.clear();
		});
	}

	private void setRows(List<SmsMessage> rows) {
		numberRows(rows);
		table.setRows(rows);
	}

	private void numberRows(List<SmsMessage> rows) {
		numbers.clear();
		// Numbers follow list order starting at 1, so three rows get 1, 2 and 3.
		StreamUtils.zipCollectionWithIndex(rows, (m, i) -> numbers.put(m, i + 1));
	}

	private void filter() {
		List<SmsMessage> rows = currentStateMessages();
		setRows(rows);
		// Unlike updateControls, this checks the rows now shown rather than the unsent counter.
		retryButton.setVisible(rows.size() > 0 && unsent.isSelected());
	}

	private List<SmsMessage> currentStateMessages() {
		Set<SmsMessageState> states;

		// Sent covers Accepted and Sent; unsent covers New, FailedToSend and CancelledByUser. The
		// all-messages choice maps to an empty set, which returns the full list itself rather than
		// a filtered copy.
		if (sent.isSelected()) {
			states = ImmutableSet.of(SmsMessageState.Accepted, SmsMessageState.Sent);
		} else if (unsent.isSelected()) {
			states = ImmutableSet.of(SmsMessageState.New, SmsMessageState.FailedToSend, SmsMessageState.CancelledByUser);
		} else if(delivered.isSelected()) {
			states = Collections.singleton(SmsMessageState.Delivered);
		} else if(errors.isSelected()) {
			states = Collections.singleton(SmsMessageState.Error);
		} else if(failed.isSelected()) {
			states = Collections.singleton(SmsMessageState.FailedToGetStatus);
		} else {
			states = Collections.emptySet();
		}

		return states.isEmpty() ? messages : StreamUtils.filter(messages, m -> states.contains(m.state));
	}

	private void updateStatuses() {
		loadThenRun(messages -> {
			SmsMailing mailing = new SmsMailing(model.id, model.name, messages);
			// Creates one sender per gateway actually used; each checks statuses for the whole
			// mailing.
			for (LinkedSmsGateway gateway : getUsedGateways(messages)) {
				new SmsMailingSender(gateway, mailing.name, this::displayForm).checkStatuses(mailing);
			}
		});
	}

	private void displayForm(int mailingId) {
		FormManager.open("sent_sms_mailing", mailingId);
	}

	private void retry() {
		// A single used gateway is retried directly; with none or several, the user picks one from
		// the split menu.
		if (usedSmsGateways.size() == 1) {
			retry(usedSmsGateways.get(0));
		} else {
			retryButton.showSplitMenu();
		}
	}

	private void retry(LinkedSmsGateway gateway) {
		loadThenRun(messages -> {
			SmsMailing mailing = new SmsMailing(model.id, model.name, messages);
			SmsMailingSender sender = new SmsMailingSender(gateway, mailing.name, this::displayForm);
			sender.retrySending(mailing);
		});
	}

	private List<LinkedSmsGateway> getUsedGateways(List<SmsMessage> messages) {
		// Compares the gateway carried by each message with the gateway field of each linked
		// entry.
		Set<SmsGateway> gatewayIds = messages.stream().map(m -> m.gateway).collect(Collectors.toSet());
		return StreamUtils.filter(smsGateways, gateway -> gatewayIds.contains(gateway.gateway));
	}

	private void loadThenRun(Consumer<List<SmsMessage>> action) {
		// The current enabled states are saved so a failed load can restore them. On success the
		// buttons stay locked, and nothing here re-enables them; unlockButtons or sendingFinished
		// does that.
		boolean updateStatusesEnabled = updateStatusesButton.isEnabled();
		boolean retryEnabled = retryButton.isEnabled();
		lockButtons();

		MySwingWorker.exec(() -> SmsMessageDao.loadMailingMessages(model.id, conn()))
				.onSuccess(action)
				.onFailure(e -> {
					updateStatusesButton.setEnabled(updateStatusesEnabled);
					retryButton.setEnabled(retryEnabled);
					Log.write(e);
				});
	}

	public void update(SmsMessage message) {
		int i = messages.indexOf(message);
		// A message with no equal element in this mailing's list is ignored.
		if (i != -1) {
			messages.set(i, message);
			updateStat();
			updateMessageInTable(message);
		}
	}

	private void updateMessageInTable(SmsMessage message) {
		List<SmsMessage> rows = table.getRows();
		List<SmsMessage> smsMessages = currentStateMessages();

		// There are four cases. A shown row that still matches the filter is redrawn; a shown row
		// that no longer matches is removed and the numbers below it close up. A hidden row that
		// now matches is appended with the next number; otherwise nothing changes.
		if (rows.contains(message)) {
			if (smsMessages.contains(message)) {
				table.replaceRow(message, message);
			} else {
				table.removeRow(message);
				decrementNumbersBelow(message);
			}
		} else {
			if (smsMessages.contains(message)) {
				// The number is set before addRow so the value adapter finds it when the new row
				// is first rendered.
				numbers.put(message, table.getRowCount() + 1);
				table.addRow(message);
			}
		}
	}

	private void decrementNumbersBelow(SmsMessage message) {
		if (numbers.containsKey(message)) {
			int j = numbers.get(message);
			// Iterates over a snapshot of the keys while writing values. For example, removing row
			// 3 of 5 turns rows 4 and 5 into 3 and 4.
			ImmutableSet.copyOf(numbers.keySet()).forEach(m -> {
				int i = numbers.get(m);
				if (i > j) numbers.put(m, i - 1);
			});
			numbers.remove(message);
		}
	}

	public void lockButtons() {
		updateStatusesButton.setEnabled(false);
		retryButton.setEnabled(false);
	}

	public void unlockButtons() {
		updateStatusesButton.setEnabled(true);
		retryButton.setEnabled(true);
	}

	public void sendingFinished() {
		// Counters are refreshed from the in-memory list at once, and then update reloads the
		// messages and gateways from the database.
		updateStat();
		unlockButtons();
		update();
	}

}
