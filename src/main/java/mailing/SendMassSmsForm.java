/*
 * Builds a Swing form that turns one SMS template into a personalised message for each recipient,
 * then lets the user review, schedule, export, test-send or mass-send those messages. On init the
 * form reads its parameters and fills the recipient list. It then loads templates, the signature,
 * manager contact info and gateways, and applies them in a success callback. Each composed message
 * is cached in the messages map keyed by recipient. Changing the template recomposes the current
 * recipient at once and the others inside an exec block. The text shown for the selected recipient
 * lives only in messageField until flushCurrentRecipient copies it into the map, so every switch,
 * export, test and send flushes first.
 */
package mailing;

import agent.order.Sex;

import beans.field.DateField;

import bl.ConfigurationDao;
import bl.calc.Processor;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import common.base.Money;
import common.base.StreamUtils;
import common.base.date.DateUtils;
import common.base.util.Match;
import common.swing.component.MyFlatButton;
import common.swing.component.MyLabel;
import common.swing.component.MySplitButton;
import common.swing.component.MyTextArea;
import common.swing.component.field.MyTextField;
import common.swing.component.field.TimeField;
import common.swing.component.list.MyList;
import common.swing.component.radio.MyRadioButton;
import common.swing.component.table.ColumnValueAdapter;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.quickedit.QuickEdit;
import common.swing.util.Colors;
import common.swing.util.Swing;
import common.swing.window.Dialogs;
import common.swing.window.QuickEditCallback;

import core.AppCore;
import core.forms.FireOnClose;
import core.forms.Form;
import core.model.TourfxFeature;
import core.model.User;

import forms.FormManager;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

import mailing.dao.ContactInfoDao;
import mailing.dao.MessageTemplatesDao;
import mailing.dao.SmsGatewayDao;
import mailing.model.ContactInfo;
import mailing.model.IntrinsicMessage;
import mailing.model.MessageContext;
import mailing.model.MessageTemplate;
import mailing.model.MessageType;
import mailing.model.SmsRecipient;

import report.output.ExcelTable;
import report.output.ExcelTableExporter;

import sms.SmsGatewayApi;
import sms.dao.SmsMessageDao;
import sms.model.LinkedSmsGateway;
import sms.model.Message;

import util.Log;
import util.Messenger;

public class SendMassSmsForm extends Form implements FireOnClose {
	private static ImageIcon clockIcon = new ImageIcon(SendMassSmsForm.class.getResource("resources/icons/clock-gray.png"));
	private ImageIcon excelIcon = icon("file-excel-o.png");
	private static final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("dd.MM");
	private static final DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("HH:mm");
	MyList<SmsRecipient> recipientList = MyList.create();
	MyTextField nameField = MyTextField.create().ru().maxLength(255);
	MyTextArea templateField = MyTextArea.create(5);
	MyTextArea messageField = MyTextArea.create(3);
	MyFlatButton selectTemplateButton = Swing.lookupFlatButton(() -> {}).disabled();
	MyLabel symbolCountLabel = MyLabel.create().grayed();
	MyLabel sendingTimeLabel = MyLabel.create(Dict.$("sendImmediately")).grayed();
	JButton sendingOptionsButton = Swing.flatButton(clockIcon, "", this::showSendingOptions);
	JButton exportToExcelButton = buttonDict(excelIcon, "export", this::exportToExcel).unfocusable();
	MySplitButton sendButton = MySplitButton.splitButton(Dict.$("send"), this::send, testSendingItem());
	MyLabel totalLabel = MyLabel.create().grayed();

	/**
	 * Volatile because composeMessage reads it, through the template replace, from code run inside
	 * an exec block.
	 */
	private volatile String signature = "";
	private MessageTemplate currentTemplate = MessageTemplate.none();
	/**
	 * Keyed by manager id; datasource falls back to ContactInfo.empty() for managers missing here.
	 */
	private volatile Map<Integer, ContactInfo> contactInfoMap = Collections.emptyMap();
	/**
	 * One composed message per recipient; it holds the user's manual edits once flushed.
	 * updateTotal and updateBalanceForeground count only the valid entries.
	 */
	private final Map<SmsRecipient, Message> messages = Maps.newHashMap();
	/**
	 * Set while recipientChanged runs, so a selection event raised during its own updates is
	 * ignored instead of flushing half-updated state.
	 */
	private boolean recipientLock;
	/**
	 * Starts with an empty full name, so flushCurrentRecipient stores nothing for this placeholder
	 * before a real recipient is selected.
	 */
	private SmsRecipient currentRecipient = new SmsRecipient("", "", Sex.Undefined, User.undefined(), 0);
	/**
	 * In normal mode a single schedule applied to every message at send time; in birthday mode it
	 * mirrors the selected recipient's own datetime.
	 */
	private Optional<LocalDateTime> scheduledOn = Optional.empty();
	private Optional<LinkedSmsGateway> defaultSmsGateway = Optional.empty();
	private static int liteTestLimit = 1;
	private Optional<IntrinsicMessage> intrinsicMessage = Optional.empty();
	private Optional<Money> balance = Optional.empty();
	private MyLabel balanceLabel = MyLabel.create();

	@Override
	public int getMinWidth() {
		return 600;
	}

	@Override
	public int getMinHeight() {
		return 410;
	}

	@Override
	protected JComponent build() {
		// The sending-options button sits on the name row normally but moves to the message row in
		// birthday mode, via the two conditional placements below.
		FormBuilder builder = new FormBuilder("fill:220px, $lcgap, $field");
		builder.panel(recipientList, 1, 6);
		builder.nextColumn();
		builder.compositeField(
				label("name").grayed(),
				FormBuilder.GLUE,
				FormBuilder.conditional(!birthdayMode(), sendingOptionsButton, 1, sendingTimeLabel));
		builder.setRowGap(birthdayMode() ? "3px" : "1px");
		builder.field(nameField, 1);
		builder.setRowGap("6px");
		builder.compositeField(
				label("template").grayed(),
				selectTemplateButton);
		builder.setRowGap("1px");
		builder.panel(templateField, 1);
		builder.compositeField(
				label("message").grayed(),
				20,
				FormBuilder.conditional(birthdayMode(), sendingOptionsButton, 1, sendingTimeLabel),
				FormBuilder.GLUE,
				FormBuilder.RELATED_GAP,
				symbolCountLabel);
		builder.setRowGap("2px");
		builder.setRowSpec("fill:120px");
		builder.panel(messageField, 1);
		builder.panel(ComponentBar.bar(
				exportToExcelButton,
				FormBuilder.UNRELATED_GAP,
				balanceLabel,
				messenger.getLabel(),
				FormBuilder.GLUE,
				totalLabel,
				FormBuilder.UNRELATED_GAP,
				sendButton,
				FormBuilder.UNRELATED_GAP,
				closeButton()).disableGapUpdate());
		return builder.getPanel();
	}

	@Override
	protected void init() {
		// Recipients whose number fails hasCorrectNumber are drawn in red; smsMessages later drops
		// them from export and sending.
		recipientList.setItemRendererHandler((label, recipient) ->
				label.setForeground(recipient.hasCorrectNumber() ? Color.BLACK : Colors.RED));
		recipientList.onSelect(this::recipientChanged);
		recipientList.onRightClick(this::showRecipientContextMenu);
		templateField.onChange(text -> changeMessage());
		messageField.onChange(text -> updateSymbolCount());

		List<SmsRecipient> recipients = Collections.emptyList();
		if (formContext.containsParam("recipients")) {
			recipients = formContext.getParam("recipients");
		}
		// An empty recipient list is replaced by one placeholder entry so the list always has an
		// item to select.
		if (recipients.isEmpty()) {
			recipients = Collections.singletonList(new SmsRecipient("", Dict.$("empty"), Sex.Undefined, User.undefined(), 0));
		}
		recipientList.addAll(recipients);
		recipientList.selectFirstItem();

		// Defaults to the Customer context when the caller passes none, so template loading always
		// gets a context.
		Optional<MessageContext> messageContext = Optional.of(MessageContext.Customer);
		if (formContext.containsParam("message-context")) {
			messageContext = Optional.of(formContext.getParam("message-context"));
		}

		Optional<MessageType> messageType = Optional.empty();
		if (formContext.containsParam("message-type")) {
			messageType = Optional.of(formContext.getParam("message-type"));
		}

		if (formContext.containsParam("intrinsic-message")) {
			intrinsicMessage = Optional.of(formContext.getParam("intrinsic-message"));
		}

		Optional<Predicate<MessageTemplate>> templateFilter = Optional.empty();
		if (formContext.containsParam("template-filter")) {
			templateFilter = Optional.of(formContext.getParam("template-filter"));
		}

		if (formContext.containsParam("mailing-name")) {
			nameField.setText(formContext.getStringParam("mailing-name"));
		} else {
			nameField.setText(Dict.$("mailing") + " " + DateUtils.todayFormatted());
		}

		// Managers are deduplicated so contact info is fetched once per manager, however many
		// recipients share them.
		load(recipients.stream()
				.map(r -> r.manager)
				.distinct()
				.collect(Collectors.toList()),
				messageContext,
				messageType,
				intrinsicMessage,
				templateFilter);

		Swing.clipMinMargin(exportToExcelButton, sendButton);
		exportToExcelButton.setToolTipText(Dict.$("exportToExcel"));
		// Without the Sms feature the message text stays read-only; send, test and export also
		// return early in that case.
		messageField.setEditable(AppCore.featuresSms());
		messageField.setEnabled(AppCore.featuresSms());
		sendingOptionsButton.setFocusable(false);
	}

	@Override
	protected void formOpened() {
		requestBalance();
	}

	private boolean birthdayMode() {
		// Birthday mode switches scheduling from one form-wide time to a per-recipient time taken
		// from each message.
		return intrinsicMessage.isPresent() && intrinsicMessage.get() == IntrinsicMessage.HappyBirthday;
	}

	private JMenuItem testSendingItem() {
		return Swing.menuItem(Dict.$("sendTestMessage"), this::test);
	}

	private void recipientChanged(SmsRecipient recipient) {
		// The lock must be cleared in finally, otherwise an exception would block every later
		// selection change.
		if (recipientLock) {
			return;
		}
		recipientLock = true;
		try {
			// The old recipient's edited text is saved before currentRecipient is replaced;
			// reversing these two steps would store the edit under the new recipient.
			flushCurrentRecipient();
			currentRecipient = recipient;
			if (birthdayMode()) {
				// In birthday mode the schedule label follows the newly selected recipient's
				// message datetime.
				scheduledOn = messageOf(currentRecipient).datetime;
			}
			updateRecipient();
			updateMessage();
			updateScheduleTime();
		} finally {
			recipientLock = false;
		}
	}

	private void flushCurrentRecipient() {
		// Skips recipients with an empty full name, such as the initial placeholder, so no entry
		// is stored for them.
		if (currentRecipient.fullName.isEmpty()) {
			return;
		}
		messages.put(currentRecipient, currentMessage());
	}

	/**
	 * Immutable holder for everything loadTemplatesAndGateways fetches, handed as one value to the
	 * load success callback.
	 */
	public static final class Data {
		public final List<MessageTemplate> templates;
		public final String signature;
		public final Map<Integer, ContactInfo> contactInfo;
		public final List<LinkedSmsGateway> smsGateways;

		public Data(List<MessageTemplate> templates,
						String signature,
						Map<Integer, ContactInfo> contactInfo,
						List<LinkedSmsGateway> smsGateways) {
			this.templates = templates;
			this.signature = signature;
			this.contactInfo = contactInfo;
			this.smsGateways = smsGateways;
		}
	}

	private void load(List<User> managers,
										Optional<MessageContext> messageContext,
										Optional<MessageType> messageType,
										Optional<IntrinsicMessage> intrinsic,
										Optional<Predicate<MessageTemplate>> templateFilter) {
		load(() -> loadTemplatesAndGateways(managers, messageContext, messageType, intrinsic))
				.onSuccess(i -> {
					// Signature and contact info must be assigned before any template is applied,
					// because composeMessage reads both.
					signature = i.signature;
					contactInfoMap = i.contactInfo;
					// The first gateway flagged as default is cached here; send and test fetch it
					// again only when this stays empty.
					defaultSmsGateway = i.smsGateways.stream()
							.filter(gateway -> gateway.isDefaultGateway).findFirst();
					List<MessageTemplate> templates = filterTemplates(i.templates, templateFilter);
					JMenuItem saveChangesItem = Swing.menuItem(Dict.$("saveChangesOfTemplate"), () -> {});
					saveChangesItem.addActionListener(e -> saveTemplateChanges(templates, saveChangesItem));
					if (i.templates.isEmpty()) {
						selectTemplateButton.onClick(() -> Dialogs.message(Dict.$("msg.noMailingTemplates"), getComponent()));
					} else {
						SmsMessageControls.createTemplateMenu(
								templates,
								selectTemplateButton,
								saveChangesItem,
								this::setTemplate,
								this::saveNewTemplate);
					}
					bind(saveChangesItem, templateField);
					selectTemplateButton.setEnabled(true);
					// With exactly one template left after filtering, it is applied right away so
					// the user does not need to pick it.
					if (templates.size() == 1) {
						setTemplate(templates.get(0));
					}
					SmsMessageControls.addGatewaysToSendButton(i.smsGateways, sendButton, true, this::send);
				});
	}

	private void bind(JMenuItem saveChangesItem, MyTextArea textArea) {
		textArea.onChange(text -> updateSaveChangesItem(saveChangesItem, text));
	}

	private void updateSaveChangesItem(JMenuItem saveChangesItem, String text) {
		// Enabled only when the text is non-empty, a template is selected, and the text differs
		// from that template's stored text.
		saveChangesItem.setEnabled(!text.isEmpty()
				&& currentTemplate != MessageTemplate.none()
				&& !text.equals(currentTemplate.template));
	}

	private void saveNewTemplate(MessageType messageType) {
	}

	private void saveTemplateChanges(List<MessageTemplate> templates, JMenuItem saveChangesItem) {
		String text = templateField.text();
		execute(() -> MessageTemplatesDao.saveTemplateText(text, currentTemplate.id, conn()))
				.onSuccess(i -> {
					// On success the current template and a rebuilt copy of the list take the new
					// text, so the menu and the change check compare against the saved version.
					currentTemplate = currentTemplate.withText(text);
					List<MessageTemplate> newLst = templates.stream()
							.map(t -> t.id == currentTemplate.id ? currentTemplate : t)
							.collect(Collectors.toList());
					updateSaveChangesItem(saveChangesItem, text);
					SmsMessageControls.createTemplateMenu(newLst, selectTemplateButton, saveChangesItem, this::setTemplate, this::saveNewTemplate);
					mainForm().showInfoAndHideIn(3, Dict.$("msg.templateSaved"), Colors.MILD_BLUE);
				})
				.onFailure(e -> {
					// On failure the item state is still refreshed before the error is passed to
					// the standard failure handler.
					updateSaveChangesItem(saveChangesItem, text);
					failureHandler().accept(e);
				});
	}

	/**
	 * Runs four database reads in turn on one connection and packs the results into Data; the
	 * first SQLException ends the load.
	 */
	private Data loadTemplatesAndGateways(List<User> managers,
																				Optional<MessageContext> messageContext,
																				Optional<MessageType> messageType,
																				Optional<IntrinsicMessage> intrinsic)
	throws SQLException {
		List<MessageTemplate> templates = MessageTemplatesDao.loadSmsTemplates(messageContext, messageType, intrinsic, conn());
		String signature = ConfigurationDao.getString("sms_signature", conn());
		Map<Integer, ContactInfo> contactInfo = ContactInfoDao.getContactInfo(managers, conn());
		List<LinkedSmsGateway> smsGateways = new SmsGatewayDao().load(conn());
		return new Data(templates, signature, contactInfo, smsGateways);
	}

	private List<MessageTemplate> filterTemplates(List<MessageTemplate> templates,
																								Optional<Predicate<MessageTemplate>> templateFilter) {
		// Without a filter, the loaded list is returned unchanged rather than copied.
		if (!templateFilter.isPresent()) {
			return templates;
		}
		return templates.stream()
				.filter(templateFilter.get())
				.collect(Collectors.toList());
	}

	/**
	 * The current recipient is composed synchronously so its message shows at once, while
	 * updateOtherMessages fills in the rest afterwards.
	 */
	private void setTemplate(MessageTemplate template) {
		currentTemplate = template;
		String text = template.template;
		templateField.setText(text);
		calculateCurrentRecipientMessage(text);
		if (birthdayMode()) {
			scheduledOn = messageOf(currentRecipient).datetime;
		}
		updateMessage();
		updateScheduleTime();
		updateOtherMessages(text);
	}

	private void calculateCurrentRecipientMessage(String template) {
		// If composing fails, the recipient's previous entry is left in the map instead of being
		// cleared.
		composeMessage(currentRecipient, template).ifPresent(message -> messages.put(currentRecipient, message));
	}

	private void updateOtherMessages(String text) {
		// The recipient list is copied before exec, and the current recipient is excluded because
		// its message was just composed and may hold edits.
		List<SmsRecipient> recipients = StreamUtils.streamOf(recipientList.getItems())
				.filter(recipient -> !recipient.equals(currentRecipient))
				.collect(Collectors.toList());
		exec(() -> {
			ImmutableMap.Builder<SmsRecipient, Message> b = ImmutableMap.builder();
			for (SmsRecipient recipient : recipients) {
				// Failed compositions become Message.EMPTY, which keeps the recipient in the map
				// but out of the valid count.
				b.put(recipient, composeMessage(recipient, text).orElse(Message.EMPTY));
			}
			return b.build();
		}).onSuccess(i -> {
			// The results are merged only in onSuccess, and updateTotal runs after the merge so
			// the count includes them.
			messages.putAll(i);
			updateTotal();
		});
	}

	/**
	 * Runs on every template text change, so manual edits in messageField are replaced whenever
	 * the template is edited.
	 */
	private void changeMessage() {
		String template = templateField.text();
		calculateCurrentRecipientMessage(template);
		updateMessage();
		updateOtherMessages(template);
		updateTotal();
	}

	private void updateMessage() {
		messageField.setText(messageOf(currentRecipient).text);
		updateSymbolCount();
	}

	private Message messageOf(SmsRecipient recipient) {
		// Recipients not yet composed get Message.empty(), so callers never receive null.
		return messages.getOrDefault(recipient, Message.empty());
	}

	private Optional<Message> composeMessage(SmsRecipient recipient, String template) {
		Optional<Message> message = Optional.empty();
		try {
			// The signature placeholder is swapped for the configured signature before
			// Processor.calculate fills fields from the recipient's datasource; the result is
			// trimmed.
			String text = Processor.calculate(template.replace("[Подпись]", signature), datasource(recipient)).trim();
			Optional<LocalDateTime> datetime = datetimeFor(recipient);
			message = Optional.of(new Message(recipient.phone, text, datetime, 0, recipient.fullName, recipient.customerId, intrinsicMessage));
		} catch (Exception ignored) {}
		return message;
	}

	private Optional<LocalDateTime> datetimeFor(SmsRecipient recipient) {
		Optional<LocalDateTime> datetime = Optional.empty();
		if (recipient.sendingTime.isPresent()) {
			// A recipient's sending date is turned into 11:00 on that day; recipients without one
			// get no datetime.
			datetime = Optional.of(recipient.sendingTime.get().atTime(11, 0));
		}
		return datetime;
	}

	private void updateRecipient() {
		if (currentRecipient.phone.isEmpty()) {
			messenger.showErrorText(Dict.$("phoneAbsent"));
		} else if (!currentRecipient.hasCorrectNumber()) {
			messenger.showErrorText(Dict.$("incorrectPhone"));
		} else {
			messenger.hide();
		}
	}

	private Map<String, Object> datasource(SmsRecipient recipient) {
		// The recipient's datasource includes its manager's contact info, looked up by manager id.
		return recipient.datasource(contactInfoMap.getOrDefault(recipient.manager.getId(), ContactInfo.empty()));
	}

	private void updateSymbolCount() {
		symbolCountLabel.setText(getSymbolCountLabel(messageField.text()));
	}

	/**
	 * Returns the character count alone for a single part and appends the part count otherwise: 50
	 * characters gives "50", while 150 gives "150 = 3 SMS".
	 */
	public static String getSymbolCountLabel(String text) {
		int symbolCount = text.length();
		if (symbolCount == 0) {
			return "";
		}
		int smsCount = countSms(text);
		return symbolCount + (smsCount > 1 ? " = " + smsCount + " SMS" : "");
	}

	// Up to 70 symbols fit one SMS; longer texts are split into parts of 67 symbols
	public static int countSms(String text) {
		// Worked values: 70 characters gives 1 part, 71 gives 1 + 70/67 = 2, 134 gives 1 + 133/67
		// = 2, and 135 gives 1 + 134/67 = 3.
		int symbolCount = text.length();
		return symbolCount <= 70 ? 1 : 1 + (symbolCount - 1) / 67;
	}

	private Supplier<Optional<String>> sendingOptionsValidation(MyRadioButton scheduleSendRadio, DateField dateField, TimeField timeField) {
		return () -> {
			// Validation applies only when scheduling is chosen; immediate sending always passes.
			if (scheduleSendRadio.isSelected()) {
				Optional<LocalDate> date = dateField.getLocalDate();
				Optional<LocalTime> time = timeField.getLocalTime();
				// The error text names whichever of date and time is missing, and both when both
				// are missing.
				if (!date.isPresent()) {
					return Optional.of(time.isPresent()
							? Dict.$("message.inputDate")
							: Dict.$("message.inputDateAndTime"));
				} else if (!time.isPresent()) {
					return Optional.of(Dict.$("message.inputTime"));
				} else {
					LocalDateTime dateTime = date.get().atTime(time.get());
					// A valid schedule must fall between now and one month from now.
					if (dateTime.isBefore(LocalDateTime.now())) {
						return Optional.of(Dict.$("message.sendingTimeInPast"));
					}
					if (dateTime.isAfter(LocalDateTime.now().plusMonths(1))) {
						return Optional.of(Dict.$("message.sendingTimeMonthLater"));
					}
				}
			}
			return Optional.empty();
		};
	}

	private void showSendingOptions() {
		DateField dateField = new DateField();
		TimeField timeField = new TimeField();
		MyLabel dateLabel = MyLabel.create(Dict.$("date").toLowerCase()).grayed();
		MyLabel timeLabel = MyLabel.create(Dict.$("time").toLowerCase()).grayed();
		dateField.setEnabled(false);
		timeField.setEnabled(false);
		MyRadioButton sendNow = MyRadioButton.create(Dict.$("sendImmediately"));
		MyRadioButton scheduleSendRadio = MyRadioButton.create(Dict.$("scheduleSending"));
		Swing.buttonGroup(sendNow, scheduleSendRadio).withAction(() -> {
			boolean enabled = scheduleSendRadio.isSelected();
			dateField.setEnabled(enabled);
			timeField.setEnabled(enabled);
			dateLabel.setForeground(enabled ? Color.BLACK : Colors.GRAY_DARKER);
			timeLabel.setForeground(enabled ? Color.BLACK : Colors.GRAY_DARKER);
		});
		// The popup opens showing the current schedule, or with immediate sending selected when
		// none is set.
		if (scheduledOn.isPresent()) {
			scheduleSendRadio.select();
			dateField.setLocalDate(scheduledOn.get().toLocalDate());
			timeField.setTime(scheduledOn.get().toLocalTime().format(timeFormat));
		} else {
			sendNow.select();
		}

		FormBuilder builder = new FormBuilder("20px, $lcgap, $field");
		builder.field(sendNow, 2);
		builder.field(scheduleSendRadio, 2);
		builder.nextColumn();
		builder.compositeField(dateLabel, dateField, FormBuilder.UNRELATED_GAP, timeLabel, timeField);

		Supplier<Optional<String>> validation = sendingOptionsValidation(scheduleSendRadio, dateField, timeField);
		QuickEditCallback onClose = () -> {
			Optional<LocalDateTime> dateTime = Optional.empty();
			// The schedule is set only if scheduling is selected and both date and time parse;
			// otherwise it is cleared back to immediate sending.
			if (scheduleSendRadio.isSelected()) {
				dateTime = dateField.getLocalDate()
						.flatMap(date -> timeField.getLocalTime().map(date::atTime));
			}
			scheduledOn = dateTime;
			updateScheduleTime();
		};
		QuickEdit.builder(builder, sendingOptionsButton, onClose)
				.position(QuickEdit.Position.DownCenter)
				.validation(validation)
				.width(250)
				.show();
	}

	private void updateScheduleTime() {
		String label = Dict.$("sendImmediately");
		if (scheduledOn.isPresent()) {
			LocalDate date = scheduledOn.get().toLocalDate();
			String time = scheduledOn.get().format(timeFormat);
			// The date part reads as today or tomorrow when it applies, otherwise dd.MM, followed
			// by HH:mm.
			label = Dict.$("sendOnSchedule", humanFormat(date, dateFormat)) + " " + time;
		}
		sendingTimeLabel.setText(label);
	}

	public String humanFormat(LocalDate date, DateTimeFormatter fmt) {
		// The day count is approximated as days + 30 per month + 365 per year: a period of 1 month
		// 0 days gives 30 and falls through to the formatted date. Past dates give negative totals
		// and are formatted too.
		Period period = LocalDate.now().until(date);
		switch (period.getDays() + 30 * period.getMonths() + 365 * period.getYears()) {
			case 0: return Dict.$("today").toLowerCase();
			case 1: return Dict.$("tomorrow").toLowerCase();
		}
		return date.format(fmt);
	}

	private Message currentMessage() {
		// Only birthday mode stores the schedule in the message itself; normal mode adds it later
		// in smsMessages.
		Optional<LocalDateTime> sendingTime = birthdayMode() ? scheduledOn : Optional.empty();
		return new Message(
				currentRecipient.phone,
				messageField.text(),
				sendingTime,
				0,
				currentRecipient.fullName,
				currentRecipient.customerId,
				intrinsicMessage);
	}

	/**
	 * Keeps recipients with a correct number and a valid cached message; recipients never composed
	 * are skipped.
	 */
	private List<Message> smsMessages() {
		return StreamUtils.streamOf(recipientList.getItems())
				.filter(SmsRecipient::hasCorrectNumber)
				.flatMap(recipient -> {
					if (messages.containsKey(recipient)) {
						Message message = messages.get(recipient);
						if (message.isValid()) {
							// The form-wide schedule is stamped onto each message here, except in
							// birthday mode where each message keeps its own datetime.
							if (!birthdayMode() && scheduledOn.isPresent()) {
								message = message.scheduledOn(scheduledOn.get());
							}
							return Stream.of(message);
						}
					}
					return Stream.empty();
				}).collect(Collectors.toList());
	}

	private void exportToExcel() {
		if (!features(TourfxFeature.Sms)) {
			return;
		}
		// Flushing first makes the export include the selected recipient's manual edits.
		flushCurrentRecipient();
		ExcelTable table = ExcelTable.create();
		table.column("phone", String.class, "");
		table.column("message", String.class, "");
		// Rows are the same list smsMessages gives for sending, written as phone and text without
		// a header.
		table.setRows(smsMessages());
		table.setWidth("phone", 100);
		table.setWidth("message", 900);
		table.noHeader();
		table.valueAdapter((ColumnValueAdapter<Message>) (message, columnName) -> {
			switch (columnName) {
				case "phone": return message.phone;
				case "message": return message.text;
			}
			return null;
		});
		ExcelTableExporter.export(table);
	}

	private void updateTotal() {
		// Counts valid messages, not SMS parts; parts are counted in updateBalanceForeground.
		int total = (int) messages.values().stream()
				.filter(Message::isValid)
				.count();
		totalLabel.setText(Dict.$("messages", total));
		updateBalanceForeground();
	}

	private void test() {
		if (!features(TourfxFeature.Sms)) {
			return;
		}
		flushCurrentRecipient();
		// Checks the displayed text after the flush, because the test sends messageField's text
		// rather than the cached message.
		if (messageField.text().isEmpty()) {
			Messenger.message(Dict.$("msg.inputMessage"), this);
			return;
		}
		if (liteTestLimit > 0) {
			--liteTestLimit;
		}
		// The stored test phone is loaded and offered for editing. On close, a changed number is
		// saved, and a non-empty one is used for the test.
		exec(() -> SmsMessageDao.loadTestPhone(conn()))
				.onSuccess(phone -> {
					MyTextField phoneField = MyTextField.create();
					phoneField.setText(phone);
					FormBuilder builder = new FormBuilder("$field");
					builder.compositeField(
							label("msg.inputTestPhone").grayed());
					builder.setRowGap("2px");
					builder.field(phoneField);
					QuickEditCallback onClose = () -> {
						String inputPhone = phoneField.text();
						if (!inputPhone.equals(phone)) {
							tryRun(() -> SmsMessageDao.saveTestPhone(inputPhone, conn()));
						}
						if (!inputPhone.isEmpty()) {
							// The cached default gateway is used when present; otherwise it is
							// fetched first, then the test is sent.
							if (defaultSmsGateway.isPresent()) {
								test(inputPhone);
							} else {
								exec(() -> SmsGatewayDao.getDefaultSmsGateway(conn()))
									.onSuccess(g -> {
										defaultSmsGateway = g;
										test(inputPhone);
									});
							}
						}
					};
					QuickEdit.builder(builder, sendButton, onClose)
							.position(QuickEdit.Position.UpCenter)
							.width(250)
							.show();
				});
	}

	private void test(String phone) {
		// Sends the displayed text to the given phone through the default gateway, or explains
		// that none exists.
		Match.match(defaultSmsGateway)
				.some(g -> new SmsSender(g).sendTest(phone, messageField.text()))
				.none(this::showNoDefaultSmsGateway);
	}

	private void showNoDefaultSmsGateway() {
		Messenger.message(Dict.$("msg.noDefaultSmsGateway"), this);
		// The settings form opens only for users allowed to view it.
		if (AppCore.accessControl().canView("sms_settings")) {
			FormManager.open("sms_settings");
		}
	}

	private void send() {
		if (!features(TourfxFeature.Sms)) {
			return;
		}
		// Uses the cached default gateway when present; otherwise it is fetched, and if none
		// exists the user is told and may be sent to settings.
		if (defaultSmsGateway.isPresent()) {
			send(defaultSmsGateway.get());
		} else {
			exec(() -> SmsGatewayDao.getDefaultSmsGateway(conn()))
					.onSuccess(g -> Match.match(g)
							.some(this::send)
							.none(this::showNoDefaultSmsGateway));
		}
	}

	private void send(LinkedSmsGateway gateway) {
		if (!features(TourfxFeature.Sms)) {
			return;
		}
		flushCurrentRecipient();
		// Builds the list after the flush so the selected recipient's edits are sent; the
		// confirmation shows how many messages go out.
		List<Message> messages = smsMessages();
		if (messages.isEmpty()) {
			showMessageText(Dict.$("msg.noMessagesToSend"));
		} else if (Dialogs.ask(Dict.$("msg.confirmMassSmsSending", messages.size()), Dict.$("send"), Dict.$("cancel"), getComponent())) {
			// The form is hidden while storing and sending runs, closed on success, and shown
			// again after logging a failure so the user can retry.
			setVisible(false);

			String name = nameField.text();
			Swing.listen(new SmsMailingSender(gateway, name, this::displayMailing).storeAndSend(messages))
					.onSuccess(results -> close())
					.onFailure(e -> {
						Log.write(e);
						Messenger.error(Dict.$("error.save"));
						setVisible(true);
					});
		}
	}

	private void displayMailing(int id) {
		FormManager.open("sent_sms_mailing", id);
	}

	private void showRecipientContextMenu(MouseEvent event) {
		Swing.showMenu(Swing.popupMenu(Swing.menuItem(Dict.$("remove"), this::removeRecipient)), event);
	}

	private void removeRecipient() {
		SmsRecipient recipient = recipientList.getSelectedItem();
		int removeItemIndex = recipientList.getSelectedIndex();
		recipientList.removeSelected();
		// Selection stays at the same index if an item moved into it, else moves back one:
		// removing index 2 of 3 selects index 1. Removing the only item selects nothing.
		if (removeItemIndex < recipientList.getItemCount()) {
			recipientList.setSelectedIndex(removeItemIndex);
		} else if (removeItemIndex > 0) {
			recipientList.setSelectedIndex(removeItemIndex - 1);
		}
		// The map entry is removed after the selection has moved, so the removed recipient no
		// longer counts toward the total or balance.
		messages.remove(recipient);
		updateTotal();
	}

	private void requestBalance() {
		// Balance is requested only for a configured default gateway whose API provides it; any
		// other case leaves the label empty.
		load(() -> new SmsGatewayDao().load(conn()))
				.onSuccess(gateways -> gateways.stream()
						.filter(gateway -> gateway.isDefaultGateway)
						.findFirst()
						.filter(LinkedSmsGateway::isConfigured)
						.map(LinkedSmsGateway::api)
						.filter(SmsGatewayApi::providesBalance)
						.ifPresent(api -> api.balance().thenAccept(either -> either.withRight(b -> {
							balance = Optional.of(b.balance);
							showBalance();
						}))));
	}

	private void showBalance() {
		balance.ifPresent(b -> balanceLabel.setText(Dict.$("smsBalance", b.format(2))));
		updateBalanceForeground();
	}

	private void updateBalanceForeground() {
		// Nothing happens until a balance is known. The label then compares twice the total SMS
		// part count with the balance: 5 parts give 10, which is green against a balance of 12 and
		// red against 8.
		balance.ifPresent(balance1 -> {
			int totalSmsCount = messages.values().stream()
					.filter(Message::isValid)
					.mapToInt(i -> countSms(i.text))
					.sum();
			Color color = Colors.MILD_BLUE_DARKER;
			if (totalSmsCount > 0) {
				color = Money.valueOf(2 * totalSmsCount).compareTo(balance1) <= 0 ? Colors.DARK_GREEN : Colors.RED;
			}
			balanceLabel.setForeground(color);
		});
	}
}
