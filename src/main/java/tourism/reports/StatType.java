/*
 * Two statistic kinds, each showing a label resolved once per constant.
 */
package tourism.reports;

import common.base.util.EnumUtils;

public enum StatType {
  Profit,
  Tourists;

  public final String label = EnumUtils.getLabel(this);

  @Override
  public String toString() {
    return label;
  }
}
