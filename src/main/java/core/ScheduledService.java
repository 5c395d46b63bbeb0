/*
 * Wraps a single-threaded scheduled executor with helpers for one-off delays, a one-minute cadence
 * and daily runs. start() must be called before any scheduling method, because the executor field
 * is null until then; shutdownNow stops it. With one thread, tasks never overlap, and a long task
 * delays the ones after it.
 */
package core;

import bl.BL;

import common.base.date.DateUtils;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ScheduledService {
    /**
     * Volatile, so threads that schedule tasks see the executor assigned by start().
     */
    private volatile ScheduledExecutorService executor;

    /**
     * 86,400,000 milliseconds, which fits in an int.
     */
    private static final int MILLIS_IN_24H = 1000 * 60 * 60 * 24;

    public void executeAfterDelay(Runnable runnable, int delayInMinutes) {
        executor.schedule(runnable, delayInMinutes, TimeUnit.MINUTES);
    }

    public void executeInSeconds(Runnable runnable, int delayInSeconds) {
        executor.schedule(runnable, delayInSeconds, TimeUnit.SECONDS);
    }

    public void executeIn(int delayInMillis, Runnable runnable) {
        executor.schedule(runnable, delayInMillis, TimeUnit.MILLISECONDS);
    }

    public void executeEveryMinute(Runnable runnable) {
        // The first run is after 15 seconds, then 60 seconds after each run ends, not after it
        // starts.
        executor.scheduleWithFixedDelay(runnable, 15, 60, TimeUnit.SECONDS);
    }

    public void executeNowAndEveryday(Runnable runnable, int hour) {
        executor.schedule(runnable, 0, TimeUnit.MILLISECONDS);
        executeEveryday(runnable, hour);
    }

    public void executeEveryday(Runnable runnable, int hour) {
        // Runs first tomorrow at hour, then every 24 hours. Under scheduleAtFixedRate, a run that
        // throws suppresses all later runs.
        executor.scheduleAtFixedRate(runnable, getTimeToTomorrowAt(hour), MILLIS_IN_24H, TimeUnit.MILLISECONDS);
    }

    public void executeEveryday(Runnable runnable, LocalTime time) {
        // Reschedules itself only after run() returns, so each day's delay is worked out again. If
        // run() throws, the chain stops.
        Runnable repetitiveTask = () -> {
            runnable.run();
            executeEveryday(runnable, time);
        };

        long delayInSeconds = computeNextDailyDelayInSeconds(time);
        // A delay under 10 seconds is replaced by 600 seconds, that is ten minutes.
        if (delayInSeconds < 10) {
            delayInSeconds = 600;
        }
        executor.schedule(repetitiveTask, delayInSeconds, TimeUnit.SECONDS);
    }

    private long computeNextDailyDelayInSeconds(LocalTime time) {
        ZonedDateTime now = ZonedDateTime.now();

        ZonedDateTime scheduledTime = time.atDate(LocalDate.now()).atZone(ZoneId.systemDefault());
        // A time already past, or within the next 59 seconds, moves to tomorrow. Example: for
        // 03:00 with now at 02:59:30, now plus 59 seconds is 03:00:29, which is after 03:00, so
        // the run goes to tomorrow.
        if (now.plusSeconds(59).compareTo(scheduledTime) > 0) {
            scheduledTime = scheduledTime.plusDays(1);
        }

        return Duration.between(now, scheduledTime).getSeconds();
    }

    public void executeEveryday(Runnable runnable) {
        executor.scheduleAtFixedRate(runnable, MILLIS_IN_24H, MILLIS_IN_24H, TimeUnit.MILLISECONDS);
    }

    public void executeInMinutesAndEveryday(Runnable runnable, int delayInMinutes, int hour) {
        executeAfterDelay(runnable, delayInMinutes);
        executeEveryday(runnable, hour);
    }

    public void executeInMinutesAndEveryday(Runnable runnable, int delayInMinutes) {
        executeAfterDelay(runnable, delayInMinutes);
        executeEveryday(runnable);
    }

    private long getTimeToTomorrowAt(int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.javaTomorrow());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        // The minute is getUser() modulo 60; for example, 125 gives minute 5.
        calendar.set(Calendar.MINUTE, BL.self().getUser() % 60);
        return calendar.getTime().getTime() - System.currentTimeMillis();
    }

    public void shutdownNow() {
        executor.shutdownNow();
    }

    public void start() {
        executor = Executors.newSingleThreadScheduledExecutor();
    }
}
