/*
 * Supplies exchange rates between two currency codes for a date. Rates are read from the
 * currencies_rates table into a cache that holds one date at a time. The cache is refetched when
 * the date changes, or when markUpdated has moved the shared stamp away from this instance's
 * stamp. For pairs where neither side is the configured national currency, both stored rates are
 * combined, and the worths table decides whether to multiply or divide.
 */
package core.financial;

import bl.Configuration;
import bl.calc.Processor;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import common.base.Currency;
import common.db.Conn;
import common.db.SqlSelect;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import util.Log;
import util.Messenger;

public class CurrencyRateProvider {
    /**
     * Shared across instances; markUpdated stores the current time here to signal that stored
     * rates changed.
     */
    private static final AtomicLong lastUpdate = new AtomicLong(0);
    /**
     * Compared with lastUpdate in getRate; a difference forces a refetch.
     */
    private final AtomicLong lastInstanceUpdate = new AtomicLong(0);
    private final Currency nationalCurrency;
    /**
     * Maps date → currency name → rate; fetchRates clears it, so at most one date is held.
     */
    private final Map<LocalDate, Map<String, BigDecimal>> rateCache = new HashMap<>();
    /**
     * Ordering used by getCrossRate; codes absent from it have worth 0, which checkWorths rejects.
     */
    public static final Map<String, Integer> worths = ImmutableMap.<String, Integer>builder()
            .put("EUR", 1)
            .put("USD", 2)
            .put("AZN", 3)
            .put("BYN", 4)
            .put("PLN", 5)
            .put("MDL", 6)
            .put("UAH", 7)
            .put("RUB", 8)
            .put("KZT", 9)
            .put("BYR", 20)
            .build();
    public static final int EXCHANGE_RATE_PRECISION = 4;

    /**
     * Rejects an unknown currency (worth 0) or identical worths, showing an error message before
     * throwing.
     */
    public static void checkWorths(int worthFrom, int worthTo) {
        if (worthFrom == 0 || worthTo == 0 || worthFrom == worthTo) {
            Messenger.error("Ошибка при определении ценности валюты.");
            throw new RuntimeException("Currencies' worth determination error.");
        }
    }

    public CurrencyRateProvider() {
        this.nationalCurrency = Configuration.getNationalCurrency();
    }

    public Optional<BigDecimal> getRate(String currCode, String nationalCode, LocalDate localDate, Conn conn) {
        // Returns a fixed factor for the BYN/BYR pair in either direction, and 1 for identical
        // codes, without touching the cache or database.
        if ("BYN".equals(currCode) && "BYR".equals(nationalCode)
                || "BYR".equals(currCode) && "BYN".equals(nationalCode)) {
            return Optional.of(new BigDecimal(10000));
        } else if (currCode.equals(nationalCode)) {
            return Optional.of(BigDecimal.ONE);
        }
        long read = lastUpdate.get();
        // compareAndSet with the same expected and new value changes nothing; it only tests
        // whether this instance's stamp equals the shared one.
        if (!rateCache.containsKey(localDate)
                || !lastInstanceUpdate.compareAndSet(read, read)) {
            fetchRates(localDate, conn);
        }
        return getRate(currCode, nationalCode, localDate);
    }

    public static void markUpdated() {
        lastUpdate.set(System.currentTimeMillis());
    }

    private Optional<BigDecimal> getRate(String currCode, String nationalCode, LocalDate localDate) {
        // An uncached date, including one whose query returned no rows, gives an empty result.
        if (rateCache.containsKey(localDate)) {
            Map<String, BigDecimal> dateRates = rateCache.get(localDate);
            BigDecimal fromRate = dateRates.get(currCode);
            BigDecimal toRate = dateRates.get(nationalCode);
            return getRate(currCode, nationalCode, fromRate, toRate);
        }
        return Optional.empty();
    }

    public Optional<BigDecimal> getRate(String currCode,
                                   String nationalCode,
                                   BigDecimal fromRate,
                                   BigDecimal toRate) {
        Optional<BigDecimal> result = Optional.empty();
        // Stored rates exclude the national currency. So when either side is national, the other
        // side's rate alone is the answer and the absent one is not needed; otherwise both rates
        // are required.
        if (nationalCurrency.code.equals(nationalCode)) {
            result = Optional.ofNullable(fromRate);
        } else if (nationalCurrency.code.equals(currCode)) {
            result = Optional.ofNullable(toRate);
        } else if (fromRate != null && toRate != null) {
            result = getCrossRate(currCode, fromRate, nationalCode, toRate);
        }
        return result;
    }

    private Optional<BigDecimal> getCrossRate(String currCode, BigDecimal fromRate, String nationalCode, BigDecimal toRate) {
        if (fromRate != null && toRate != null) {
            int fromWorth = CurrencyRateProvider.getWorth(currCode);
            int toWorth = CurrencyRateProvider.getWorth(nationalCode);
            int natWorth = CurrencyRateProvider.getWorth(nationalCurrency.code);
            CurrencyRateProvider.checkWorths(fromWorth, toWorth);

            BigDecimal result;
            // With BYN as national currency and RUB on one side, the RUB rate is scaled by 1/100
            // at scale 6. E.g. RUB fromRate 3.2 and toRate 2.9 give 2.9 / 0.032 = 90.625000.
            if ("BYN".equals(nationalCurrency.code)
                    && !"BYN".equals(currCode) && !"BYN".equals(nationalCode)
                    && ("RUB".equals(currCode) || "RUB".equals(nationalCode))) {
                if ("RUB".equals(currCode)) {
                    result = toRate.divide(fromRate.divide(BigDecimal.valueOf(100), 6, RoundingMode.HALF_UP), 6, RoundingMode.HALF_UP);
                } else {
                    result = toRate.divide(BigDecimal.valueOf(100), 6, RoundingMode.HALF_UP).divide(fromRate, 6, RoundingMode.HALF_UP);
                }
            } else if (fromWorth < natWorth && natWorth < toWorth
                    || fromWorth > natWorth && natWorth > toWorth) {
                result = fromRate.multiply(toRate);
            } else if (fromWorth < toWorth) {
                result = fromRate.divide(toRate, Processor.MC);
            } else {
                result = toRate.divide(fromRate, Processor.MC);
            }

            return Optional.ofNullable(result);
        }
        return Optional.empty();
    }

    public static int getPrecision(int rate) {
        return CurrencyRateProvider.EXCHANGE_RATE_PRECISION + CurrencyRateProvider.getDeltaPrecision(rate);
    }

    /**
     * Number of digits of rate minus one, e.g. 100 → 2, so getPrecision(100) is 4 + 2 = 6.
     */
    public static int getDeltaPrecision(int rate) {
        return String.valueOf(rate).length() - 1;
    }

    public static int getWorth(String curr) {
        int worth = 0;
        if (CurrencyRateProvider.worths.containsKey(curr)) {
            worth = CurrencyRateProvider.worths.get(curr);
        }
        return worth;
    }

    /**
     * A unit of 0 is treated as 1, and units above 1 divide the rate, e.g. 2.5 with unit 100 →
     * 0.025000 at scale 6. Null rates pass through.
     */
    public static BigDecimal applyUnitToRate(BigDecimal rate, int unit) {
        if (unit == 0) {
            unit = 1;
        }
        BigDecimal result = rate;
        if (result != null && unit > 1) {
            result = result.divide(new BigDecimal(unit),
                    CurrencyRateProvider.getPrecision(unit),
                    RoundingMode.HALF_UP);
        }
        return result;
    }

    private void fetchRates(LocalDate localDate, Conn conn) {
        // Clears every cached date before querying, so only the requested date remains. An SQL
        // error is logged and leaves the cache empty.
        rateCache.clear();
        SqlSelect select = new SqlSelect("currencies_rates", conn);
        select.select("currency.name");
        select.select("rate");
        select.condition("date", localDate);
        select.condition(String.format("[currency.name] <> '%s'", nationalCurrency));
        try {
            Map<String, BigDecimal> rates = Maps.newHashMap();
            while (select.next()) {
                rates.put(select.getString("currency.name"), select.getBigDecimal("rate"));
            }
            if (!rates.isEmpty())
                rateCache.put(localDate, rates);
        } catch (SQLException ex) {
            Log.write(ex);
        }
    }

    public Currency nationalCurrency() {
        return nationalCurrency;
    }

}
