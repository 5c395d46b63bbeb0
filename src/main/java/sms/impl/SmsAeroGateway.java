/*
 * Connects SmsGatewayApi to the SMS Aero HTTP gateway: it gives the base URL, the request paths
 * and parameters, and turns JSON replies into Either results. Sending, status and balance are
 * supported, while the sender list and SMS count return no path, and handleSendersResponse answers
 * with an unknown error. Every reply handler goes through handleJsonResponse, which parses the
 * body, reads one key as a string and passes it with the whole object to a case-specific handler.
 * Reject reasons are turned into readable text through reasonMap.
 */
package sms.impl;

import com.google.common.collect.ImmutableMap;

import common.base.Either;
import common.base.Money;
import common.base.json.JsonObj;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import sms.SmsGatewayApi;
import sms.model.Accepted;
import sms.model.Error;
import sms.model.Message;
import sms.model.ProxyParams;
import sms.model.SendStatus;
import sms.model.SendStatusResponse;
import sms.model.SmsGatewayBalance;
import sms.model.SmsGatewayParams;

public class SmsAeroGateway extends SmsGatewayApi {
	
	public static final String GATEWAY_URL = "https://gate.smsaero.ru";
	
	// path for send message request, will be added to gateUrl
	public static final String SEND_PATH = "/send";
	
	// path for status request, will be added to gateUrl
	public static final String STATUS_PATH = "/status";
	
	// path for balance request, will be added to gateUrl
	public static final String BALANCE_PATH = "/balance";
	
	public SmsAeroGateway(SmsGatewayParams smsGatewayParams, Optional<ProxyParams> proxyParams) {
		super(smsGatewayParams, proxyParams);
	}
	
	@Override
	public String gateUrl() {
		return GATEWAY_URL;
	}
	
	// если метод не реализован, должен возвращать Optional.empty()
	@Override
	protected Optional<String> sendersPath() {
		return Optional.empty();
	}
	
	@Override
	public String sendPath() {
		return SEND_PATH;
	}
	
	@Override
	protected String statusPath() {
		return STATUS_PATH;
	}
	
	// если метод не реализован, должен возвращать Optional.empty()
	@Override
	protected Optional<String> balancePath() {
		return Optional.of(BALANCE_PATH);
	}
	
	@Override
	protected Optional<String> smsCountPath() {
		return Optional.empty();
	}
	
	@Override
	protected Params authParams() {
		// The handlers below accept only JSON bodies, which is why answer=json is sent; the
		// password parameter carries the configured API key.
		return params()
			.add("answer", "json")
			.add("user", params.user)
			.add("password", params.apiKey);
	}
	
	@Override
	protected Params sendParams(Message message) {
		// type holds "2" only when a sender name is configured, and from falls back to "NEWS"
		// without one; date is a value only for scheduled messages, converted with millis.
		return params()
			.add("type", params.sender.map(x -> "2"))
			.add("from", params.sender.orElse("NEWS"))
			.add("to", message.phone)
			.add("text", message.text)
			.add("date", message.datetime.map(this::millis));
	}
	
	@Override
	protected Params statusParams(String gatewayMessageId, String customerId) {
		// customerId is not used; the status is looked up by the gateway's message id alone.
		return params()
			.add("id", gatewayMessageId);
	}
	
	@Override
	protected Either<Error, Accepted> handleSendResponse(String response) {
		return handleJsonResponse(response, "result", this::handleSendResult);
	}
	
	@Override
	protected Either<Error, SendStatusResponse> handleStatusResponse(String response) {
		return handleJsonResponse(response, "result", this::handleStatusResult);
	}
	
	@Override
	protected Either<Error, List<String>> handleSendersResponse(String sendersResponse) {
		return unknown("Not implemented yet");
	}
	
	private Either<Error, Accepted> handleSendResult(String result, JsonObj json) {
		// For example, {"result":"reject","reason":"no credits"} becomes a reject that carries
		// both the raw reason and its mapped text, while accepted without an id becomes an unknown
		// error.
		if ("accepted".equals(result)) {
			if (json.has("id")) {
				String gatewayMessageId = json.getString("id");
				return ok(new Accepted(gatewayMessageId));
			}
			return unknown("Отсутствует id в ответе accepted");
		} else if ("reject".equals(result)) {
			String reason = "";
			if (json.has("reason"))
				reason = json.getString("reason");
			return reject(reason, mapRejectReason(reason));
		} else {
			return unknown("Ответ сервера не распознан: '" + result + "'");
		}
	}
	
	private Either<Error, SendStatusResponse> handleStatusResult(String result, JsonObj json) {
		SendStatus sendStatus;
		// Only these six strings are known; any other status becomes an unknown error instead of a
		// default status.
		switch (result) {
			case "delivery success":
				sendStatus = SendStatus.Delivered;
				break;
			case "delivery failure":
				sendStatus = SendStatus.Failed;
				break;
			case "smsc submit":
				sendStatus = SendStatus.SMSCSubmitted;
				break;
			case "smsc reject":
				sendStatus = SendStatus.SMSCRejected;
				break;
			case "queue":
				sendStatus = SendStatus.Queued;
				break;
			case "wait status":
				sendStatus = SendStatus.Pending;
				break;
			default:
				return unknown("Ответ сервера не распознан: '" + result + "'");
		}
		return ok(new SendStatusResponse(sendStatus, result)); // return debug info as error
	}
	
	/**
	 * Handlers receive the string value of the chosen key and the whole parsed object, so they can
	 * read extra fields such as id or reason.
	 */
	@FunctionalInterface
	public interface JsonResultHandler<R> {
		R handleResult(String resultAsString, JsonObj responseJson);
	}
	
	/**
	 * There are three outcomes: a body that is not JSON, JSON without tagName (both unknown errors
	 * with the raw response), or the handler's own result.
	 */
	private <R> Either<Error, R> handleJsonResponse(String response, String tagName, JsonResultHandler<Either<Error, R>> resultHandler) {
		JsonObj json = new JsonObj(response);
		if (json.notParsed()) {
			return unknown("Не распознан формат ответа шлюза (должен быть JSON): " + response);
		}
		if (json.has(tagName)) {
			return resultHandler.handleResult(json.getString(tagName), json);
		}
		return unknown("В ответе шлюза отсутствует код результата: " + response);
	}
	
	// Возможные причины ошибки:
	//	empty field — не все обязательные поля заполнены
	//	incorrect user or password — ошибка авторизации
	//	no credits — недостаточно sms на балансе
	//	incorrect sender name — неверная (незарегистрированная) подпись отправителя
	//	incorrect destination adress — неверно задан номер телефона (формат 71234567890)
	//	incorrect date — неправильный формат даты
	//	in blacklist — телефон находится в черном списке
	private String mapRejectReason(String reason) {
		// An unlisted reason gives an empty string, not null.
		if (reasonMap.containsKey(reason))
			return reasonMap.get(reason);
		else
			return "";
	}
	
	/**
	 * Lookups use exact string equality, so these texts, including the spelling "adress", must
	 * match the gateway's reason strings exactly.
	 */
	public static class Response {
		public static final String EMPTY_FIELD = "empty field";
		public static final String INCORRECT_USER_OR_PASSWORD = "incorrect user or password";
		public static final String NO_CREDITS = "no credits";
		public static final String INCORRECT_SENDER_NAME = "incorrect sender name";
		public static final String INCORRECT_DESTINATION_ADRESS = "incorrect destination adress";
		public static final String INCORRECT_DATE = "incorrect date";
		public static final String IN_BLACKLIST = "in blacklist";
		public static final String INCORRECT_ID = "incorrect id";
	}
	
	/**
	 * The map is immutable and also covers INCORRECT_ID, which the reason list above leaves out.
	 */
	public static final Map<String, String> reasonMap = ImmutableMap.<String, String>builder()
		.put(Response.EMPTY_FIELD, "Не все обязательные поля заполнены")
		.put(Response.INCORRECT_USER_OR_PASSWORD, "Ошибка авторизации")
		.put(Response.NO_CREDITS, "Недостаточно sms на балансе")
		.put(Response.INCORRECT_SENDER_NAME, "Неверная (незарегистрированная) подпись отправителя")
		.put(Response.INCORRECT_DESTINATION_ADRESS, "Неверно задан номер телефона (формат 71234567890)")
		.put(Response.INCORRECT_DATE, "Неправильный формат даты")
		.put(Response.IN_BLACKLIST, "Телефон находится в черном списке")
		.put(Response.INCORRECT_ID, "Неверный идентификатор сообщения")
		.build();
	
	@Override
	protected Either<Error, SmsGatewayBalance> handleBalanceResponse(String response) {
		// Balance replies are read from the balance key, not from result.
		return handleJsonResponse(response, "balance", this::handleBalanceResult);
	}
	
	private Either<Error, SmsGatewayBalance> handleBalanceResult(String balance, JsonObj resultJson) {
		try {
			// An IllegalArgumentException from Money becomes an unknown error with the raw value;
			// other exceptions are not caught here.
			Money money = new Money(balance);
			return ok(new SmsGatewayBalance(params, money));
		} catch (IllegalArgumentException e) {
			return unknown("Не удалось распарсить баланс: " + balance);
		}
	}
	
}
