/*
 * Declares no members, so it behaves exactly as ReportLogic.
 */
package report.logic;

public class ExcelLogic extends ReportLogic {

}
