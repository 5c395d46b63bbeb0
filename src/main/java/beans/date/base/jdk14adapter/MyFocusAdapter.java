/*
 * Implements FocusAdapter by passing each call to the matching java.awt focus method of the
 * wrapped container, so the container keeps all focus state.
 */
package beans.date.base.jdk14adapter;

import java.awt.Container;

/**
 * FocusAdapter over the focus API of one container.
 */
class MyFocusAdapter implements FocusAdapter {

    private final Container container;

    MyFocusAdapter(Container container) {
        this.container = container;
    }

    public boolean isFocusOwner() {
        return container.isFocusOwner();
    }

    public boolean isFocusable() {
        return container.isFocusable();
    }

    public void setFocusable(boolean focusable) {
        container.setFocusable(focusable);
    }

    public void transferFocusUpCycle() {
        container.transferFocusUpCycle();
    }

    public void transferFocusBackward() {
        container.transferFocusBackward();
    }

    public boolean requestFocusInWindow() {
        return container.requestFocusInWindow();
    }

    /**
     * Filtering works by installing a MyFocusTraversalPolicy built from the filter, which replaces
     * the container's current traversal policy.
     */
    public void ignoreFocusComponents(FocusTester filter) {
        container.setFocusTraversalPolicy(new MyFocusTraversalPolicy(filter));
    }

    public void setFocusCycleRoot(boolean b) {
        container.setFocusCycleRoot(b);
    }
}
