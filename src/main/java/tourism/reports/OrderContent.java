/*
 * Four choices of what an order contains, each showing text looked up from resources when the enum
 * is first initialised; toString returns that text, so lists display it.
 */
package tourism.reports;

import common.swing.Resources;

public enum OrderContent {
  ALL                 (Resources.getText("item.all", OrderContent.class)),
  FLIGHT_AND_GROUND   (Resources.getText("item.flightAndGround", OrderContent.class)),
  FLIGHT_ONLY         (Resources.getText("item.flightOnly", OrderContent.class)),
  GROUND_ONLY         (Resources.getText("item.groundOnly", OrderContent.class));

  private final String label;

  OrderContent(String label) {
    this.label = label;
  }

  @Override
  public String toString() {
    return label;
  }

}
