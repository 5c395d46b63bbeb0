/*
 * Wraps a Runnable as a popup listener whose only non-empty callback is popupMenuCanceled; the
 * static factory onCancel creates one.
 */
package common.swing.util;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Popup listener that reacts only to cancellation (Escape, a click outside, hidePopup(true)).
 */
public class PopupMenuCancelledAdapter implements PopupMenuListener {
    private final Runnable onCancel;

    private PopupMenuCancelledAdapter(Runnable onCancel) {
        this.onCancel = onCancel;
    }

    public static PopupMenuCancelledAdapter onCancel(Runnable onCancel) {
        return new PopupMenuCancelledAdapter(onCancel);
    }

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
    }

    /**
     * Ordinary hiding, such as after OK, runs nothing here; only cancellation reaches the
     * Runnable.
     */
    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {
        onCancel.run();
    }
}
