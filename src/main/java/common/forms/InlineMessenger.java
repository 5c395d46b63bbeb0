package common.forms;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.jidesoft.swing.MultilineLabel;

import common.swing.Resources;
import common.swing.util.Colors;
import common.swing.util.Swing;

import java.awt.Color;
import java.awt.Component;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Provides ways to show message with a specific key. The key can be mapped to a
 * resource value. A message is either an error
 * message (red) or a regular message (blue). A message can be persistent or
 * automatically disappearing, see
 * <ul>
 * <li>{@link #showError(String)}
 * <li>{@link #showErrorTextPermanently(String)}
 * <li>{@link #showErrorText(String, String)}
 * <li>{@link #showErrorText(String, String, String)}
 * <li>{@link #showMessage(String)}
 * <li>{@link #showMessagePermanently(String)}
 * <li>{@link #showMessageWithParams(String, Object...)}
 * <li>{@link #showMessageWithParamsPermanently(String, Object...)}
 * <li>{@link #showMessage(String, String, Object...)}
 * <li>{@link #showMessageText(String)}
 * <li>{@link #showMessageText(String, String)}
 * </ul>
 * <p>
 * This class is used to propagate messages to the GUI.
 * The messenger can serve different display positions. You can collect these
 * positions by calling {@link #getLabel(String)} with different keys. This
 * method returns the {@link MultilineLabel} of the key, creating it on the
 * first request. To switch to
 * a particular position call {@link #showMessage(String, String, Object...)} or
 * {@link #showMessageText(String, String)}.
 */
public class InlineMessenger {
	
	/**
	 * The {@link MultilineLabel}s that are used per key.
	 */
	private Map<String, MultilineLabel> labels;

	/**
	 * The key to associated a visible control with.
	 */
	private Map<String, Component> associatedControls;

	/**
	 * Label for displaying arbitrary messages about the input
	 */
	private MultilineLabel defaultLabel;

	/**
	 * Class to get resource text from.
	 */
	private Class resourceClass;

	/**
	 * Text color for information messages
	 */
	private static final Color MESSAGE_COLOR = Colors.MILD_BLUE;

	/**
	 * Text color for error messages
	 */
	private static final Color ERROR_COLOR = Colors.RED;

	/**
	 * Timer that is stopped by {@link #stop()}
	 */
	private Timer timer;

	/**
	 * Holds messages that are sent to {@link #showError(String)} or
	 * {@link #showMessageText(String)} before a {@link MultilineLabel} with the
	 * accepted key is defined.
	 */
	private Map<String, DelayedMessage> delayedMessages;

	/**
	 * Wrapps info about messages to be delayed.
	 */
	private static final class DelayedMessage {
		/**
		 * The message text to display.
		 */
		public final String text;
		/**
		 * The message key, also used to look up an associated control.
		 */
		public final String key;
		/**
		 * The text color to use for the message.
		 */
		public final Color color;
		/**
		 * The name used for fetching the label to display the message with.
		 */
		public final String name;
		/**
		 * Wether the message should disappear automatically after some time, or
		 * not.
		 */
		public final boolean permanent;
		/**
		 * Additional details to be appended through ':'.
		 */
		public final String details;

		/**
		 * Creates a new instance.
		 * 
		 * @param text
		 *            the text.
		 * @param key
		 *            the error or message id.
		 * @param color
		 *            the {@link Color}.
		 * @param name
		 *            the label key.
		 * @param permanent
		 *            whether the label will persist or not.
		 * @param details
		 *            additional optional details.
		 */
		public DelayedMessage(String text, String key, Color color,
				String name, boolean permanent, String details) {
			this.text = text;
			this.key = key;
			this.color = color;
			this.name = name;
			this.permanent = permanent;
			this.details = details;
		}
	}

	/**
	 * Bound controls are hidden while a message shows and shown again when it clears, so the
	 * message can take their place.
	 */
	private List<JComponent> boundControls = Collections.emptyList();

	public InlineMessenger(Class resourceClass) {
		this.resourceClass = resourceClass;
	}

	/**
	 * Returns the default {@link MultilineLabel} to display messages with.
	 * 
	 * @return the default label.
	 * @see #getLabel(String)
	 */
	public MultilineLabel getLabel() {
		// Created lazily and hidden; any message sent before this call was parked under the key ""
		// and is shown now.
		if (this.defaultLabel == null) {
			this.defaultLabel = new MultilineLabel();
			this.defaultLabel.setVisible(false);
			showDelayedMessage("", this.defaultLabel);
		}
		return this.defaultLabel;
	}

	/**
	 * Transfers a message if delayed.
	 * 
	 * @param labelKey
	 *            the associated key of the label.
	 * @param label
	 *            the target label.
	 */
	private void showDelayedMessage(String labelKey, MultilineLabel label) {
		if (this.delayedMessages != null
				&& this.delayedMessages.containsKey(labelKey)) {
			DelayedMessage dm = this.delayedMessages.get(labelKey);
			show(dm.text, dm.key, dm.color, labelKey, label, dm.permanent,
					dm.details);
		}
	}

	/**
	 * Returns the {@link MultilineLabel} associated with the given key.
	 * 
	 * @param key
	 *            the {@link MultilineLabel} key.
	 * @return the label associated with the given key.
	 */
	public MultilineLabel getLabel(String key) {
		// Each key gets one label that is created on first request and reused; a message parked
		// under that key is shown on creation.
		if (this.labels != null && this.labels.containsKey(key)) {
			return this.labels.get(key);
		}
		MultilineLabel lbl = new MultilineLabel();
		lbl.setVisible(false);
		if (this.labels == null) {
			this.labels = Maps.newHashMapWithExpectedSize(3);
		}
		this.labels.put(key, lbl);
		showDelayedMessage(key, lbl);
		return lbl;
	}

	/**
	 * Shows the error message with the given key in the default color.
	 * 
	 * @param key
	 *            the message key.
	 * @see #showMessage(String)
	 * @see #showMessagePermanently(String)
	 * @see #showErrorTextPermanently(String)
	 * @see #showErrorText(String)
	 * @see #showErrorText(String, String)
	 */
	public void showError(String key) {
		show(getText(key), key, ERROR_COLOR, this.defaultLabel, false);
	}

	/**
	 * Shows the error message with the given key in the default color. The
	 * message will be displayed using the labels map entry associated with the
	 * given label key.
	 * 
	 * @param key
	 *            the message key.
	 * @param params
	 *            optional parameters to replace in the message.
	 * @param labelKey
	 *            the labels map key used to display the message in.
	 * @see #showMessage(String)
	 * @see #showMessagePermanently(String)
	 * @see #showErrorTextPermanently(String)
	 * @see #showErrorText(String)
	 * @see #showErrorText(String, String)
	 */
	public void showError(String key, String labelKey, Object... params) {
		// Throws NullPointerException if no label was ever requested, since labels is created
		// lazily; an unknown key instead parks the message under "", the default label's key.
		show(getText(key, params), key, ERROR_COLOR, this.labels.get(labelKey),
				false);
	}

	/**
	 * Shows the error text with the given key in the default color.
	 * 
	 * @param key
	 *            the error key.
	 * @see #showMessageText(String)
	 * @see #showErrorText(String, String)
	 */
	public void showErrorText(String key) {
		show(key, key, ERROR_COLOR, this.defaultLabel, false);
	}

	/**
	 * Shows the error text with the given key in the default color. The error
	 * text will be displayed permanently.
	 * 
	 * @param key
	 *            the error text
	 * @see #showMessageText(String)
	 * @see #showErrorText(String)
	 * @see #showErrorText(String, String)
	 * @see #showErrorTextPermanently(String)
	 */
	public void showErrorTextPermanently(String key) {
		show(key, key, ERROR_COLOR, this.defaultLabel, true);
	}

	/**
	 * Shows the error text with the given key in the default color. The error
	 * text will be displayed permanently using the labels map entry associated
	 * with labelKey.
	 * 
	 * @param key
	 *            the error text
	 * @see #showMessageText(String)
	 * @see #showErrorText(String)
	 * @see #showErrorText(String, String)
	 * @see #showErrorTextPermanently(String)
	 */
	public void showErrorTextPermanently(String key, String labelKey) {
		show(key, key, ERROR_COLOR, this.labels.get(labelKey), true);
	}

	/**
	 * Shows the error message with the given key under the control with the
	 * given name. The message is visualized using a {@link MultilineLabel}
	 * found in the internal map labels.
	 * 
	 * @param key
	 *            the error key.
	 * @param labelKey
	 *            the key to the label where the error text is shown.
	 */
	public void showErrorText(String key, String labelKey) {
		show(key, key, ERROR_COLOR, this.labels.get(labelKey), false);
	}

	/**
	 * Shows the error message with the given key under the control with the
	 * given name, the details are appended. The message is visualized using a
	 * {@link MultilineLabel} found in the internal map labels.
	 * 
	 * @param key
	 *            the error key.
	 * @param labelKey
	 *            the key to the label where the error text is shown.
	 * @param details
	 *            additional text to append.
	 */
	public void showErrorText(String key, String details, String labelKey) {
		// Unlike the other labelKey variants, this parks a message under labelKey itself, so it
		// appears once getLabel(labelKey) is called.
		show(key, key, ERROR_COLOR, labelKey, this.labels.get(labelKey), false,
				details);
	}

	/**
	 * Shows the message (blue) text at the default position.
	 * 
	 * @param key
	 *            the message key.
	 * @see #showMessagePermanently(String)
	 * @see #showMessageWithParams(String, Object...)
	 * @see #showMessageWithParamsPermanently(String, Object...)
	 * @see #showError(String)
	 * @see #showErrorText(String, String)
	 */
	public void showMessage(String key) {
		show(getText(key), key, MESSAGE_COLOR, this.defaultLabel, false);
	}

	/**
	 * Shows the message (blue) text at the default position.
	 * 
	 * @param key
	 *            the message key.
	 * @see #showMessage(String)
	 * @see #showMessageWithParams(String, Object...)
	 * @see #showMessageWithParamsPermanently(String, Object...)
	 * @see #showError(String)
	 * @see #showErrorText(String, String)
	 */
	public void showMessagePermanently(String key) {
		show(getText(key), key, MESSAGE_COLOR, this.defaultLabel, true);
	}

	/**
	 * Shows the message (blue) text at the default position. Optional params
	 * might be applied in an automatic manner.
	 * 
	 * @param key
	 *            the message key.
	 * @see #showMessage(String)
	 * @see #showMessagePermanently(String)
	 * @see #showMessageWithParamsPermanently(String, Object...)
	 * @see #showError(String)
	 * @see #showErrorText(String, String)
	 */
	public void showMessageWithParams(String key, Object... params) {
		show(getText(key, params), key, MESSAGE_COLOR, this.defaultLabel, false);
	}

	/**
	 * Shows the message (blue) text at the default position. Optional params
	 * might be applied in an automatic manner.
	 * 
	 * @param key
	 *            the message key.
	 * @see #showMessage(String)
	 * @see #showMessagePermanently(String)
	 * @see #showMessageWithParams(String, Object...)
	 * @see #showError(String)
	 * @see #showErrorText(String, String)
	 */
	public void showMessageWithParamsPermanently(String key, Object... params) {
		show(getText(key, params), key, MESSAGE_COLOR, this.defaultLabel, true);
	}

	/**
	 * Shows a message (blue) text at the position associated with the given
	 * label key, or at the default position if the label key is empty. The
	 * message text is fetched from the {@link Resources}' resource bundle of
	 * the contained {@link Class}.
	 * 
	 * @param key
	 *            the message key.
	 * @param labelKey
	 *            the label position.
	 * @param params
	 *            the params to replace in the message text.
	 * @see #showMessage(String)
	 * @see #showMessagePermanently(String)
	 * @see #showError(String)
	 * @see #showErrorText(String, String)
	 */
	public void showMessage(String key, String labelKey, Object... params) {
		// An empty labelKey selects the default label; other keys need at least one
		// getLabel(String) call first, or labels is null.
		show(getText(key, params), key, MESSAGE_COLOR,
				"".equals(labelKey) ? defaultLabel : this.labels.get(labelKey),
				false);
	}

	/**
	 * Shows the text with the given key in the default color at the default
	 * position.
	 * 
	 * @param key
	 *            the error key.
	 * @see #showError(String)
	 * @see #showMessageText(String, String)
	 */
	public void showMessageText(String key) {
		show(key, key, MESSAGE_COLOR, this.defaultLabel, false);
	}

	/**
	 * Shows the text with the given key in the default color at the position
	 * associated with the given labels map key.
	 * 
	 * @param key
	 *            the error key.
	 * @param labelKey
	 *            the labels map key.
	 * @see #showError(String)
	 * @see #showMessageText(String)
	 */
	public void showMessageText(String key, String labelKey) {
		show(key, key, MESSAGE_COLOR, this.labels.get(labelKey), false);
	}

	/**
	 * Returns the string for the given key from the internal resource bundle.
	 * If there is no value found, the default resource bundle is used instead.
	 * 
	 * @param key
	 *            the valued key.
	 * @return the string value associated with the given key.
	 */
	private String getText(String key) {
		return getText(key, new Object[0]);
	}

	/**
	 * Returns the string for the given key from the internal resource bundle.
	 * If there is no value found, the default resource bundle is used instead.
	 * 
	 * @param key
	 *            the valued key.
	 * @param params
	 *            the optional params to replace in the message text.
	 * @return the string value associated with the given key.
	 */
	private String getText(String key, Object... params) {
		// Falls back to this class's own bundle when the given resource class has no text, or
		// returns "" for the key.
		String text = Resources.getText(key, this.resourceClass, params);
		if (text == null || "".equals(text)) {
			text = Resources.getText(key, InlineMessenger.class, params);
		}
		return text;
	}

	/**
	 * Shows the given text with the given color in the {@link MultilineLabel}.
	 * 
	 * @param text
	 *            the text to display.
	 * @param key
	 *            the id of the message.
	 * @param color
	 *            the text color.
	 * @param label
	 *            the label to display the message with.
	 * @param permanent
	 *            will the message be shown up permanently or disappear after a
	 *            specific amount of time.
	 */
	private void show(String text, String key, Color color,
			MultilineLabel label, boolean permanent) {
		// Messages sent here while their label is null are all parked under "", so they reach the
		// default label whichever label they were meant for.
		show(text, key, color, "", label, permanent, "");
	}
	
	public void setBoundControls(JComponent... boundControls) {
		this.boundControls = ImmutableList.copyOf(boundControls);
	}
	
	/**
	 * Shows the given text with the given color in the {@link MultilineLabel}.
	 * 
	 * @param text
	 *            the text to display.
	 * @param key
	 *            the id of the message.
	 * @param color
	 *            the text color.
	 * @param labelKey
	 *            the label key under which the message is delayed if the
	 *            label is not yet defined.
	 * @param label
	 *            the label to display the message with.
	 * @param permanent
	 *            will the message be shown up permanently or disappear after a
	 *            specific amount of time.
	 * @param details
	 *            additional optional detail info.
	 */
	private void show(String text, final String key, Color color,
			final String labelKey, MultilineLabel label, final boolean permanent,
			final String details) {
		// Only the latest delayed message per key is kept; a new one replaces the older one.
		if (label == null) {
			// The label is not yet available. Delay the message until the
			// label is created.
			if (this.delayedMessages == null) {
				this.delayedMessages = Maps.newHashMap();
			}
			this.delayedMessages.put(labelKey, new DelayedMessage(text, key,
					color, labelKey, permanent, details));
			return;
		}
		label.setForeground(color);
		// For text "Invalid" and details "x.txt" the label reads "Invalid: x.txt".
		label.setText(text + ("".equals(details) ? "" : ": " + details));
		label.setVisible(true);
		setAssociatedControlsVisible(key, true);
		
		// Only controls visible now are hidden and later restored, so controls hidden for other
		// reasons stay hidden.
		final List<JComponent> boundControlsTmp = this.boundControls.stream().filter(JComponent::isVisible).map(el -> {
			el.setVisible(false);
			return el;
		}).collect(Collectors.toList());

		if (!permanent) {
			final MultilineLabel finalLbl = label;
			// timer is never assigned here, so this stop does not cancel the earlier five-second
			// hide, which may still hide a newer message early.
			stop();
			// After five seconds the label, its associated control and the hidden bound controls
			// are restored; permanent messages skip this and stay until hide.
			Swing.runInSec(5, () -> {
				finalLbl.setVisible(false);
				setAssociatedControlsVisible(key, false);
				boundControlsTmp.forEach(el -> el.setVisible(true));
			});
		}
	}

	/**
	 * Switches the visibility of the associated control.
	 * 
	 * @param labelKey
	 *            the key to the control.
	 * @param visible
	 *            visible or not.
	 */
	private void setAssociatedControlsVisible(String labelKey, boolean visible) {
		// Looked up by the message key, not the label key, so addAssociatedControl must use the
		// same key the message is shown with.
		if (this.associatedControls != null
				&& this.associatedControls.containsKey(labelKey)) {
			this.associatedControls.get(labelKey).setVisible(visible);
		}
	}

	/**
	 * Each label can be associated with a control that will show up in the
	 * moment the label becomes visible - and may disappear the moment the label
	 * disappears (if the showing is not permanent).
	 * 
	 * @param labelKey
	 *            the label key.
	 * @param control
	 *            the control to make visible or invisible.
	 */
	public void addAssociatedControl(String labelKey, Component control) {
		if (this.associatedControls == null) {
			this.associatedControls = Maps.newHashMap();
		}
		this.associatedControls.put(labelKey, control);
	}

	/**
	 * Stops the clear timer
	 */
	public void stop() {
		if (this.timer != null)
			this.timer.stop();
	}

	/**
	 * Hides the default label and shows the bound controls again.
	 */
	public void hide() {
		// Restores all bound controls, not only the ones a message hid; named labels are left as
		// they are.
		if (this.defaultLabel != null) {
			this.defaultLabel.setVisible(false);
		}
		boundControls.forEach(el -> el.setVisible(true));
	}

	/**
	 * Hides the label associated with the given key.
	 */
	public void hide(String labelKey) {
		if (this.labels != null && this.labels.containsKey(labelKey)) {
			this.labels.get(labelKey).setVisible(false);
		}
	}

	public void showMessageTextPermanently(String msg) {
		show(msg, msg, MESSAGE_COLOR, this.defaultLabel, true);
	}

	public void showMessageTextPermanently(String msg, String labelKey) {
		show(msg, msg, MESSAGE_COLOR, this.labels.get(labelKey), true);
	}

}
