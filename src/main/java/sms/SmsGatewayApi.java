/*
 * Base for SMS gateway clients whose operations are GET requests with query parameters. Subclasses
 * supply the gateway URL, per-operation paths, authentication and request parameters, and parsers
 * for response bodies; request combines these into an asynchronous call whose future yields an
 * Either with an Error on the left and the parsed result on the right. Operations whose path a
 * subclass leaves empty are answered locally: senders with an empty list, balance with zero money.
 * The HTTP client is created in the constructor and released by shutdown.
 */
package sms;

import com.google.common.base.CharMatcher;
import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import common.base.Either;
import common.base.Money;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Stream;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.BoundRequestBuilder;
import org.asynchttpclient.DefaultAsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.asynchttpclient.Response;

import sms.model.Accepted;
import sms.model.Error;
import sms.model.Failure;
import sms.model.Message;
import sms.model.ProxyParams;
import sms.model.Reject;
import sms.model.SendStatusResponse;
import sms.model.SmsGatewayBalance;
import sms.model.SmsGatewayParams;
import sms.model.Unknown;

import util.Log;

public abstract class SmsGatewayApi {

    @FunctionalInterface
    public interface GatewayResponseHandler<E> {
        E handle(String response);
    }

    /**
     * Ordered query parameters: the LinkedHashMap keeps insertion order, and adding an existing
     * key replaces its value but keeps its first position.
     */
    public static class Params {
        private Map<String, String> params = Maps.newLinkedHashMap();
        public Params add(String key, String value) {
            params.put(key, value);
            return this;
        }

        /**
         * An empty Optional adds nothing, so optional gateway parameters can be chained without
         * checks.
         */
        public Params add(String key, Optional<String> optionalValue) {
            optionalValue.ifPresent(value -> add(key, value));
            return this;
        }

        public Stream<Map.Entry<String, String>> stream() {
            return params.entrySet().stream();
        }
    }

    public static Params params() {
        return new Params();
    }

    protected final SmsGatewayParams params;
    protected final Optional<ProxyParams> proxyParams;
    protected AsyncHttpClient httpClient;

    protected SmsGatewayApi(SmsGatewayParams params, Optional<ProxyParams> proxyParams) {
        this.params = params;
        this.proxyParams = proxyParams;
        httpClient = createDefaultHttpClient();
    }

    /**
     * Connect timeout of 10 s and overall request timeout of 15 s, both given in milliseconds.
     */
    private AsyncHttpClient createDefaultHttpClient() {
        DefaultAsyncHttpClientConfig config = new DefaultAsyncHttpClientConfig.Builder()
                .setConnectTimeout(10_000)
                .setRequestTimeout(15_000)
                .build();
        return new DefaultAsyncHttpClient(config);
    }

    /**
     * Close errors are only logged, so callers need not handle IOException here.
     */
    public void shutdown() {
        try {
            httpClient.close();
        } catch (IOException e) {
            Log.write(e);
        }
    }

    /**
     * Without a senders path no request is made; the returned future is already completed with an
     * empty list.
     */
    public CompletableFuture<Either<Error, List<String>>> senders() {
        if (!sendersPath().isPresent()) {
            return CompletableFuture.completedFuture(ok(Collections.emptyList()));
        }
        return request(sendersPath().get(), sendersParams(), this::handleSendersResponse);
    }

    public CompletableFuture<Either<Error, Accepted>> send(Message message) {
        return request(sendPath(), sendParams(message), this::handleSendResponse);
    }

    public CompletableFuture<Either<Error, SendStatusResponse>> status(String messageId, String messageSender) {
        return request(statusPath(), statusParams(messageId, messageSender), this::handleStatusResponse);
    }

    /**
     * Gateways without a balance path report a zero balance without any request, the same value as
     * the default handleBalanceResponse.
     */
    public CompletableFuture<Either<Error, SmsGatewayBalance>> balance() {
        if (providesBalance()) {
            return request(balancePath().get(), authParams(), this::handleBalanceResponse);
        } else {
            return CompletableFuture.completedFuture(ok(new SmsGatewayBalance(params, Money.ZERO)));
        }
    }

    public boolean providesSmsCount() {
        return smsCountPath().isPresent();
    }

    public boolean providesBalance() {
        return balancePath().isPresent();
    }

    public boolean providesSenders() {
        return sendersPath().isPresent();
    }

    protected abstract String gateUrl();
    protected abstract Optional<String> sendersPath();
    protected abstract String sendPath();
    protected abstract String statusPath();
    protected abstract Optional<String> balancePath();
    protected abstract Optional<String> smsCountPath();
    protected abstract Params authParams();

    // Raw MD5 digest bytes as an ISO-8859-1 string; empty if MD5 is unavailable
    protected String md5(String text) {
        try {
            return new String(MessageDigest.getInstance("MD5").digest(text.getBytes(Charsets.ISO_8859_1)),
                    Charsets.ISO_8859_1);
        } catch (NoSuchAlgorithmException e) {
            Log.write(e);
            return "";
        }
    }

    protected abstract Params sendParams(Message message);
    protected abstract Params statusParams(String messageId, String messageSender);

    protected Params sendersParams() {
        return params();
    }

    protected abstract Either<Error, Accepted> handleSendResponse(String response);
    protected abstract Either<Error, SendStatusResponse> handleStatusResponse(String response);
    protected abstract Either<Error, List<String>> handleSendersResponse(String response);

    /**
     * Default ignores the body and reports a zero balance for these gateway params.
     */
    protected Either<Error, SmsGatewayBalance> handleBalanceResponse(String response) {
        return ok(new SmsGatewayBalance(params, Money.ZERO));
    }

    /**
     * Checks run in order and the first failure wins: missing phone, empty text, then a digit
     * count other than 11 after normalization. E.g. "8 (900) 000-00-00" gives 11 digits and
     * passes; the Message still keeps the phone as written.
     */
    public static Either<String, Message> createMessage(String phone, String text) {
        if (Strings.isNullOrEmpty(phone)) {
            return errorMessage("Не указан номер телефона");
        } else if (Strings.isNullOrEmpty(text)) {
            return errorMessage("Пустой текст сообщения");
        } else if (normalizePhoneNumber(phone).length() != 11) {
            return errorMessage("Номер должен состоять из 11 цифр");
        }
        return Either.right(new Message(phone, text));
    }

    private static Either<String, Message> errorMessage(String errorText) {
        return Either.left(errorText);
    }

    /**
     * Keeps digits only and turns a leading 8 of an 11-digit number into 7, e.g. "8 (900)
     * 000-00-00" and "+7 900 000 00 00" both become "79000000000"; other lengths come back with
     * only the non-digits removed.
     */
    protected static String normalizePhoneNumber(String phone) {
        String normalNumber = CharMatcher.DIGIT.retainFrom(phone);
        if (normalNumber.length() == 11 && normalNumber.charAt(0) == '8') {
            normalNumber = "7" + normalNumber.substring(1);
        }
        return normalNumber;
    }

    private <R> CompletableFuture<Either<Error, R>> request(String path,
                                                            Params requestParams,
                                                            GatewayResponseHandler<Either<Error, R>> dataHandler) {
        // Everything travels in the query string; authentication parameters are added before the
        // request-specific ones.
        BoundRequestBuilder builder = httpClient.prepareGet(gateUrl() + path);

        Stream.concat(authParams().stream(),
               requestParams.stream())
                .forEach(param -> builder.addQueryParam(param.getKey(), param.getValue()));

        // A transport failure becomes a Failure wrapping the throwable; a received response goes
        // to handleGatewayResponse, which checks the status before parsing.
        Function<Either<Throwable, Response>, Either<Error, R>> toResult = resultOrFailure ->
                resultOrFailure.flatMap(
                        error -> Either.left(new Failure(error)),
                        response -> handleGatewayResponse(response, dataHandler));

        // handle receives either a response or a throwable, turning a failed request into a value
        // instead of an exceptionally completed future.
        BiFunction<Response, Throwable, Either<Throwable, Response>> toEither = (response, error) ->
                error == null ? Either.right(response) : Either.left(error);

        return builder.execute()
                .toCompletableFuture()
                .handle(toEither)
                .thenApply(toResult);
    }

    private <R> Either<Error, R> handleGatewayResponse(Response response, GatewayResponseHandler<Either<Error, R>> handler) {
        // Only status 200 reaches the subclass parser; any other status, including other 2xx
        // codes, becomes an Error naming the code.
        if (response.getStatusCode() == 200) {
            return handler.handle(response.getResponseBody());
        } else {
            return Either.left(new Error("Шлюз вернул неизвестный код статуса " + response.getStatusCode()));
        }
    }

    /**
     * Helpers for subclass parsers: ok and accepted put the result on the right, while unknown and
     * reject put the Error variants Unknown and Reject on the left.
     */
    protected <R> Either<Error, R> ok(R result) {
        return Either.right(result);
    }

    protected <R> Either<Error, R> unknown(String comment) {
        return Either.left(new Unknown(comment));
    }

    protected Either<Error, Accepted> accepted(String messageId) {
        return ok(new Accepted(messageId));
    }

    protected <R> Either<Error, R> reject(String errorCode, String errorText) {
        return Either.left(new Reject(errorCode, errorText));
    }

    /**
     * Reads dateTime as UTC and returns epoch milliseconds as text, e.g. 1970-01-01T00:00:01 gives
     * "1000".
     */
    protected String millis(LocalDateTime dateTime) {
        return dateTime.toInstant(ZoneOffset.UTC).toEpochMilli() + "";
    }

    /**
     * Unlike millis, interprets dateTime in the JVM's default zone and returns whole epoch seconds
     * as text, so the result depends on the server's zone.
     */
    protected String unixTime(LocalDateTime dateTime) {
        return dateTime.atZone(ZoneId.systemDefault()).toEpochSecond() + "";
    }
}
