/*
 * Totals the amount fields of cost rows per currency code and keeps one JLabel per currency and
 * field to show those totals. calc rebuilds the sums and refreshes labels that already exist,
 * createLabel adds labels for sums that calc produced, and getRidOfUnusedCurrencies drops label
 * groups whose currency no longer needs a total.
 */
package order;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JLabel;

import util.Curr;

public class CostSums {

  /**
   * Maps currency code to field name to total; a linked map so currencies keep the order in which
   * rows first showed them.
   */
  private Map<String, Map<String, BigDecimal>> sums = Maps.newLinkedHashMap();
  private Map<String, Map<String, JLabel>> sumLabels = Maps.newLinkedHashMap();
  /**
   * True when some currency occurs in more than one row; only then are totals reported.
   */
  private boolean sumNeeded;

  public CostSums() {
  }

  /**
   * Rebuilds every sum from rows, and a currency already seen sets sumNeeded. Labels for a
   * currency are updated as each row is added, so they end with the full total. Once a currency
   * has labels, one must exist for each field.
   */
  public void calc(Collection<CostRow> rows) {
    sums.clear();
    sumNeeded = false;
    Set<String> currencies = Sets.newHashSet();
    for (CostRow row : rows) {
      String currency = row.getCurrency();
      if (currencies.contains(currency)) {
        sumNeeded = true;
      }
      Map<String, BigDecimal> fieldSums = sums.get(currency);
      if (fieldSums == null) {
        fieldSums = Maps.newHashMapWithExpectedSize(5);
        sums.put(currency, fieldSums);
      }
      for (String field : CostRow.fields) {
        BigDecimal sum = fieldSums.get(field);
        if (sum == null) sum = BigDecimal.ZERO;
        sum = sum.add(row.getValue(field));
        fieldSums.put(field, sum);
        if (sumLabels.containsKey(currency))
          sumLabels.get(currency).get(field).setText(format(sum));
      }
      currencies.add(currency);
    }
  }

  public Collection<String> getCurrencies() {
    return sumNeeded ? sums.keySet() : Collections.emptyList();
  }

  /**
   * Removes label groups whose currency getCurrencies no longer lists and returns their positions
   * in the label order before removal; iterating a copy allows removing inside the loop. Labels
   * for A, B and C with only A and C needed gives [1].
   */
  public Collection<Integer> getRidOfUnusedCurrencies() {
    if (sumLabels.isEmpty()) return Collections.emptyList();
    final Set<String> currencies = ImmutableSet.copyOf(getCurrencies());
    List<Integer> indicesToRemove = Lists.newArrayList();
    int i = 0;
    for (String currency : ImmutableList.copyOf(sumLabels.keySet())) {
      if (!currencies.contains(currency)) {
        indicesToRemove.add(i);
        sumLabels.remove(currency);
      }
      i++;
    }
    return indicesToRemove;
  }

  /**
   * Requires calc to have produced sums for currency; the label is registered so that later calc
   * runs refresh its text.
   */
  public JLabel createLabel(String currency, String field) {
    BigDecimal sum = sums.get(currency).get(field);
    JLabel label = new JLabel(format(sum));
    Map<String, JLabel> fieldLabels = sumLabels.get(currency);
    if (fieldLabels == null) {
      fieldLabels = Maps.newHashMap();
      sumLabels.put(currency, fieldLabels);
    }
    fieldLabels.put(field, label);
    return label;
  }

  private String format(BigDecimal value) {
    return Curr.format(value, 2);
  }

  public int getAlreadyOutputCurrencyCount() {
    return sumLabels.size();
  }

  public boolean alreadyOutput(String currency) {
    return sumLabels.containsKey(currency);
  }
}
