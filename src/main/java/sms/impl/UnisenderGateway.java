/*
 * Adapts the shared gateway base to a second HTTP SMS API by supplying its base URL and the send
 * and status paths, building API-key request parameters, and parsing JSON replies with Gson. The
 * send and status handlers share one structure: a reply that is not a JSON object gives
 * unknown(...), a top-level error gives a rejection with an optional code, and a result object
 * yields its sms_id or status field. Status strings are turned into SendStatus values by
 * mapStatus. The senders, balance and SMS count paths are all empty.
 */
package sms.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import common.base.Either;

import java.util.List;
import java.util.Optional;

import sms.SmsGatewayApi;
import sms.model.Accepted;
import sms.model.Error;
import sms.model.Message;
import sms.model.ProxyParams;
import sms.model.SendStatus;
import sms.model.SendStatusResponse;
import sms.model.SmsGatewayParams;

/**
 * SMS Gateway for Unisender
 **/
public class UnisenderGateway extends SmsGatewayApi {

    public static final String GATEWAY_URL = "https://api.unisender.com/ru/api";
    public static final String SEND_PATH = "/sendSms";
    private static final String STATUS_PATH = "/checkSms";

    /**
     * The constructor is protected, so only this package or a subclass can create the gateway,
     * unlike the public constructor of SmsCenterGateway.
     */
    protected UnisenderGateway(SmsGatewayParams params, Optional<ProxyParams> proxyParams) {
        super(params, proxyParams);
    }

    @Override
    protected String gateUrl() {
        return GATEWAY_URL;
    }

    @Override
    protected Optional<String> sendersPath() {
        return Optional.empty();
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
        return Optional.empty();
    }

    @Override
    protected Optional<String> smsCountPath() {
        return Optional.empty();
    }

    @Override
    protected Params authParams() {
        // Every request asks for JSON output and authenticates with the configured apiKey instead
        // of a user and password.
        return params()
                .add("format", "json")
                .add("api_key", params.apiKey);
    }

    @Override
    protected Params sendParams(Message message) {
        // No time parameter is built here, so message.datetime does not reach this gateway.
        return params()
                .add("sender", params.sender)
                .add("phone", message.phone)
                .add("text", message.text);
    }

    @Override
    protected Params statusParams(String id, String phone) {
        return params()
                .add("sms_id", id);
    }

    @Override
    protected Either<Error, Accepted> handleSendResponse(String response) {
        // On malformed text, Gson's parse throws rather than returning a value. Only well-formed
        // JSON that is not an object, such as an array, reaches the final unknown(...) branch.
        JsonElement element = new JsonParser().parse(response);
        if (element.isJsonObject()) {
            JsonObject root = element.getAsJsonObject();
            // error is checked before result, so a body that carries both is treated as a
            // rejection.
            if (root.has("error")) {
                String error = root.get("error").getAsString();
                // code starts empty so reject still gets a value when the reply has no code. Only
                // a non-empty code goes through mapSendError, so "dest_invalid" replaces the
                // service's message with a fixed text.
                String code = "";
                if (root.has("code")) {
                    code = root.get("code").getAsString();
                }
                if (!code.isEmpty()) {
                    error = mapSendError(code, error);
                }
                return reject(code, error);
            }
            else if (root.has("result") && root.get("result").isJsonObject()) {
                JsonObject result = root.getAsJsonObject("result");
                if (result.has("sms_id")) {
                    return accepted(result.get("sms_id").getAsString());
                }
                return unknown("В ответе шлюза отсутствует поле sms_id: " + response);
            }
            return unknown("Ответ шлюза не распознан: " + response);
        }
        return unknown("Не распознан формат ответа шлюза (должен быть JSON): " + response);
    }

    /**
     * Only two codes get fixed texts; any other code, such as "limit", returns the service's
     * message unchanged.
     */
    private String mapSendError(String code, String message) {
        switch (code) {
            case "dest_invalid":
                return "Доставка невозможна, телефон получателя некорректен";
            case "src_invalid":
                return "Доставка невозможна, отправитель некорректен";
            default:
                return message;
        }
    }

    @Override
    protected Either<Error, SendStatusResponse> handleStatusResponse(String response) {
        JsonElement element = new JsonParser().parse(response);
        if (element.isJsonObject()) {
            JsonObject root = element.getAsJsonObject();
            // Unlike the send reply, the error text here is passed on as the service gave it,
            // without going through mapSendError.
            if (root.has("error")) {
                String error = root.get("error").getAsString();
                String code = "";
                if (root.has("code")) {
                    code = root.get("code").getAsString();
                }
                return reject(code, error);
            }
            else if (root.has("result") && root.get("result").isJsonObject()) {
                JsonObject result = root.getAsJsonObject("result");
                if (result.has("status")) {
                    return mapStatus(result.get("status").getAsString());
                }
                return unknown("В ответе шлюза отсутствует поле status: " + response);
            }
            return unknown("Ответ шлюза не распознан: " + response);
        }
        return unknown("Не распознан формат ответа шлюза (должен быть JSON): " + response);
    }

    @Override
    protected Either<Error, List<String>> handleSendersResponse(String response) {
        // not implemented yet
        return unknown("Not implemented yet");
    }

    /**
     * Every listed status returns ok(...), including the failures: both err_ delivery codes map to
     * Failed, the invalid source and destination codes map to SMSCRejected, and not_sent maps to
     * Pending. Matching is exact and case sensitive, so any other string, such as "OK_SENT", gives
     * unknown(...) with the status quoted.
     */
    private Either<Error, SendStatusResponse> mapStatus(String status) {
        switch (status) {
            case "ok_delivered":
                return ok(new SendStatusResponse(SendStatus.Delivered, status));
            case "err_delivery_failed":
                return ok(new SendStatusResponse(SendStatus.Failed, status));
            case "err_skip_letter":
                return ok(new SendStatusResponse(SendStatus.Failed, status));
            case "ok_sent":
                return ok(new SendStatusResponse(SendStatus.SMSCSubmitted, status));
            case "err_src_invalid":
                return ok(new SendStatusResponse(SendStatus.SMSCRejected, status));
            case "err_dest_invalid":
                return ok(new SendStatusResponse(SendStatus.SMSCRejected, status));
            case "not_sent":
                return ok(new SendStatusResponse(SendStatus.Pending, status));
        }
        return unknown("Статус не известен: '" + status + "'");
    }
}
