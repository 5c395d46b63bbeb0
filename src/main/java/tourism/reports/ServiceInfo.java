/*
 * Immutable record of a service type, its net cost, its currency and netCostCU.
 */
package tourism.reports;

import java.math.BigDecimal;

import order.service.OrderServiceType;

public class ServiceInfo {

  public final OrderServiceType type;
  public final String curr;
  public final BigDecimal netCost;
  public final BigDecimal netCostCU;

  /**
   * Arguments come in the order type, netCost, curr, netCostCU, which differs from the field
   * order.
   */
  public ServiceInfo(OrderServiceType type, BigDecimal netCost, String curr, BigDecimal netCostCU) {
    this.type = type;
    this.netCost = netCost;
    this.curr = curr;
    this.netCostCU = netCostCU;
  }
}
