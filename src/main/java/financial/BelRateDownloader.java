/*
 * Downloads one day's exchange-rate list over HTTP and turns it into a sorted list of LanbevioRate
 * values, keeping failures inside an Either instead of throwing. download builds the request URL
 * from the date and runs it on a short-lived client. It maps the response or transport error to an
 * Either, turns the HTTP status into a body or an error, and hands that to parseJson. parseJson
 * wraps the body text as a JSON object. extractRates converts each entry through extractRate,
 * drops entries that filter rejects, collapses duplicates by name and sorts the result.
 */
package financial;

import com.google.common.collect.Ordering;

import common.base.Either;
import common.base.Money;
import common.base.json.JsonObj;
import common.base.util.StringUtils;

import core.AppCore;

import financial.model.LanbevioRate;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Stream;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.BoundRequestBuilder;
import org.asynchttpclient.DefaultAsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.asynchttpclient.Response;

import util.Log;

public class BelRateDownloader implements LanbevioRateDownloader {
    protected AsyncHttpClient httpClient = createDefaultHttpClient();

    /**
     * Builds a client with a 10 s connect timeout and a 15 s overall request timeout; both values
     * are in milliseconds.
     */
    private AsyncHttpClient createDefaultHttpClient() {
        DefaultAsyncHttpClientConfig config = new DefaultAsyncHttpClientConfig.Builder()
                .setConnectTimeout(10 * 1000)
                .setRequestTimeout(15 * 1000)
                .build();
        return new DefaultAsyncHttpClient(config);
    }

    private static String SITE_12345_BY_URL = "http://2345.by/forex/";

    @Override
    public CompletableFuture<Either<Throwable, List<LanbevioRate>>> download(LocalDate date) {
        // The date becomes the remote file name: a two-digit day, a two-digit month and a
        // four-digit year joined by dots, with ".txt" appended when the URL is built below.
        String day = date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));

        // Each call gets its own client, which a scheduled task closes 15 s later, the same span
        // as the request timeout, so the client lives about as long as the request may run.
        AsyncHttpClient client = createDefaultHttpClient();
        AppCore.scheduledService()
                .executeIn(15 * 1000, () ->
                        close(client)
                );

        BoundRequestBuilder requestBuilder = client.prepareGet(SITE_12345_BY_URL + day + ".txt");

        // A 200 yields the body. A 404 yields an empty string, which parseJson reads as a day with
        // no rates. Any other status becomes a Left carrying the status code. A transport error
        // that is already a Left passes through unchanged.
        Function<Either<Throwable, Response>, Either<Throwable, String>> toBody = (Either<Throwable, Response> responseE) ->
                responseE.<Throwable, String>flatMap(
                        Either::left,
                        r ->
                        r.getStatusCode() == 200
                        ? Either.right(r.getResponseBody())
                                : r.getStatusCode() == 404 ? Either.right("") : Either.left(new Exception("2345.by returned status " + r.getStatusCode())));

        // handle runs on both success and failure, so the returned future completes normally and
        // errors travel onward as a Left value instead of as an exceptional completion.
        BiFunction<Response, Throwable, Either<Throwable, Response>> toResponseEither =
                (Response r, Throwable e) ->
                    e == null ? Either.right(r) : Either.left(e);

        return requestBuilder.execute().toCompletableFuture()
                .handle(toResponseEither)
                .thenApply(toBody)
                .thenApply(this::parseJson);
    }

    /**
     * An IOException on close is only logged, because the scheduled task has no caller to report
     * it to.
     */
    private void close(AsyncHttpClient client) {
        try {
            client.close();
        } catch (IOException e) {
            Log.write(e);
        }
    }

    /**
     * An empty body gives an empty list. Otherwise the text is wrapped as the value of a rates
     * field, so a top-level array [...] parses as {rates:[...]}. If parsing fails, the Left error
     * quotes the body, limited to 100 characters.
     */
    private Either<Throwable, List<LanbevioRate>> parseJson(Either<Throwable, String> bodyE) {
        return bodyE.flatMap(
                Either::left,
                body ->
                body.isEmpty()
                ? Either.right(Collections.emptyList())
                : JsonObj.parse("{rates:" + body + "}")
                .map(json ->
                        (Either<Throwable, List<LanbevioRate>>) Either.<Throwable, List<LanbevioRate>>right(extractRates(json))
                ).orElse(
                        Either.left(new Exception("JSON parsing error: " + StringUtils.limit(body, 100))))

        );
    }

    /**
     * Entries are keyed by name in a HashMap, so when two entries share a name the later one in
     * the stream wins. The remaining values are returned as an immutable list sorted by
     * LanbevioRate's natural ordering.
     */
    private List<LanbevioRate> extractRates(JsonObj json) {
        List<JsonObj> list = json.getObjectList("rates");
        Map<String, LanbevioRate> result = list.stream()
                .flatMap(this::extractRate)
                .filter(this::filter)
                .reduce(
                        new HashMap<String, LanbevioRate>(),
                        (Map<String, LanbevioRate> accumulator, LanbevioRate lanbevioRate) -> {accumulator.put(lanbevioRate.name, lanbevioRate); return accumulator;},
                        (Map<String, LanbevioRate> accumulator, Map<String, LanbevioRate> nextStepAccumulator) -> {accumulator.putAll(nextStepAccumulator); return accumulator;}
                );
        return Ordering.natural().immutableSortedCopy(result.values());
    }

    /**
     * Drops rates whose name contains the Russian phrase "на завтра" ("for tomorrow").
     */
    private boolean filter(LanbevioRate rate) {
        return !rate.name.contains("на завтра");
    }

    private Stream<LanbevioRate> extractRate(JsonObj json) {
        if (json.getString("TO").startsWith("NB"))
            // filter out National Bank of Belarus "rate"
            return Stream.empty();

        String name = json.getString("TO_Name");
        Money dollar = json.getMoney("USD");
        Money euro = json.getMoney("EUR");

        // An entry is kept if at least one of its USD and EUR amounts is non-zero. USD 0 with EUR
        // 0 gives an empty stream, while USD 0 with a non-zero EUR is kept.
        if (dollar.isZero() && euro.isZero())
            return Stream.empty();

        return Stream.of(new LanbevioRate(name, dollar, euro));
    }
}
