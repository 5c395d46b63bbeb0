/*
 * Shows a small popup in which the user writes one SMS to a single phone number and sends it
 * through the default SMS gateway. A caller constructs it and may set handlers and datasource
 * values or disable the template chooser. It then calls load or loadTemplate, which fetch
 * templates, the signature and contact info on a background worker, and finally calls show. A
 * chosen template is evaluated by Processor against the merged datasource and recipient values and
 * written into the text area. send looks up the gateway in the background and passes a Message to
 * SmsSender, together with the intrinsic message of the last applied template.
 */
package mailing;

import agent.order.Sex;

import base.util.PhoneParser;

import bl.ConfigurationDao;
import bl.calc.Processor;

import com.google.common.collect.Maps;

import common.base.util.Match;
import common.db.Conn;
import common.swing.component.MyFlatButton;
import common.swing.component.MyLabel;
import common.swing.component.MyTextArea;
import common.swing.form.FormBuilder;
import common.swing.quickedit.QuickEdit;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;
import common.swing.window.Dialogs;

import core.AppCore;

import customer.model.BaseCustomer;

import forms.FormManager;

import java.awt.Component;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import mailing.dao.ContactInfoDao;
import mailing.dao.MessageTemplatesDao;
import mailing.dao.SmsGatewayDao;
import mailing.model.ContactInfo;
import mailing.model.IntrinsicMessage;
import mailing.model.MessageContext;
import mailing.model.MessageTemplate;
import mailing.model.MessageType;
import mailing.model.SmsRecipient;

import sms.model.Message;

import util.Log;
import util.Messenger;

public class SendSmsPopup {
	MyTextArea message = MyTextArea.create(7);
	/**
	 * Starts with a no-op click action; load later replaces it with a template menu or a "no
	 * templates" notice, and enables the button.
	 */
	MyFlatButton templateButton = Swing.lookupFlatButton(() -> {});
	private final String phone;
	private final Supplier<Conn> conn;
	private final Component parent;
	private final String messageText;
	private final Optional<BaseCustomer> customer;

	/**
	 * Signature and contactInfo stay at these defaults until a load finishes; setTemplate reads
	 * them, so a template applied before then uses the empty values.
	 */
	private String signature = "";
	private ContactInfo contactInfo = ContactInfo.empty();
	private boolean templateChooserDisabled;
	private Map<String,Object> datasourceValues = Collections.emptyMap();
	private Runnable onSentHandler = () -> {};
	private Runnable onDiscardHandler = () -> {};
	/**
	 * Set by setTemplate to the applied template's intrinsic message and passed into every Message
	 * built by send.
	 */
	private Optional<IntrinsicMessage> intrinsicMessage = Optional.empty();

	public SendSmsPopup(String phone, String messageText, Optional<BaseCustomer> customer, Supplier<Conn> conn, Component parent) {
		this.phone = phone;
		this.messageText = messageText;
		this.customer = customer;
		this.conn = conn;
		this.parent = parent;
	}

	/**
	 * Does nothing when the phone fails the SMS check. The text area is editable only when the SMS
	 * feature is on, and the template button appears only if disableTemplateChooser was called
	 * beforehand.
	 */
	public void show(QuickEdit.Position position) {
		if (!checkPhone())
			return;
		message.setEditable(AppCore.featuresSms());
		message.setEnabled(AppCore.featuresSms());
		message.setText(messageText);
		FormBuilder form = new FormBuilder("$field");

		form.compositeField(MyLabel.create(Dict.$("message")).grayed(),
				FormBuilder.conditional(!templateChooserDisabled, templateButton));
		form.setRowGap("2px");
		form.panel(message);

		// Returns the prompt text while the message is empty, which keeps QuickEdit from calling
		// send with no text.
		Supplier<Optional<String>> validation = () -> {
			if (message.text().isEmpty())
				return Optional.of(Dict.$("msg.inputMessage"));
			return Optional.empty();
		};
		QuickEdit.builder(form, parent, this::send)
				.onDiscard(() -> onDiscardHandler.run())
				.firstField(message).position(position).width(300).validation(validation)
				.buttonLabel(Dict.$("send")).show();
	}

	private boolean checkPhone() {
		if (PhoneParser.isInvalidForSms(phone)) {
			Messenger.message(Dict.$("msg.invalidPhoneForSms"), parent);
			return false;
		}
		return true;
	}

	/**
	 * Captures the text on the UI thread before the worker starts, then fetches the default
	 * gateway off the UI thread. With no gateway it tells the user and opens the SMS settings form
	 * only when the user may view it; a failed lookup is logged and reported.
	 */
	private void send() {
		if (!AppCore.featuresSms()) {
			Messenger.message(common.base.dict.Dict.getBase().get("message.proOnly"));
			return;
		}
		String text = message.text();
		MySwingWorker.exec(() -> SmsGatewayDao.getDefaultSmsGateway(conn.get()))
		.onSuccess(gateway -> Match.match(gateway)
			.some(g -> {
				// Checks the feature flag a second time once the gateway has arrived.
				if (AppCore.featuresSms()) {
					// Without a customer the message carries id 0 and an empty recipient name.
					int id = this.customer.map(c -> c.id).orElse(0);
					String name = this.customer.map(c -> c.name).orElse("");
					Message message = new Message(phone, text, Optional.empty(), 0,
							name, id, intrinsicMessage);
					new SmsSender(g).onSent(onSentHandler).send(message);
				} else {
					Messenger.message(common.base.dict.Dict.getBase().get("message.proOnly"));
				}
			})
			.none(() -> {
				Messenger.message(Dict.$("msg.noDefaultSmsGateway"), parent);
				if (AppCore.accessControl().canView("sms_settings"))
					FormManager.open("sms_settings");
			})).onFailure(e -> {
				Log.write(e);
				Messenger.error(Dict.$("error.load"), parent);
			});
	}

	/**
	 * Returns this so it can be chained after the constructor; onDiscard has no return value.
	 */
	public SendSmsPopup onSent(Runnable onSent) {
		this.onSentHandler = onSent;
		return this;
	}

	/**
	 * Must be called before show, because show reads the flag only while building the form.
	 */
	public void disableTemplateChooser() {
		templateChooserDisabled = true;
	}

	/**
	 * These values go into the template map first, so recipient values with the same key replace
	 * them.
	 */
	public void setDatasourceValues(Map<String, Object> values) {
		this.datasourceValues = values;
	}

	/**
	 * Result of the load worker, moved to the UI thread in one object.
	 */
	public final static class Data {
		public final List<MessageTemplate> templates;
		public final String signature;
		public final Optional<ContactInfo> contactInfo;

		public Data(List<MessageTemplate> templates, String signature,
				Optional<ContactInfo> contactInfo) {
			this.templates = templates;
			this.signature = signature;
			this.contactInfo = contactInfo;
		}
	}

	/**
	 * Result of the loadTemplate worker: one optional template instead of a list.
	 */
	public final static class SingleData {
		public final Optional<MessageTemplate> template;
		public final String signature;
		public final Optional<ContactInfo> contactInfo;

		public SingleData(Optional<MessageTemplate> template, String signature,
				Optional<ContactInfo> contactInfo) {
			this.template = template;
			this.signature = signature;
			this.contactInfo = contactInfo;
		}
	}

	/**
	 * Loads one SMS template by id, plus the signature and the current user's contact info. On
	 * success it stores both and applies the template if one was found; a missing template leaves
	 * the text unchanged. There is no failure handler.
	 */
	public void loadTemplate(int id) {
		MySwingWorker.exec(() -> {
			Optional<MessageTemplate> template = MessageTemplatesDao.loadSmsTemplate(id, conn.get());
			String signature = ConfigurationDao.getString("sms_signature", conn.get());
			Optional<ContactInfo> contactInfo = ContactInfoDao.getContactInfo(AppCore.currentUser(), conn.get());
			return new SingleData(template, signature, contactInfo);
		}).onSuccess(data -> {
			signature = data.signature;
			contactInfo = data.contactInfo.orElse(ContactInfo.empty());
			if (data.template.isPresent())
				setTemplate(data.template.get());
		});
	}

	/**
	 * Intrinsic-message templates are always looked up in the Customer context.
	 */
	public void load(IntrinsicMessage intrinsicMessage) {
		load(Optional.of(intrinsicMessage), Optional.of(MessageContext.Customer));
	}

	public void load(MessageContext context) {
		load(Optional.empty(), Optional.of(context));
	}

	/**
	 * When an intrinsic message is given, the template list is used unfiltered; otherwise
	 * templateFilter drops some kinds. An empty list makes the button show a notice. With an
	 * intrinsic message, the first template is applied only if the popup opened with empty text.
	 * In all other cases the button gets a menu. The button is enabled in every branch.
	 */
	private void load(Optional<IntrinsicMessage> intrinsicMessage, Optional<MessageContext> context) {
		MySwingWorker.exec(() -> {
			List<MessageTemplate> templates = MessageTemplatesDao.loadSmsTemplates(context,
					Optional.empty(), intrinsicMessage, conn.get());
			if (!intrinsicMessage.isPresent()) {
				templates = templates.stream()
						.filter(templateFilter())
						.collect(Collectors.toList());
			}
			String signature = ConfigurationDao.getString("sms_signature", conn.get());
			Optional<ContactInfo> contactInfo = ContactInfoDao.getContactInfo(AppCore.currentUser(), conn.get());
			return new Data(templates, signature, contactInfo);
		}).onSuccess(data -> {
			signature = data.signature;
			contactInfo = data.contactInfo.orElse(ContactInfo.empty());
			List<MessageTemplate> templates = data.templates;
			if (data.templates.isEmpty()) {
				templateButton.onClick(() -> Dialogs.message(
						Dict.$("msg.noMailingTemplates"), message));
			} else if (intrinsicMessage.isPresent()) {
				if (messageText.isEmpty())
					setTemplate(data.templates.get(0));
			} else {
				SmsMessageControls.createTemplateMenu(templates, templateButton, this::setTemplate);
			}
			templateButton.setEnabled(true);
		});
	}

	/**
	 * Keeps a template unless its type is Greeting or its intrinsic message is PassportExpire or
	 * MeetingReminder.
	 */
	private Predicate<MessageTemplate> templateFilter() {
		return t -> t.type != MessageType.Greeting &&
				t.intrinsicMessage != IntrinsicMessage.PassportExpire &&
				t.intrinsicMessage != IntrinsicMessage.MeetingReminder;
	}

	/**
	 * Without a customer, the recipient is built from the phone alone, with undefined sex and the
	 * current user. The recipient's datasource is put into the map after datasourceValues, so if
	 * both hold key k with 1 and 2, the template sees 2. Any exception is swallowed, which leaves
	 * the text and intrinsicMessage as they were.
	 */
	private void setTemplate(MessageTemplate t) {
		try {
			SmsRecipient r = customer
					.map(SmsRecipient::from)
					.orElseGet(() -> new SmsRecipient(phone, "", Sex.Undefined, AppCore.currentUser(), 0));
			// substitute the signature placeholder before evaluating the template
			String template = t.template.replace("[Подпись]", signature);
			Map<String, Object> values = Maps.newHashMap();
			values.putAll(datasourceValues);
			values.putAll(r.datasource(contactInfo));
			String calculated = Processor.calculate(template, values).trim();
			message.setText(calculated);
			intrinsicMessage = Optional.of(t.intrinsicMessage);
		} catch (Exception e) {}
	}

	public String getMessageText() {
		return message.text();
	}

	public void onDiscard(Runnable onDiscard) {
		this.onDiscardHandler = onDiscard;
	}
}
