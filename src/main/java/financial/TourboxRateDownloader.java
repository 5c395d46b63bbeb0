/*
 * Downloads per-operator currency rates for a date by fetching an HTML page on a background task
 * and scraping its rate table. download chains the fetch and the parse on a CompletableFuture: an
 * IOException while fetching fails the future with a CompletionException, while parse failures
 * come back as Either.left. A row is kept only when it is a tr with a class that is present, not
 * empty and not mod_rate_cb, has a div in its first cell, and has a non-zero buy or sell rate.
 */
package financial;

import com.google.common.collect.Lists;

import common.base.Either;
import common.base.Money;
import common.web.HtmlNavigation;
import common.web.HtmlParseException;
import common.web.WebClient;

import financial.model.LanbevioRate;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public class TourboxRateDownloader implements LanbevioRateDownloader {

    private static String TOURKASSA_URL = "https://tour-kassa.ru/курсы-валют-туроператоров";

    @Override
    public CompletableFuture<Either<Throwable, List<LanbevioRate>>> download(LocalDate date) {
        return  CompletableFuture.supplyAsync(() -> getRatesHtml(date))
                .thenApply(s -> parseRatesHtml(s, date));
    }

    private String getRatesHtml(LocalDate date) {
        // The query date uses a four-digit year, while the header searched in parseRatesHtml uses
        // a two-digit one.
        try (WebClient client = new WebClient(TOURKASSA_URL + "?rdate=" + formatDateYYYY(date))) {
            return client.getString();
        } catch (IOException e) {
            throw new CompletionException(e);
        }
    }

    private String formatDateYYYY(LocalDate date) {
        return date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
    }

    private String formatDateYY(LocalDate date) {
        return date.format(DateTimeFormatter.ofPattern("dd.MM.yy"));
    }

    private Either<Throwable, List<LanbevioRate>> parseRatesHtml(String html, LocalDate date) {
        html = html.replaceAll("<div>Sabre", "Sabre");
        html = html.replaceAll("<div>ЦБ РФ", "ЦБ РФ");
        // Parsing is anchored at the header naming the requested date; a page for another date, or
        // one with changed markup, yields Either.left.
        int keyIdx = html.indexOf("Курсы валют туроператоров от&nbsp;<a href" +
                "=\"/\" title=\"Tour-Kassa.ru\">Tour-Kassa.ru</a> на&nbsp;" + formatDateYY(date));
        if (keyIdx == -1) {
            return Either.left(new HtmlParseException("Key header not found"));
        }
        List<LanbevioRate> rates = Lists.newArrayList();
        try {
            // The rate table is the table just before the element enclosing the header.
            HtmlNavigation table = new HtmlNavigation(html, keyIdx).enclosing().prev("table");
            int trCount = table.getChildCount();
            for (int i = 0; i < trCount; ++i) {
                HtmlNavigation row = table.child(i);
                if ("tr".equals(row.getName())) {
                    String clss = row.attr("class").getOrElse("");
                    if (!clss.isEmpty() && !"mod_rate_cb".equals(clss)) {
                        if (row.child(0, "td").getChildCount("div") > 0) {
                            // The rate name is the text of the first div in the first cell; the
                            // site's own row is skipped, and everything from the " ИКС" marker
                            // onward is cut off.
                            String lanbevio = row.child(0, "td").child(0, "div").getString();
                            if (!lanbevio.startsWith("Tour-Kassa")) {
                                int kurRubIdx = lanbevio.indexOf(" ИКС");
                                if (kurRubIdx != -1) {
                                    lanbevio = lanbevio.substring(0, kurRubIdx);
                                }
                                // Buy comes from the second cell and sell from the fifth; note
                                // that LanbevioRate takes sell before buy.
                                Money buyRate  = Money.valueOf(row.child(1, "td").getBigDecimal());
                                Money sellRate = Money.valueOf(row.child(4, "td").getBigDecimal());
                                if (buyRate.isZero() && sellRate.isZero()) {
                                    // skip as failed
                                } else {
                                    rates.add(new LanbevioRate(lanbevio, sellRate, buyRate));
                                }
                            }
                        }
                    }
                }
            }
            return Either.right(rates);
        } catch (HtmlParseException e) {
            return Either.left(e);
        }
    }

}
