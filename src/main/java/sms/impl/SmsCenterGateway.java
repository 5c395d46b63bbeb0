/*
 * Adapts the shared gateway base to one HTTP SMS service by supplying its base URL and endpoint
 * paths, building the parameters for authentication, sending and status checks, and turning the
 * service's JSON replies into Either results. Every reply handler first runs parseJson, so a body
 * that does not parse as JSON ends as an unknown(...) result before any field is read. A parsed
 * object is then classified by the key it carries: id or status on success, error_code on
 * rejection. Delivery statuses are mapped onto SendStatus, and failure codes are described through
 * STATUS_CHECK_ERRS.
 */
package sms.impl;

import com.google.common.collect.ImmutableMap;

import common.base.Either;
import common.base.json.JsonObj;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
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
import sms.model.SmsGatewayParams;

/**
 * SMS Gateway for https://smsc.ru
 **/
public class SmsCenterGateway extends SmsGatewayApi {

    /** Gateway base URL */
    public static final String GATEWAY_URL = "https://smsc.ru/sys";
    public static final String SEND_PATH = "/send.php";
    public static final String STATUS_PATH = "/status.php";
    public static final String BALANCE_PATH = "/balance.php";
    public static final String SENDERS_PATH = "/senders.php";

    /**
     * Both values go straight to the base class; the inherited params field is what authParams and
     * sendParams later read.
     */
    public SmsCenterGateway(SmsGatewayParams params, Optional<ProxyParams> proxyParams) {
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

    /**
     * An empty Optional marks that this gateway has no SMS count endpoint, while the senders and
     * balance paths are present.
     */
    @Override
    protected Optional<String> smsCountPath() {
        return Optional.empty();
    }

    @Override
    protected Params authParams() {
        // Credentials come from the configured user and password, and the format and charset
        // settings are added to the same base parameters.
        return params()
                .add("login", params.user)
                .add("psw", params.password)
                // force JSON output
                .add("fmt", "3")
                .add("charset", "utf-8");
    }

    @Override
    protected Params sendParams(Message message) {
        // message.datetime is an Optional, so mapping it through formatDatetime gives the time
        // parameter as an Optional string that is present only for a scheduled message; how an
        // empty value is sent depends on Params.add.
        return params()
                .add("sender", params.sender)
                .add("phones", message.phone)
                .add("mes", message.text)
                .add("time", message.datetime.map(this::formatDatetime));
    }

    private String formatDatetime(LocalDateTime time) {
        // Gives ten digits with no separators: two each for day, month, the last two digits of the
        // year, hour and minute.
        return time.format(DateTimeFormatter.ofPattern("ddMMyyHHmm"));
    }

    @Override
    protected Params statusParams(String id, String phone) {
        return params()
                .add("id", id)
                .add("phone", phone);
    }

    /**
     * JsonObj reports a failed parse through isParsed rather than by throwing, and the raw body is
     * put into the error text.
     */
    protected Either<Error, JsonObj> parseJson(String response) {
        JsonObj obj = new JsonObj(response);
        return obj.isParsed()
                ? Either.right(obj)
                : unknown("Не распознан формат ответа шлюза (должен быть JSON): " + response);
    }

    @Override
    protected Either<Error, Accepted> handleSendResponse(String response) {
        return parseJson(response)
                .flatMap(obj -> handleSendResponse(obj, response));
    }

    /**
     * id is checked first, so a body carrying both id and error_code counts as accepted.
     * error_code is read as an int and turned back into text for reject, so 7 becomes "7". A body
     * with neither key gives unknown(...) with the raw response.
     */
    private Either<Error, Accepted> handleSendResponse(JsonObj obj, String response) {
        if (obj.has("id")) {
            return accepted(obj.getString("id"));
        }
        else if (obj.has("error_code")) {
            int errorCode = obj.getInt("error_code");
            String errorText = obj.getString("error");
            return reject(errorCode+"", errorText);
        }
        return unknown("В ответе шлюза отсутствует код результата: " + response);
    }

    @Override
    protected Either<Error, SendStatusResponse> handleStatusResponse(String response) {
        return parseJson(response)
                .flatMap(obj -> handleStatusResponseJson(obj, response));
    }

    /**
     * Only the presence of status decides this branch; status, status_name and err are all read as
     * strings.
     */
    private Either<Error, SendStatusResponse> handleStatusResponseJson(JsonObj obj, String response) {
        if (obj.has("status")) {
            String status = obj.getString("status");
            String statusName = obj.getString("status_name");
            String err = obj.getString("err");
            // A code missing from STATUS_CHECK_ERRS falls back to itself, so err "255" gives "255
            // - " followed by its mapped text, while err "999" gives "999 - 999".
            String errDescription = STATUS_CHECK_ERRS.getOrDefault(err, err);
            // "-3" becomes unknown(...) carrying the service's status name. Any value other than
            // the four listed, such as "20" or another negative code, is treated as Failed and
            // carries the err description.
            switch (status) {
                case "-3":
                    return unknown(statusName);
                case "-1":
                    return ok(new SendStatusResponse(SendStatus.Queued, status));
                case "0":
                    return ok(new SendStatusResponse(SendStatus.SMSCSubmitted, status));
                case "1":
                    return ok(new SendStatusResponse(SendStatus.Delivered, status));
                default:
                    return ok(new SendStatusResponse(SendStatus.Failed, status, err + " - " + errDescription));
            }
        }
        else if (obj.has("error_code")) {
            // Rejections are handled the same way as in the send reply, with the integer code
            // passed on as text.
            int errorCode = obj.getInt("error_code");
            String errorText = obj.getString("error");
            return reject(errorCode+"", errorText);
        }
        return unknown("В ответе шлюза отсутствует код результата: " + response);
    }

    @Override
    protected Either<Error, List<String>> handleSendersResponse(String response) {
        // senders list is not parsed
        return Either.left(null);
    }

    /** Описание кодов ошибок */
    private static final Map<String, String> STATUS_CHECK_ERRS = ImmutableMap.<String, String>builder()
            .put("0", "Нет ошибки")
            .put("1", "Абонент не существует")
            .put("6", "Абонент не в сети")
            .put("11", "Нет услуги SMS")
            .put("13", "Абонент заблокирован")
            .put("21", "Нет поддержки SMS")
            .put("200", "Виртуальная отправка")
            .put("220", "Переполнена очередь у оператора")
            .put("240", "Абонент занят")
            .put("243", "Не заключен договор")
            .put("244", "Рассылки запрещены")
            .put("245", "Статус не получен")
            .put("246", "Ограничение по времени")
            .put("247", "Превышен лимит сообщений")
            .put("248", "Нет маршрута")
            .put("249", "Неверный формат номера")
            .put("250", "Номер запрещен настройками")
            .put("251", "Превышен лимит на один номер")
            .put("252", "Номер запрещен")
            .put("253", "Запрещено спам-фильтром")
            .put("254", "Незарегистрированный sender id")
            .put("255", "Отклонено оператором")
    .build();

}
