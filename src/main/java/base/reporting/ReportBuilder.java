/*
 * Report producer, typed as an ExceptionalSupplier, whose result may hold the generated file.
 */
package base.reporting;

import common.base.ExceptionalSupplier;

import java.io.File;
import java.util.Optional;

@FunctionalInterface
public interface ReportBuilder extends ExceptionalSupplier<Optional<File>> {
}
