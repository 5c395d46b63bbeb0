/*
 * Lists the problems a traveler order can have, each with a label taken from resources under
 * "label." plus its key and a highlight color: pale red for losses and debts, pale green for
 * client refunds not yet paid and supplier overpayment.
 */
package order.report;

import common.swing.Resources;
import common.swing.util.Colors;

import java.awt.Color;

public enum TravelerOrderProblem {
  NEGATIVE_PROFIT("negativeProfit", Colors.PALE_RED),
  CLIENT_DEBT("clientDebt", Colors.PALE_RED),
  DEBT_TO_SUPPLIER("debtToSupplier", Colors.PALE_RED),
  NOT_REFUND_TO_CLIENT("notRefundToClient", Colors.PALE_GREEN),
  OVERPAY_TO_SUPPLIER("overpayToSupplier", Colors.PALE_GREEN);

  public final String label;
  public final Color color;

  private TravelerOrderProblem(String name, Color color) {
    this.label = getText("label." + name);
    this.color = color;
  }

  private String getText(String key) {
    return Resources.getText(key, TravelerOrderProblem.class);
  }

  static boolean isSupplierPaymentProblem(TravelerOrderProblem s) {
    // Only debt to a supplier and overpayment to a supplier count as supplier payment problems.
    return s == DEBT_TO_SUPPLIER || s == OVERPAY_TO_SUPPLIER;
  }
}
