/*
 * Immutable result of building a report: the produced file, empty when nothing was generated, and
 * a flag telling whether a Pro build produced it.
 */
package report;

import java.io.File;
import java.util.Optional;

/**
 * Результат генерации отчета
 */
public class GeneratedReport {
    private final Optional<File> file;
    private final boolean isPro;

    public GeneratedReport(Optional<File> file, boolean isPro) {
        this.file = file;
        this.isPro = isPro;
    }

    public Optional<File> file() {
        return file;
    }

    /**
     * Pro-версия или stub
     */
    public boolean isPro() {
        return isPro;
    }
}
