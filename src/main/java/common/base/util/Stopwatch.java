/*
 * Measures elapsed time between start() and stop() with System.nanoTime. The result methods only
 * read the two stored stamps, so stop() must be called before them, as print() does.
 */
package common.base.util;

public class Stopwatch {
    private long start;
    private long stop;

    public Stopwatch start() {
        start = System.nanoTime();
        return this;
    }

    public Stopwatch stop() {
        stop = System.nanoTime();
        return this;
    }

    public long millis() {
        return nanos() / 1_000_000;
    }

    public long nanos() {
        return stop - start;
    }

    public int seconds() {
        // Rounds to the nearest second: 1499 ms gives 1 and 1500 ms gives 2.
        return ((int) millis() + 500) / 1000;
    }

    @Override
    public String toString() {
        return "Elapsed Time Millis: " + Long.toString(millis());
    }

    public static Stopwatch run() {
        return new Stopwatch().start();
    }

    public void print() {
        System.out.println(stop().toString());
    }
}
