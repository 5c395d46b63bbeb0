/*
 * Two commission kinds with fixed numeric ids, 1 and 2. Each constant's display label is looked up
 * through Dict when the constant is created. getById maps an id back to a constant, passing
 * AgentCommission to EnumUtils as the default.
 */
package customer.corporate.model;

import common.base.HasId;
import common.base.util.EnumUtils;

import customer.Dict;

public enum CommissionType implements HasId {
  AgentCommission,
  Discount;


  private final String label = EnumUtils.getLabel(this, Dict.get());

  @Override
  public String toString() {
    return label;
  }

  public static CommissionType getById(int id) {
    return EnumUtils.getById(id, CommissionType.values(), AgentCommission);
  }

  @Override
  public int getId() {
    switch (this) {
      case AgentCommission:
        return 1;
      case Discount:
        return 2;
    }
    // The switch covers both constants but has no default branch, so this return is still needed
    // to compile.
    return 0;
  }

  public String abbr() {
    switch (this) {
      case AgentCommission:
        return Dict.$("agentCommissionAbbr");
      case Discount:
        // For Discount the abbreviation is the full label; only AgentCommission has its own
        // dictionary key.
        return label;
    }
    return "";
  }
}
