/*
 * Reports SMS sending outcomes to the user in the main form's info area and keeps an open sent-SMS
 * form current. Each callback picks a localized text and color from the result and shows it for 5
 * units through the main form. It then refreshes the first open SentSmsForm. Failures show a red
 * link button instead, which opens the SMS message catalog and clears the info area.
 */
package mailing;

import common.swing.component.MyLinkButton;
import common.swing.util.Colors;

import core.forms.AbstractMainForm;

import forms.FormContext;
import forms.FormManager;

import java.awt.Color;

import mailing.model.SmsMessageState;

import sms.model.SmsMessage;

public class SmsInformer implements SmsStatusListener {

	@Override
	public void onSuccess(SmsMessage message) {
		// States other than Accepted, Sent and Delivered show nothing, but the sent-SMS form is
		// still refreshed below.
		if (message.state == SmsMessageState.Accepted) {
			showInfo("smsAccepted", Colors.MILD_BLUE_DARKER);
		} else if (message.state == SmsMessageState.Sent) {
			showInfo("smsSent", Colors.MILD_BLUE_DARKER);
		} else if (message.state == SmsMessageState.Delivered) {
			showInfo("smsDelivered", Colors.DARK_GREEN);
		}
		updateSentSmsForm();
	}

	public void onSuccess(int total, int sentCount, int deliveredCount, int failed) {
		// The checks run in this order, so a total of 10 with 4 sent and 6 delivered reports "4
		// sent". If neither sum matches, for example because some messages failed, no info is
		// shown.
		if (sentCount + deliveredCount == total) {
			showInfo("smsNumberSent", sentCount, Colors.MILD_BLUE_DARKER);
		} else if (deliveredCount == total) {
			showInfo("smsNumberDelivered", deliveredCount, Colors.DARK_GREEN);
		}
		updateSentSmsForm();
	}

	@Override
	public void onFailure(String error, SmsMessage message) {
		showError(Dict.$("smsError"));
		updateSentSmsForm();
	}

	protected void updateSentSmsForm() {
		FormManager.self().getOpenedForms().stream()
				.filter(form -> form instanceof SentSmsForm).map(form -> (SentSmsForm) form)
				.findFirst().ifPresent(SentSmsForm::update);
	}

	private AbstractMainForm mainForm() {
		return FormManager.self.getMainForm();
	}

	private void showInfo(String tag, Color color) {
		mainForm().showInfoAndHideIn(5, Dict.$(tag), color);
	}

	protected void showInfo(String tag, int count, Color color) {
		mainForm().showInfoAndHideIn(5, Dict.$(tag, count), color);
	}

	protected void showError(String error) {
		MyLinkButton button = MyLinkButton.linkButton(error, this::showSentSms).foreground(Colors.RED);
		mainForm().showInfo(button);
	}

	private void showSentSms() {
		FormManager.openCatalog("sms_message", new FormContext());
		mainForm().hideInfo();
	}

}
