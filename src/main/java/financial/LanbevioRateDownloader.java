/*
 * Declares an asynchronous source of rates for a given date that completes with either a failure
 * or the list of rates.
 */
package financial;

import common.base.Either;

import financial.model.LanbevioRate;

import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface LanbevioRateDownloader {
    CompletableFuture<Either<Throwable, List<LanbevioRate>>> download(LocalDate date);
}
