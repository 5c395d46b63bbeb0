/*
 * Shows informational or error text in a label by forwarding to an InlineMessenger's text methods,
 * so each string is displayed as given rather than looked up as a key.
 */
package common.forms;

import com.jidesoft.swing.MultilineLabel;

public interface InfoLabel {
	
	public void showMessage(String msg);

    public void showError(String msg);

    public MultilineLabel label();

    public static InfoLabel create() {
    	// The messenger gets no resource class, because the text methods used here display strings
    	// directly and need none.
    	final InlineMessenger messenger = new InlineMessenger(null);
    	return new InfoLabel() {
			public void showMessage(String msg) {
				messenger.showMessageText(msg);
			}
			public void showError(String msg) {
				messenger.showErrorText(msg);
			}
			public MultilineLabel label() {
				return messenger.getLabel();
			}
    	};
    }

    public static InfoLabel from(final InlineMessenger messenger) {
    	return new InfoLabel() {
			public void showMessage(String msg) {
				messenger.showMessageText(msg);
			}
			public void showError(String msg) {
				messenger.showErrorText(msg);
			}
			public MultilineLabel label() {
				return messenger.getLabel();
			}
    	};
    }
}
