/*
 * Edits one user's mail account: address, signature, login, password, and incoming and outgoing
 * server settings. putData copies a UserEmailSettings into the fields and decrypts the password.
 * getData rebuilds the object from the fields and encrypts the password again. The base form works
 * with dao, required and inputVerifiers around these two methods. userId is kept from putData
 * because no field shows it.
 */
package mailing;

import com.google.common.collect.ImmutableList;

import common.base.util.Log;
import common.beans.InputVerifier;
import common.beans.RequiredField;
import common.beans.TextInputVerifier;
import common.mail.model.MailServerSettings;
import common.mail.model.UserEmailSettings;
import common.swing.component.MyCheckbox;
import common.swing.component.MyTextArea;
import common.swing.component.field.MyTextField;
import beans.field.NumberField;
import common.swing.component.field.PasswordField;
import common.swing.form.FormBuilder;

import core.forms.FastForm;

import dao.Dao;

import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextField;

import mail.MailPasswordEncrypter;

import mailing.dao.UserEmailSettingsDao;

import util.StringEncrypter;

public class UserEmailSettingsForm extends FastForm.Simple<UserEmailSettings> {

	MyTextField email = MyTextField.create();
	MyTextArea signature = MyTextArea.create(3);
	MyTextField account = MyTextField.create();
	JTextField password = new PasswordField();
	MyTextField outgoingServerAddress = MyTextField.create();
	NumberField outgoingServerPort = new NumberField();
	MyCheckbox outgoingServerSsl = MyCheckbox.create("SSL");
	MyTextField incomingServerAddress = MyTextField.create();
	NumberField incomingServerPort = new NumberField();
	MyCheckbox incomingServerSsl = MyCheckbox.create("SSL");
	MyCheckbox sendCopyToMyself = MyCheckbox.create(Dict.$("sendCopyToMyself"));

	/**
	 * Both verifiers allow only the characters listed in the pattern and report the shared
	 * verifier message.
	 */
	private TextInputVerifier emailValidator = new TextInputVerifier("a-zA-Z0-9_@%.\\-", Dict.$("message.verifierError")).install(email);
	private TextInputVerifier accountValidator = new TextInputVerifier("a-zA-Z0-9_@%.\\-", Dict.$("message.verifierError")).install(account);

	/**
	 * Holds the owner from the last putData so that getData writes it back unchanged; it is 0
	 * before any putData.
	 */
	private int userId;

	@Override
	public JPanel build() {
		// Three columns: labels, gap, fields. nextColumn places the copy checkbox under the
		// signature field with no label, and each port field shares its row with its SSL checkbox.
		FormBuilder b = new FormBuilder("$label, $lcgap, $field");

		b.field(label("email"), email);
		b.field(label("signature"), signature);
		b.nextColumn();
		b.field(sendCopyToMyself);

		b.separator(Dict.$("account"));
		b.field(label("login"), account);
		b.field(label("password"), password);

		b.separator(Dict.$("outgoingMailServer"));
		b.field(label("address"), outgoingServerAddress);
		b.complexField(label("port"), outgoingServerPort, 15, outgoingServerSsl);

		b.separator(Dict.$("incomingMailServer"));
		b.field(label("address"), incomingServerAddress);
		b.complexField(label("port"), incomingServerPort, 15, incomingServerSsl);

		b.separator();
		b.buttons(saveButton(), cancelButton());

		return b.getPanel();
	}

	@Override
	protected UserEmailSettings getData() {
		// id() comes from the base form. The constructor takes the incoming server before the
		// outgoing one.
		return new UserEmailSettings(id(), userId, email.text(), account.text(), encryptedPassword(),
				new MailServerSettings(incomingServerAddress.text(), incomingServerPort.getInt(), incomingServerSsl.isSelected()),
				new MailServerSettings(outgoingServerAddress.text(), outgoingServerPort.getInt(), outgoingServerSsl.isSelected()),
				signature.text(), sendCopyToMyself.isSelected());
	}

	@Override
	protected void putData(UserEmailSettings settings) {
		userId = settings.userId;
		email.setText(settings.email);
		account.setText(settings.account);
		// A password that cannot be decrypted shows as an empty field.
		password.setText(decrypt(settings.password));
		incomingServerAddress.setText(settings.incomingMailServer.address);
		incomingServerPort.setInt(settings.incomingMailServer.port);
		incomingServerSsl.setSelected(settings.incomingMailServer.ssl);
		outgoingServerAddress.setText(settings.outgoingMailServer.address);
		outgoingServerPort.setInt(settings.outgoingMailServer.port);
		outgoingServerSsl.setSelected(settings.outgoingMailServer.ssl);
		signature.setText(settings.signature);
		sendCopyToMyself.setSelected(settings.sendCopyToMyself);
	}

	/**
	 * If encryption fails, the error is logged and an empty string is returned as the password.
	 */
	private String encryptedPassword() {
		String pwd = "";
		try {
			pwd = MailPasswordEncrypter.encrypt(password.getText());
		} catch (StringEncrypter.EncryptionException e) {
			Log.write(e);
		}
		return pwd;
	}

	private String decrypt(String pwd) {
		try {
			return MailPasswordEncrypter.decrypt(pwd);
		} catch (StringEncrypter.EncryptionException e) {
			Log.write(e);
		}
		return "";
	}

	@Override
	protected Dao<UserEmailSettings> dao() {
		return new UserEmailSettingsDao();
	}

	@Override
	protected List<RequiredField> required() {
		// Email, login and password must be filled before saving; the password check applies to
		// the plain-text field.
		return ImmutableList.of(req(email, Dict.$("email")), req(account, Dict.$("login")), req(password, Dict.$("password")));
	}

	@Override
	protected List<InputVerifier> inputVerifiers() {
		return ImmutableList.of(emailValidator, accountValidator);
	}

	@Override
	public int getMinWidth() {
		return 400;
	}
}
