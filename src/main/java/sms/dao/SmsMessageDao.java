/*
 * Stores SMS messages, their status history and SMS mailings through SqlSelect and SqlUpdate on
 * the sms_message, sms_status_log, sms_mailing and users tables. New messages are written by
 * insertMessage, both from the inherited persistence path and from the static insert, which
 * returns a copy carrying the generated id. Updates through the persistence path do nothing, so
 * state changes go through markAsAccepted, cancelSending, updateState and setError, and each of
 * these also appends a history row through logStatus. select lists the columns that model reads
 * back, and loadMailingMessages reuses that pair; mailing rows are read through
 * selectSentSmsMailing with modelSentSmsMailing, and their counters are written by saveStat.
 */
package sms.dao;

import com.google.common.collect.ImmutableSet;

import common.base.date.DateUtils;
import common.base.util.StringUtils;
import common.date.LocalDateInterval;
import common.db.Conn;
import common.db.SqlSelect;

import core.AppCore;
import core.model.User;

import dao.Dao;

import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import mailing.model.IntrinsicMessage;
import mailing.model.SentSmsMailing;
import mailing.model.SmsGateway;
import mailing.model.SmsMessageState;
import mailing.model.SmsSendLogEntry;
import mailing.model.SmsStat;
import mailing.model.SupportedSmsGateway;

import sms.model.Message;
import sms.model.SendStatus;
import sms.model.SmsMessage;

import util.sql.SqlUpdate;

public class SmsMessageDao extends Dao.Persisted<SmsMessage> {

	// метод возвращает id записи
	@Override
	protected int insert(SmsMessage message, Conn conn) throws SQLException {
		// Both insert paths share insertMessage, so they write the same columns; the generated id
		// comes from update.inserted().
		return insertMessage(message, conn);
	}

	private static int insertMessage(SmsMessage message, Conn conn) throws SQLException {
		SqlUpdate update = new SqlUpdate("sms_message", conn);
		update.setNew("phone", message.message.phone);
		update.setNew("message", message.message.text);
		update.setNewLocalDateTime("send_time", message.message.datetime);
		update.setNew("state", message.state);
		update.setNew("recipient_name", message.message.recipientName);
		update.setNew("customer", message.message.customerId);
		update.setNew("mailing", message.message.mailingId);
		update.setNew("gateway", message.gateway);
		// The intrinsic_message column is written only when a message is present; model reads a
		// stored 0 back as Optional.empty().
		message.message.intrinsicMessage.ifPresent(intrinsicMessage -> {
			update.setNew("intrinsic_message", intrinsicMessage);
		});
		update.set("created", ZonedDateTime.now());
		// The author column takes the current user from AppCore, not message.user.
		update.setNew("user", AppCore.currentUserId());
		return update.inserted();
	}

	/**
	 * Left empty, so edits saved through the persistence path are dropped without error; state and
	 * time changes must use the static methods below.
	 */
	@Override
	protected void update(SmsMessage oldMessage, SmsMessage newMessage, Conn conn) throws SQLException {
		// обновление не поддерживается
	}

	@Override
	public SqlSelect select(Conn conn) {
		// Every column name that model reads must appear here; the dotted names user.name and
		// customer.name are read back by model under the same keys.
		SqlSelect select = new SqlSelect("sms_message", conn);
		select.select("id");
		select.select("user");
		select.select("user.name");
		select.select("phone");
		select.select("recipient_name");
		select.select("customer");
		select.select("customer.name");
		select.select("message");
		select.select("send_time");
		select.select("state");
		select.select("gateway");
		select.select("mailing");
		select.select("intrinsic_message");
		select.select("error");
		select.select("created");
		select.select("accepted");
		select.select("sent");
		select.select("delivered");
		select.select("gateway_message_id");
		return select;
	}

	@Override
	public SmsMessage model(SqlSelect select, int groupNumber) throws SQLException {
		// An id of 0 means there is no intrinsic message; any other id is resolved through
		// IntrinsicMessage.getById.
		int intrinsicMessageId = select.getInt("intrinsic_message");
		Optional<IntrinsicMessage> intrinsicMessage = Optional.empty();
		if (intrinsicMessageId != 0)
			intrinsicMessage = Optional.of(IntrinsicMessage.getById(intrinsicMessageId));

		// если имя получателя не задано, берём имя клиента
		String recipientName = select.getString("recipient_name");
		// For example, an empty recipient_name with a linked customer shows the customer's name as
		// the recipient.
		if (recipientName.isEmpty())
			recipientName = select.getString("customer.name");

		Message message = new Message(
			select.getString("phone"),
			select.getString("message"),
			select.getZonedDateTime("send_time").map(ZonedDateTime::toLocalDateTime),
			select.getInt("mailing"),
			recipientName,
			select.getInt("customer"),
			intrinsicMessage
		);

		User user = new User(
			select.getInt("user"),
			select.getString("user.name")
		);

		Optional<ZonedDateTime> created = select.getZonedDateTime("created");
		Optional<ZonedDateTime> accepted = select.getZonedDateTime("accepted");
		Optional<ZonedDateTime> sent = select.getZonedDateTime("sent");
		Optional<ZonedDateTime> delivered = select.getZonedDateTime("delivered");

		// The trailing 1, 1, 0L are the same constants that the static insert passes.
		return new SmsMessage(
			select.getInt("id"),
			SmsMessageState.getById(select.getInt("state")),
			message,
			SupportedSmsGateway.getById(select.getInt("gateway")),
			select.getString("gateway_message_id"),
			new SmsMessage.Times(created, accepted, sent, delivered),
			select.getString("error"),
			user,
			1,
			1,
			0L
		);
	}

	// без id
	public static SmsMessage insert(Message message, Conn conn, SmsGateway gateway) throws SQLException {
		// Only the creation time is known at this point; accepted, sent and delivered are filled
		// in later by markAsAccepted and updateState.
		SmsMessage.Times times = new SmsMessage.Times(Optional.of(ZonedDateTime.now()), Optional.empty(), Optional.empty(), Optional.empty());
		User user = new User(AppCore.currentUserId(), "");
		// Id 0 is replaced below through withId by the generated key; the state is New, and the
		// gateway message id and error are empty.
		SmsMessage smsMessage = new SmsMessage(0,
			SmsMessageState.New, message, gateway, "", times, "", user, 1, 1, 0L
		);
		return smsMessage.withId(insertMessage(smsMessage, conn));
	}

	/**
	 * Reads the test phone from the current user's own users row; saveTestPhone writes the same
	 * column on the same row.
	 */
	public static String loadTestPhone(Conn conn) throws SQLException {
		SqlSelect select = new SqlSelect("users", conn);
		select.select("sms_test_phone");
		select.condition("id", AppCore.currentUserId());
		return select.getString("sms_test_phone");
	}

	public static void saveTestPhone(String testPhone, Conn conn) throws SQLException {
		SqlUpdate update = new SqlUpdate("users", conn);
		update.set("sms_test_phone", testPhone);
		update.updateWithId(AppCore.currentUserId());
	}

	// принято SMS-шлюзом
	public static void markAsAccepted(SmsMessage smsMessage, Conn conn) throws SQLException {
		SqlUpdate update = new SqlUpdate("sms_message", conn);
		update.set("state", SmsMessageState.Accepted);
		update.set("accepted", ZonedDateTime.now());
		update.set("gateway_message_id", smsMessage.gatewayMessageId);
		update.updateWithId(smsMessage.id);
		logStatus(smsMessage.id, SmsMessageState.Accepted, SendStatus.Queued, "", conn);
	}

	public static void cancelSending(SmsMessage smsMessage, Conn conn) throws SQLException {
		// Only the state changes here, and no timestamp column is touched; the history row records
		// send status Pending.
		SqlUpdate update = new SqlUpdate("sms_message", conn);
		update.set("state", SmsMessageState.CancelledByUser);
		update.updateWithId(smsMessage.id);
		logStatus(smsMessage.id, SmsMessageState.CancelledByUser, SendStatus.Pending, "", conn);
	}

	public static void updateState(SmsMessage smsMessage, SendStatus sendStatus, String error, Conn conn) throws SQLException {
		// The new state is read from smsMessage.state, so the caller sets it beforehand; Delivered
		// stamps the delivered column and any other state stamps sent, so a Failed message gets a
		// sent time too.
		String timeColumn = smsMessage.state == SmsMessageState.Delivered ? "delivered" : "sent";
		SqlUpdate update = new SqlUpdate("sms_message", conn);
		update.set("state", smsMessage.state);
		update.set(timeColumn, ZonedDateTime.now());
		update.updateWithId(smsMessage.id);
		logStatus(smsMessage.id, smsMessage.state, sendStatus, error, conn);
	}

	/**
	 * Each call inserts a new history row and never changes an existing one; loadLog returns these
	 * rows ordered by datetime.
	 */
	private static void logStatus(int smsMessageId, SmsMessageState state, SendStatus sendStatus, String error, Conn conn) throws SQLException {
		SqlUpdate update = new SqlUpdate("sms_status_log", conn);
		update.set("sms_message", smsMessageId);
		update.set("datetime", ZonedDateTime.now());
		update.set("state", state);
		update.set("send_status", sendStatus);
		update.set("error", error);
		update.insert();
	}

	public static void setError(int smsMessageId, String error, SmsMessageState state, SendStatus sendStatus, Conn conn) throws SQLException {
		SqlUpdate update = new SqlUpdate("sms_message", conn);
		update.set("state", state);
		// The stored error is cut by StringUtils.limit to 1023 while the history row below
		// receives the full text.
		update.set("error", StringUtils.limit(error, 1023));
		update.updateWithId(smsMessageId);
		logStatus(smsMessageId, state, sendStatus, error, conn);
	}

	/**
	 * Returns the generated mailing id, which messages carry in their mailing column; ctime and
	 * mtime both start at the creation moment.
	 */
	public static int createMailing(String name, Conn conn) throws SQLException {
		SqlUpdate ins = new SqlUpdate("sms_mailing", conn);
		ins.set("name", name);
		ins.set("user", AppCore.userId());
		ins.set("ctime", ZonedDateTime.now());
		ins.set("mtime", ZonedDateTime.now());
		return ins.inserted();
	}

	/**
	 * Returns those customerIds that received this intrinsic message, created within the last
	 * month and now in state Accepted or Delivered. An empty input returns an empty set without
	 * querying.
	 */
	public static Set<Integer> checkCreated(IntrinsicMessage intrinsicMessage, Set<Integer> customerIds, Conn conn) throws SQLException {
		if (customerIds.isEmpty())
			return Collections.emptySet();
		// если клиентов меньше 32, можно сразу в запросе к БД указать customer.in(customerIds),
		// иначе скачаем весь список и отфильтруем в коде
		boolean useDbFilter = customerIds.size() < 32;

		SqlSelect select = new SqlSelect("sms_message", conn);
		select.select("customer");
		select.condition("intrinsic_message", intrinsicMessage);
		LocalDate today = DateUtils.today();
		// The window runs from one month before today up to today.
		select.condition("created", today.minusMonths(1), today);
		if (useDbFilter)
			select.condition("customer", customerIds);
		// ошибочные сообщения считаем как не отправленные
		select.condition("state", SmsMessageState.Accepted, SmsMessageState.Delivered);
		// The list can hold a customer more than once; both branches below fold it into a set.
		List<Integer> customersWithMessage = select.getIntList("customer");
		// если id отфильтрованы запросом к БД, просто возвращаем список, иначе отфильтровываем в коде
		if (useDbFilter)
			return ImmutableSet.copyOf(customersWithMessage);
		else
			return customersWithMessage.stream().filter(customerIds::contains).collect(Collectors.toSet());
	}

	public static List<SmsSendLogEntry> loadLog(int smsMessageId, Conn conn) throws SQLException {
		SqlSelect select = new SqlSelect("sms_status_log", conn);
		select.select("datetime");
		select.select("state");
		select.select("send_status");
		select.select("error");
		select.condition("sms_message", smsMessageId);
		select.orderBy("datetime");

		// A missing datetime is shown as the current time, not dropped.
		return select.fetch(vt -> new SmsSendLogEntry(
			vt.getZonedDateTime("datetime").orElseGet(ZonedDateTime::now),
			SmsMessageState.getById(vt.getInt("state")),
			SendStatus.getById(vt.getInt("send_status")),
			vt.getString("error")
		));
	}

	public static List<SentSmsMailing> loadSentSmsMailings(LocalDateInterval interval, Conn conn) throws SQLException {
		SqlSelect select = selectSentSmsMailing(conn);
		// Only mailings whose ctime falls in the interval are returned, newest first.
		select.condition("ctime", interval);
		select.orderByDesc("ctime");
		return select.fetch(SmsMessageDao::modelSentSmsMailing);
	}

	public static Optional<SentSmsMailing> loadSentSmsMailing(int sentSmsMailingId, Conn conn) throws SQLException {
		SqlSelect select = selectSentSmsMailing(conn);
		select.withId(sentSmsMailingId);
		// Returns Optional.empty() when no mailing has that id.
		return select.fetchFirst(SmsMessageDao::modelSentSmsMailing);
	}

	/**
	 * Public so callers can add their own conditions; the counter columns are the ones saveStat
	 * writes and modelSentSmsMailing reads.
	 */
	public static SqlSelect selectSentSmsMailing(Conn conn) {
		SqlSelect select = new SqlSelect("sms_mailing", conn);
		select.select("id");
		select.select("name");
		select.select("user");
		select.select("user.name");
		select.select("ctime");
		select.select("mtime");

		select.select("count");
		select.select("accepted");
		select.select("failed");
		select.select("sent");
		select.select("unsent");
		select.select("delivered");
		select.select("errors");
		return select;
	}

	private static SentSmsMailing modelSentSmsMailing(SqlSelect select) throws SQLException {
		// The arguments follow SmsStat's constructor order (count, accepted, unsent, sent,
		// delivered, failed, errors), which differs from the select order.
		SmsStat smsStat = new SmsStat(
			select.getInt("count"),
			select.getInt("accepted"),
			select.getInt("unsent"),
			select.getInt("sent"),
			select.getInt("delivered"),
			select.getInt("failed"),
			select.getInt("errors")
		);
		return new SentSmsMailing(
			select.getInt("id"),
			select.getString("name"),
			new User(
				select.getInt("user"),
				select.getString("user.name")
			),
			select.getZonedDateTime("ctime").orElseGet(ZonedDateTime::now),
			select.getZonedDateTime("mtime").orElseGet(ZonedDateTime::now),
			smsStat
		);
	}

	public static List<SmsMessage> loadMailingMessages(int sentSmsMailingId, Conn conn) throws SQLException {
		// A fresh instance is used only to reuse select and model; model ignores groupNumber, so 0
		// is passed. Messages come back in id order.
		SmsMessageDao dao = new SmsMessageDao();
		SqlSelect select = dao.select(conn);
		select.condition("mailing", sentSmsMailingId);
		select.orderBy("id");
		return select.fetch(vt -> dao.model(vt,0));
	}

	/**
	 * Overwrites all seven counters at once and moves mtime to now.
	 */
	public static void saveStat(int sentSmsMailingId, SmsStat stat, Conn conn) throws SQLException {
		SqlUpdate update = new SqlUpdate("sms_mailing", conn);
		update.set("mtime", ZonedDateTime.now());
		update.set("count", stat.count);
		update.set("accepted", stat.accepted);
		update.set("failed", stat.failed);
		update.set("errors", stat.errors);
		update.set("sent", stat.sent);
		update.set("unsent", stat.unsent);
		update.set("delivered", stat.delivered);
		update.updateWithId(sentSmsMailingId);
	}
}
