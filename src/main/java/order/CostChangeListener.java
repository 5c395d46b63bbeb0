/*
 * Receives notice from a cost row when its amounts are recalculated or its currency changes.
 */
package order;

public interface CostChangeListener {

  void costChanged();

  void currChanged();

}
