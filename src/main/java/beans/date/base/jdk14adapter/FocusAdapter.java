/*
 * Declares focus queries and moves, a hook that excludes components through a FocusTester filter,
 * and a switch that makes the container a focus-cycle root.
 */
package beans.date.base.jdk14adapter;

public interface FocusAdapter {

    public abstract boolean isFocusOwner();

    public abstract boolean isFocusable();

    public abstract void setFocusable(boolean focusable);

    public abstract void transferFocusUpCycle();

    public abstract void transferFocusBackward();

    public abstract boolean requestFocusInWindow();

    public abstract void ignoreFocusComponents(FocusTester filter);

    public abstract void setFocusCycleRoot(boolean b);

}
