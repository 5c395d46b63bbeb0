/*
 * Fills in SmsGatewayApi's hooks with this gateway's paths, request parameters and reply parsing.
 * Every handler first passes the reply text through parseJson, which turns a top-level error into
 * a reject. Send and status replies are then reduced to their first "sms" entry, whose own status
 * is checked again. Results are Either values: an Error (reject or unknown) or the parsed result.
 */
package sms.impl;

import com.google.common.collect.ImmutableMap;

import common.base.Either;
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

/**
 * Client for the SMS.ru HTTP gateway. It authenticates by api_id alone, and json=1 makes every
 * reply JSON: {"status": "OK"|"ERROR", "status_code": N, "status_text": ..., ...}.
 */
public class SmsRuGateway extends SmsGatewayApi {

	public static final String GATEWAY_URL = "https://sms.ru";
	public static final String SEND_PATH = "/sms/send";
	public static final String STATUS_PATH = "/sms/status";
	public static final String BALANCE_PATH = "/my/balance";
	public static final String SENDERS_PATH = "/my/senders";

	public SmsRuGateway(SmsGatewayParams params, Optional<ProxyParams> proxyParams) {
		super(params, proxyParams);
	}

	@Override
	protected String gateUrl() {
		return GATEWAY_URL;
	}

	@Override
	protected Optional<String> sendersPath() {
		return Optional.of(SENDERS_PATH);
	}

	@Override
	protected String sendPath() {
		return SEND_PATH;
	}

	@Override
	protected String statusPath() {
		return STATUS_PATH;
	}

	@Override
	protected Optional<String> balancePath() {
		return Optional.of(BALANCE_PATH);
	}

	@Override
	protected Optional<String> smsCountPath() {
		// This gateway offers no request for an SMS count.
		return Optional.empty();
	}

	@Override
	protected Params authParams() {
		// json=1 is needed for parseJson, which treats any reply that is not JSON as an unknown
		// error.
		return params()
			.add("api_id", params.apiKey)
			.add("json", "1");
	}

	/**
	 * "time" (unix seconds) is sent only for a scheduled message.
	 */
	@Override
	protected Params sendParams(Message message) {
		return params()
			.add("to", message.phone)
			.add("msg", message.text)
			.add("from", params.sender)
			.add("time", message.datetime.map(this::unixTime));
	}

	@Override
	protected Params statusParams(String gatewayMessageId, String phone) {
		// The gateway's message id alone identifies the message, so the phone is not sent.
		return params()
			.add("sms_id", gatewayMessageId);
	}

	/**
	 * The reply holds one entry per phone under "sms"; a single phone is sent, so the first entry
	 * is the result.
	 */
	@Override
	protected Either<Error, Accepted> handleSendResponse(String response) {
		// Acceptance needs both status "OK" and an sms_id in the entry. Otherwise the entry's own
		// code and text become the reject.
		return parseJson(response)
			.flatMap(json -> firstSmsEntry(json, response))
			.flatMap(sms -> "OK".equals(sms.getString("status")) && sms.has("sms_id")
				? accepted(sms.getString("sms_id"))
				: reject(sms.getString("status_code"), sms.getString("status_text")));
	}

	@Override
	protected Either<Error, SendStatusResponse> handleStatusResponse(String response) {
		return parseJson(response)
			.flatMap(json -> firstSmsEntry(json, response))
			.flatMap(this::handleStatus);
	}

	private Either<Error, SendStatusResponse> handleStatus(JsonObj sms) {
		String code = sms.getString("status_code");
		// A single entry can report an error even when the top-level status is "OK".
		if (!"OK".equals(sms.getString("status"))) {
			return reject(code, sms.getString("status_text"));
		}
		// Codes missing from STATUSES, such as "999", give an unknown error quoting the code and
		// text.
		SendStatus status = STATUSES.get(code);
		if (status == null) {
			return unknown("Ответ сервера не распознан: '" + code + " " + sms.getString("status_text") + "'");
		}
		// Only a failure keeps status_text, as the reason.
		return status == SendStatus.Failed
			? ok(new SendStatusResponse(status, code, sms.getString("status_text")))
			: ok(new SendStatusResponse(status, code));
	}

	@Override
	protected Either<Error, List<String>> handleSendersResponse(String response) {
		return parseJson(response).map(json -> json.getStringList("senders"));
	}

	@Override
	protected Either<Error, SmsGatewayBalance> handleBalanceResponse(String response) {
		// A reply without "balance" is an unknown error that quotes the whole reply.
		return parseJson(response).flatMap(json -> json.has("balance")
			? ok(new SmsGatewayBalance(params, json.getMoney("balance")))
			: unknown("В ответе шлюза отсутствует баланс: " + response));
	}

	/**
	 * A reply that is not JSON is an unknown error; a top-level "ERROR" is a reject with the
	 * gateway's code and text.
	 */
	private Either<Error, JsonObj> parseJson(String response) {
		JsonObj json = new JsonObj(response);
		if (json.notParsed()) {
			return unknown("Не распознан формат ответа шлюза (должен быть JSON): " + response);
		}
		if (!"OK".equals(json.getString("status"))) {
			return reject(json.getString("status_code"), json.getString("status_text"));
		}
		return ok(json);
	}

	private Either<Error, JsonObj> firstSmsEntry(JsonObj json, String response) {
		if (json.has("sms")) {
			JsonObj sms = json.getObject("sms");
			// The loop returns on its first key, so only the first entry is used. An empty "sms"
			// object falls through to the unknown error.
			for (String key : sms.fields()) {
				return ok(sms.getObject(key));
			}
		}
		return unknown("В ответе шлюза отсутствует код результата: " + response);
	}

	/**
	 * Message status codes: 100 queued, 101 passing to the operator, 102 on the way, 103
	 * delivered, 110 read; 104-108 and 150 are final failures.
	 */
	private static final Map<String, SendStatus> STATUSES = ImmutableMap.<String, SendStatus>builder()
		.put("100", SendStatus.Queued)
		.put("101", SendStatus.SMSCSubmitted)
		.put("102", SendStatus.Pending)
		.put("103", SendStatus.Delivered)
		.put("110", SendStatus.Delivered)
		.put("104", SendStatus.Failed)
		.put("105", SendStatus.Failed)
		.put("106", SendStatus.Failed)
		.put("107", SendStatus.Failed)
		.put("108", SendStatus.Failed)
		.put("150", SendStatus.Failed)
		.build();
}
