/*
 * Context values passed to ErrorHandler.process; REPORT is the only one.
 */
package util;

public enum ErrorContext {
    REPORT
}
