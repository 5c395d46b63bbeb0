/*
 * Shows one stored SMS message, passed in as the "sms-message" form parameter, with its recipient,
 * editable phone and text, and its send log, and lets the user resend it or re-check its delivery
 * status. init copies the message into the fields and starts loadLogAndGateways. That background
 * load fills the gateway list that both resend and checkStatus use, and its success handler
 * rebuilds the log rows. Each resend or status check hands the work to a new SmsSender. The
 * SmsSender's listener replaces storedMessage, reloads the log and refreshes open mailing or
 * sent-message forms.
 */
package mailing;

import base.util.PhoneParser;

import bl.ConfigurationDao;

import common.base.date.DateUtils;
import common.base.util.Match;
import common.swing.component.MyButton;
import common.swing.component.MyLabel;
import common.swing.component.MyScrollPane;
import common.swing.component.MySplitButton;
import common.swing.component.MyTextArea;
import common.swing.component.field.MyTextField;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.Swing;
import common.swing.window.Dialogs;

import core.forms.Form;
import core.model.User;

import forms.FormManager;

import java.awt.Color;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.JTextArea;

import mailing.dao.ContactInfoDao;
import mailing.dao.SmsGatewayDao;
import mailing.model.ContactInfo;
import mailing.model.SmsSendLogEntry;

import sms.dao.SmsMessageDao;
import sms.model.LinkedSmsGateway;
import sms.model.SmsMessage;

import util.Messenger;

public class SmsMessageForm extends Form {
	MyTextField phone = MyTextField.create().en();
	MyTextArea text = MyTextArea.create(7);
	/**
	 * Hidden until updateButtons finds that the stored message can be sent. The main part resends
	 * through the message's own or the default gateway, and the split menu is filled from the
	 * gateways once they are loaded.
	 */
	MySplitButton resendButton = (MySplitButton) MySplitButton.splitButton(Dict.$("retrySending"), this::resend).hidden();
	MyButton checkStatusButton = Swing.button(Dict.$("updateStatus"), this::checkStatus).hidden();

	/**
	 * Set in init and replaced by each successful send or status check; build reads it for the
	 * recipient label, and the listeners read it for the current state.
	 */
	private SmsMessage storedMessage;
	private Optional<LinkedSmsGateway> defaultSmsGateway = Optional.empty();
	private Optional<LinkedSmsGateway> messageSmsGateway = Optional.empty();
	/**
	 * Assigned inside the load task, not in the success handler; while it is still empty,
	 * checkStatus finds no gateway and does nothing.
	 */
	private List<LinkedSmsGateway> smsGateways = Collections.emptyList();
	private FormBuilder form = FormBuilder.oneColumn();

	@Override
	public int getMinWidth() {
		return 380;
	}

	@Override
	public int getMinHeight() {
		return 340;
	}

	@Override
	protected JComponent build() {
		// outputLog later inserts log rows into this same builder starting at row 7, so the row
		// order built here decides where the log appears.
		FormBuilder form = this.form;
		form.compositeField(MyLabel.create(storedMessage.message.recipientName));
		form.field(phone.withHint(Dict.$("phone")));
		form.panel(text.withHint(Dict.$("messageText")));

		form.gapRow();
		form.flatSeparator();
		form.panel(messenger.getLabel(), FormBuilder.GLUE, checkStatusButton, resendButton, closeButton());
		return form.getPanel();
	}

	@Override
	protected void formOpened() {
		// Focuses the text area when the phone is already filled in; with an empty phone, focus is
		// left where the form puts it.
		if (!phone.getText().isEmpty()) {
			text.requestFocus();
		}
	}

	@Override
	protected void init() {
		text.setWrapStyleWord(true);
		text.setLineWrap(true);

		phone.onChange(this::validatePhone);
		// Without a message the form cannot work: it shows an error, hides itself and throws, so
		// opening fails.
		if (formContext.containsParam("sms-message")) {
			storedMessage = (SmsMessage) formContext.getParam("sms-message");
			phone.setText(storedMessage.message.phone);
			text.setText(storedMessage.message.text);
			updateButtons();
			loadLogAndGateways();
		} else {
			Dialogs.error(Dict.$("error.noMessagePassed"), getComponent());
			setVisible(false);
			throw new IllegalStateException("No sms-message was passed to form");
		}
	}

	private void updateButtons() {
		resendButton.setVisible(storedMessage.canBeSent());
		updateCheckStatusButton(storedMessage);
	}

	private void updateCheckStatusButton(SmsMessage message) {
		checkStatusButton.setVisible(message.canBeChecked());
		checkStatusButton.setEnabled(true);
	}

	/**
	 * Carries the results of the background load from the load task to its success handler.
	 */
	private static final class Data {
		public final String signature;
		public final ContactInfo contactInfo;
		public final List<LinkedSmsGateway> smsGateways;
		public final List<SmsSendLogEntry> log;

		public Data(String signature, ContactInfo contactInfo, List<LinkedSmsGateway> smsGateways, List<SmsSendLogEntry> log) {
			this.signature = signature;
			this.contactInfo = contactInfo;
			this.smsGateways = smsGateways;
			this.log = log;
		}
	}

	private void loadLogAndGateways() {
		load(() -> {
			User user = storedMessage.user;
			String signature = ConfigurationDao.getString("sms_signature", conn());
			ContactInfo info = ContactInfoDao.getContactInfo(user, conn()).orElseGet(ContactInfo::empty);
			smsGateways = new SmsGatewayDao().load(conn());
			List<SmsSendLogEntry> log = SmsMessageDao.loadLog(storedMessage.id, conn());
			return new Data(signature, info, smsGateways, log);
		}).onSuccess(data -> {
			// The default gateway is the first one flagged as default. The message's gateway is
			// matched by == on the gateway value, while checkStatus compares ids.
			defaultSmsGateway = data.smsGateways.stream().filter(gateway -> gateway.isDefaultGateway).findFirst();
			messageSmsGateway = data.smsGateways.stream().filter(gateway -> storedMessage.gateway == gateway.gateway).findFirst();
			SmsMessageControls.addGatewaysToSendButton(data.smsGateways, resendButton, true, this::resend);
			outputLog(data.log);
		});
	}

	private void outputLog(List<SmsSendLogEntry> list) {
		// Once the form has grown past 9 rows, rows that a previous call inserted from index 7 are
		// removed, so each reload replaces the log instead of adding to it.
		if (form.getRowCount() > 9) {
			form.removeRows(7, form.getRowCount() - 4);
		}
		int i = 7;
		// Up to three entries are laid out inline, each with a "pref" row and a 5px gap; an error
		// inserts a 1px gap and an error row between them. With two entries where the first has an
		// error, the first entry goes to row 7, the gap to 8, the error to 9 and the 5px gap to
		// 10, and the second entry starts at 11.
		if (list.size() <= 3) {
			for (SmsSendLogEntry entry : list) {
				MyLabel dateLabel = datetimeLabel(entry);
				// The flag passed to statusLabel is true only for the list's first element,
				// checked by reference.
				MyLabel stateLabel = stateLabel(entry, entry == list.get(0));
				form.insertRow(i, "pref");
				form.insertRow(i + 1, "5px");
				form.addComponent(i, 1, ComponentBar.of(dateLabel, stateLabel));
				String error = entry.error;
				if (!error.isEmpty()) {
					form.insertRow(i + 1, "1px");
					form.insertRow(i + 2, "pref");
					form.addComponent(i + 2, 1, errorLabel(error));
					i += 2;
				}
				i += 2;
			}
		} else {
			// Four or more entries go into a nested two-column form inside a scroll pane, which
			// takes a single growing row.
			FormBuilder logForm = new FormBuilder("pref, 4px, left:50px:grow");
			for (SmsSendLogEntry entry : list) {
				logForm.field(datetimeLabel(entry), stateLabel(entry, entry == list.get(0)));
				if (!entry.error.isEmpty()) {
					logForm.setRowGap("1px");
					logForm.fullSpanField(errorLabel(entry.error));
				}
			}
			MyScrollPane scroll = new MyScrollPane(logForm.getPanel());
			form.insertRow(i, "fill:60px:grow");
			form.addComponent(i, 1, scroll);
			// Scrolls to the bottom after 100 ms rather than at once, so the inserted panel has
			// been laid out before it scrolls.
			Swing.runIn(100, scroll::scrollDown);
		}
		form.repaint();
	}

	private MyLabel stateLabel(SmsSendLogEntry entry, boolean lastEntry) {
		MyLabel stateLabel = MyLabel.create().foreground(stateForeground(entry));
		stateLabel.setText(entry.statusLabel(lastEntry));
		stateLabel.setForeground(stateForeground(entry));
		return stateLabel;
	}

	private MyLabel datetimeLabel(SmsSendLogEntry entry) {
		return MyLabel.create(DateUtils.formatDatetime(entry.datetime)).grayed();
	}

	private JTextArea errorLabel(String error) {
		JTextArea area = Swing.createAreaLabel();
		area.setBackground(Colors.PALE_RED);
		area.setText(error);
		return area;
	}

	/**
	 * Accepted, and any state not listed here, stay black.
	 */
	private Color stateForeground(SmsSendLogEntry entry) {
		Color color = Color.BLACK;
		switch (entry.state) {
			case Delivered:
				color = Colors.DARK_GREEN;
				break;
			case Accepted:
				color = Color.BLACK;
				break;
			case Sent:
				color = Colors.MILD_BLUE;
				break;
			case Error:
				color = Colors.RED;
				break;
		}
		return color;
	}

	private void resend() {
		// Prefers the gateway the message was sent through and falls back to the default one; if
		// neither exists, it shows a notice instead of sending.
		Match.match(messageSmsGateway.isPresent() ? messageSmsGateway : defaultSmsGateway)
				.some(this::resend)
				.none(() -> Messenger.message(Dict.$("msg.noDefaultSmsGateway"), getComponent()));
	}

	/**
	 * The checks run in this order: empty text stops with a dialog, text of five characters or
	 * fewer needs confirmation, and the phone must be non-empty and valid for SMS. Only after all
	 * three does it hide the resend button and pass the message to SmsSender. SmsSender sends the
	 * stored record as it is when the phone and text are unchanged.
	 */
	public void resend(LinkedSmsGateway gateway) {
		String message = text.text();
		if (message.isEmpty()) {
			Dialogs.message(Dict.$("msg.inputMessage"), comp());
			return;
		}
		if (message.length() <= 5 && !Dialogs.ask(Dict.$("msg.confirmShortMessageSending", message), Dict.$("send"), Dict.$("cancellation"), comp())) {
			return;
		}
		String phoneNumber = phone.text();
		if (phoneNumber.isEmpty()) {
			showMessageText(Dict.$("msg.inputTestPhone"));
		} else {
			if (PhoneParser.isInvalidForSms(phoneNumber)) {
				showMessageText(Dict.$("msg.invalidPhoneForSms"));
			} else {
				resendButton.setVisible(false);
				showMessageText(Dict.$("sendingSms"));
				new SmsSender(gateway, resendListener()).resend(storedMessage, phoneNumber, message);
			}
		}
	}

	/**
	 * Only colours the field red when its text does not parse as a complete phone number; it does
	 * not block sending.
	 */
	private void validatePhone(String phone) {
		boolean valid = PhoneParser.parseCompletePhone(phone).isPresent();
		this.phone.setForeground(valid ? Color.BLACK : Colors.RED);
	}

	private void checkStatus() {
		// Uses the loaded gateway whose id matches the message's gateway; if none matches, nothing
		// happens. The button stays disabled until a listener re-evaluates it, and the check runs
		// with attempts set to 0.
		smsGateways.stream()
				.filter(gateway -> storedMessage.gateway.getId() == gateway.gateway.getId())
				.findFirst().ifPresent(gateway -> {
					checkStatusButton.disabled();
					new SmsSender(gateway, statusCheckingListener()).checkStatus(storedMessage.withAttempts(0));
				});
	}

	private SmsStatusListener statusCheckingListener() {
		// On failure storedMessage is kept, and the listener only re-evaluates the button and
		// reloads the log.
		return new SmsStatusListener() {
			@Override
			public void onSuccess(SmsMessage message) {
				storedMessage = message;
				updateCheckStatusButton(message);
				loadLogAndGateways();
				updateMailingForms(message);
			}

			@Override
			public void onFailure(String error, SmsMessage message) {
				updateCheckStatusButton(storedMessage);
				loadLogAndGateways();
			}
		};
	}

	private SmsStatusListener resendListener() {
		// On success the returned message replaces storedMessage. On failure the error text is
		// shown, and updateButtons shows the resend button again if the message can still be sent.
		return new SmsStatusListener() {
			@Override
			public void onSuccess(SmsMessage message) {
				storedMessage = message;
				loadLogAndGateways();
				updateMailingForms(message);
				updateSentForm(message);
			}

			@Override
			public void onFailure(String error, SmsMessage message) {
				showErrorText(Dict.$("SmsMessageState.failedToSend"));
				updateButtons();
				loadLogAndGateways();
			}
		};
	}

	/**
	 * Only messages whose mailingId is 0 refresh open SentSmsForm windows; updateMailingForms
	 * handles all others, so each message refreshes one kind of form.
	 */
	private void updateSentForm(SmsMessage message) {
		if (message.message.mailingId != 0) {
			return;
		}
		FormManager.find(SentSmsForm.class).forEach(form -> form.update(message));
	}

	private void updateMailingForms(SmsMessage message) {
		if (message.message.mailingId == 0) {
			return;
		}
		FormManager.find(SmsMailingForm.class).forEach(form -> form.update(message));
		FormManager.find(SmsMailingCatalogForm.class).forEach(form -> form.update(false));
	}
}
