/*
 * Notified once per top-level variable change, after dependents are recalculated.
 */
package core.financial;

public interface CalcControllerListener {
    void varChanged(String varName, CalcController controller);
}
