/*
 * Empty class declaring no fields or methods.
 */
package report.output.builder;

public class POIBuilder {}
