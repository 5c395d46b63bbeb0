package common.swing.window;

/**
 * Runs when a quick edit popup is confirmed, after its validation has passed.
 */
@FunctionalInterface
public interface QuickEditCallback {
	void onOk();
}
