/*
 * A report build that sends ReportState updates to the listener, may return the produced file, and
 * may throw.
 */
package base.reporting;

import base.reporting.model.ReportState;

import java.io.File;
import java.util.Optional;
import java.util.function.Consumer;

@FunctionalInterface
public interface ReportBuildProcess {

  Optional<File> run(Consumer<ReportState> reportStateListener) throws Exception;
}
