/*
 * Callback that builds a report from a template file and sends ReportState updates to the supplied
 * listener.
 */
package base.reporting;

import base.reporting.model.ReportState;

import java.io.File;
import java.util.function.Consumer;

@FunctionalInterface
public interface ReportBuildAction {
  void perform(File templateFile, Consumer<ReportState> reportStateListener);
}
