/*
 * Edits a linked SMS gateway's credentials, sender ID and default flag, and can send a test
 * message. The gateway type comes from the "gateway" form param for new records, or from putData
 * for existing ones. Its auth kind decides both which credential fields build shows and which
 * fields required demands, so gateway must be set before either runs. The test phone is loaded at
 * init and saved when it has changed, both on a test send and when the record is stored.
 */
package mailing;

import base.util.PhoneFormatter;
import base.util.PhoneParser;
import base.util.PhoneParts;

import com.google.common.collect.ImmutableList;

import common.base.util.Log;
import common.beans.RequiredField;
import common.db.Conn;
import common.swing.component.MyButton;
import common.swing.component.MyCheckbox;
import common.swing.component.MyLabel;
import common.swing.component.field.MyTextField;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.Swing;

import core.forms.FastForm;

import customer.CustomerForm;

import dao.Dao;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextArea;

import mailing.dao.SmsGatewayDao;
import mailing.model.SmsGateway;
import mailing.model.SmsMessageState;

import sms.dao.SmsMessageDao;
import sms.model.LinkedSmsGateway;
import sms.model.SmsMessage;

import util.AppStarter;

public class SmsGatewayForm extends FastForm.Simple<LinkedSmsGateway> {
	MyLabel smsGatewayLabel = label().bold();
	MyCheckbox defaultCheckbox = MyCheckbox.create(Dict.$("main"));
	MyButton testButton = buttonDict("testSmsGateway", this::testSmsGateway);
	MyLabel testStatusLabel = label().foreground(Colors.MILD_BLUE_DARKER);
	JButton smsGatewayInstructionLink = Swing.linkButton(Dict.$("smsGatewayInstruction"), this::showInstruction);
	MyTextField apiKeyField = textField().maxLength(255);
	MyTextField user = textField().maxLength(63);
	MyTextField password = textField().maxLength(255);
	MyTextField senderField = textField().maxLength(15);
	MyTextField phoneField = textField().maxLength(25);
	/**
	 * Null until init finds the "gateway" param or putData runs; build, required and the test all
	 * dereference it.
	 */
	private SmsGateway gateway;
	/**
	 * The test phone as loaded, compared with the field so an unchanged phone is not written
	 * again.
	 */
	private String loadedTextPhone = "";
	JTextArea testErrorArea = Swing.createAreaLabel();
	
	@Override
	public int getMinWidth() { return 420; }
	
	@Override
	protected JComponent build() {
		FormBuilder form = new FormBuilder("$label, $lcgap, $field");
		form.field(label("smsGateway"), smsGatewayLabel);
		form.nextColumn();
		form.field(defaultCheckbox);
		form.separator();
		
		form.firstColumn();
		// There are three layouts: API key only, user plus API key, or otherwise user plus
		// password.
		if (gateway.isApiKeyAuth()) {
			form.field(label("apiKey"), apiKeyField);
		} else if (gateway.isUserAndApiAuth()) {
			form.field(label("user"), user);
			form.field(label("apiKey"), apiKeyField);
		} else {
			form.field(label("user"), user);
			form.field(label("password"), password);
		}
		form.field(MyLabel.create("Sender ID"), senderField);
		form.field(label("testPhone"), phoneField);
		form.nextColumn();
		form.setRowHeight("23px");
		// The test button and the status label share one cell; sendTestMessage and the failure
		// callback switch which of them is visible.
		form.compositeField(FormBuilder.combineShowingFirst(testButton), testStatusLabel);
		form.field(testErrorArea);
		form.separator();
		form.panel(messageLabel(), FormBuilder.GLUE, saveButton(), cancelButton());

		return form.getPanel();
	}
	
	@Override
	protected void formOpened() {
		resize();
	}
	
	@Override
	protected void init() {
		smsGatewayInstructionLink.setForeground(Colors.MILD_BLUE);
		testErrorArea.setForeground(Colors.RED);
		testErrorArea.setVisible(false);
		if (formContext.containsParam("gateway")) {
			gateway = (SmsGateway) formContext.getParam("gateway");
			smsGatewayLabel.setText(gateway.title());
		}
		// Applies the customer phone pattern to the test phone field.
		PhoneFormatter.install(phoneField, CustomerForm.phonePattern());
		loadSmsTestPhone();
	}

	@Override
	protected void initNew() {
		if (formContext.containsParam("default"))
			defaultCheckbox.check();
	}

	/**
	 * Passes every credential field whatever the auth kind, so hidden fields keep the values
	 * putData set.
	 */
	@Override
	protected LinkedSmsGateway getData() {
		return new LinkedSmsGateway(id(), gateway, apiKeyField.text(), user.text(),
				password.text(), senderField.text(), defaultCheckbox.isSelected());
	}

	private void loadSmsTestPhone() {
		exec(() -> SmsMessageDao.loadTestPhone(conn()))
		.onSuccess(phone -> {
			loadedTextPhone = phone;
			phoneField.setText(phone);
		});
	}

	@Override
	protected void putData(LinkedSmsGateway gateway) {
		apiKeyField.setText(gateway.params.apiKey);
		user.setText(gateway.params.user);
		password.setText(gateway.params.password);
		senderField.setText(gateway.params.sender.orElse(""));
		this.gateway = gateway.gateway;
		smsGatewayLabel.setText(this.gateway.title());
		defaultCheckbox.setSelected(gateway.isDefaultGateway);
	}

	@Override
	protected Dao<LinkedSmsGateway> dao() {
		return new SmsGatewayDao();
	}

	/**
	 * Saves a changed test phone on the same connection, before the gateway record itself.
	 */
	@Override
	protected int storeInDatabase(LinkedSmsGateway t, Conn conn) throws SQLException {
		saveTestPhone(conn);
		return super.storeInDatabase(t, conn);
	}

	/**
	 * Writes only when the field differs from the loaded value; for example, a loaded "" with an
	 * empty field causes no write.
	 */
	private void saveTestPhone(Conn conn) throws SQLException {
		if (!loadedTextPhone.equals(phoneField.text()))
			SmsMessageDao.saveTestPhone(phoneField.text(), conn);
	}
	
	/**
	 * Uses the form's own connection and logs SQL errors instead of throwing, so the test send
	 * goes ahead even if saving the phone fails.
	 */
	private void saveTestPhone() {
		try {
			saveTestPhone(conn());
		} catch (SQLException e) {
			Log.write(e);
		}
	}

	/**
	 * Mirrors the branches in build, so every shown credential field is required.
	 */
	@Override
	protected List<RequiredField> required() {
		if (gateway.isApiKeyAuth())
			return Collections.singletonList(req(apiKeyField, Dict.$("apiKey")));
		else if (gateway.isUserAndApiAuth())
			return ImmutableList.of(req(user, Dict.$("user")),
					req(apiKeyField, Dict.$("apiKey")));
		else
			return ImmutableList.of(req(user, Dict.$("user")),
					req(password, Dict.$("password")));
	}
	
	private void showInstruction() {
		AppStarter.openInBrowser("https://docs.example/agent/doc/sms/gateway/" + gateway.cname());
	}

	/**
	 * Rejects an empty or SMS-invalid phone with a message. Otherwise it saves the phone and sends
	 * to its SMS form; if parsing yields nothing, an empty string is sent.
	 */
	private void testSmsGateway() {
		String phone = phoneField.text();
		if (phone.isEmpty()) {
			showMessageText(Dict.$("msg.inputTestPhone"));
		} else if (PhoneParser.isInvalidForSms(phone)) {
			showMessageText(Dict.$("msg.invalidPhoneForSms"));
		} else {
			saveTestPhone();
			sendTestMessage(PhoneParser.parsePhone(phone).map(PhoneParts::sms).orElse(""));
		}
	}

	/**
	 * Switches the UI to a sending state. It then builds an unsaved gateway with id 0 from the
	 * current field values, so the test uses credentials that have not been stored. Callbacks are
	 * ignored once the form is hidden. On success the label shows the state and turns green only
	 * for Delivered; on failure the test button and the error text come back.
	 */
	private void sendTestMessage(String phone) {
		testStatusLabel.setVisible(true);
		testStatusLabel.setText(Dict.$("sendingSms"));
		testStatusLabel.foreground(Colors.MILD_BLUE_DARKER);
		testButton.setVisible(false);
		testErrorArea.setVisible(false);
		resize();
		LinkedSmsGateway g = new LinkedSmsGateway(0, gateway, apiKeyField.text(),
				user.text(), password.text(), senderField.text(),
				defaultCheckbox.isSelected());
		SmsStatusListener l = new SmsStatusListener() {
			@Override
			public void onSuccess(SmsMessage message) {
				if (!isVisible())
					return;
				testStatusLabel.setText(message.state.label);
				if (message.state == SmsMessageState.Delivered)
					testStatusLabel.foreground(Colors.DARK_GREEN);
			}
			@Override
			public void onFailure(String error, SmsMessage message) {
				if (!isVisible())
					return;
				testStatusLabel.setVisible(false);
				testButton.setVisible(true);
				testErrorArea.setText(error);
				testErrorArea.setVisible(true);
				resize();
			}
		};
		new SmsSender(g, l).send(phone, "Тестовое сообщение");
	}
}
