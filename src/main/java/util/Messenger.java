/*
 * Shows Swing dialogs for messages, errors and questions. Each dialog is parented to a given
 * component or form or, when none is given, to the component of the form FormManager opened last.
 * Most overloads only adapt their arguments and delegate to Dialogs or JOptionPane. The message
 * and error paths queue themselves onto the event dispatch thread when called elsewhere. The
 * yes/no questions instead return false off that thread, or throw in development configuration.
 * Three-part messages are laid out by createMessagePanel as an HTML label, a scrolling text area
 * and a second HTML label.
 */
package util;

import bl.Configuration;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import common.base.util.StringUtils;
import common.swing.Resources;
import common.swing.window.Dialogs;

import core.forms.AbstractForm;
import core.forms.Form;

import forms.FormManager;

import java.awt.Component;
import java.awt.Dimension;
import java.sql.SQLException;
import java.util.Collection;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class Messenger {

	public static void message(String message) {
		// This is null when no form is open, which leaves the dialog without a parent.
		Component component = getLastOpenedFormWindow();
		message(message, component);
	}

	public static void message(String message, AbstractForm form) {
		message(message, form.getComponent());
	}

	public static void message(String message, Component component) {
		Dialogs.message(message, component);
	}

	/**
	 * Only the exception's message is logged, without its stack trace.
	 */
	public static void warnAndLogError(Exception e, String message, Logger log) {
		if (log != null) {
			log.error(e.getMessage());
		}
		message(message);
	}

	/**
	 * The collection is joined into one newline-separated middle text.
	 */
	public static void message(String message1, Collection<String> messages, String message2, Component component) {
		message(message1, concat(messages), message2, component);
	}

	public static void message(String message1, Collection<String> messages, String message2, AbstractForm form) {
		message(message1, messages, message2, form.getComponent());
	}

	public static void message(final String message1, final String message2, final String message3, AbstractForm form) {
		message(message1, message2, message3, form.getComponent());
	}

	public static void message(final String message1, final String message2, final String message3, final Component component) {
		// Off the event dispatch thread, the dialog is queued there and this call returns at once,
		// before the user closes it.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					JOptionPane.showOptionDialog(component, createMessagePanel(message1, message2, message3), Resources.getText("message", Messenger.class),
							JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, null, null);
				}
			});
			return;
		}

		JOptionPane.showOptionDialog(component, createMessagePanel(message1, message2, message3), Resources.getText("message", Messenger.class),
				JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, null, null);
	}

	public static void error(String message) {
		error(message, (Component) null);
	}

	public static void error(final String message, AbstractForm form) {
		error(message, form != null ? form.getComponent() : null);
	}

	/**
	 * A null component is resolved to the last opened form only inside showError, so that lookup
	 * also runs on the event dispatch thread.
	 */
	public static void error(final String message, final Component component) {
		if (SwingUtilities.isEventDispatchThread()) {
			showError(component, message);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					showError(component, message);
				}
			});
		}
	}

	private static void showError(Component component, String message) {
		Component actualComponent = component;
		if (actualComponent == null) {
			actualComponent = getLastOpenedFormWindow();
		}
		Dialogs.error(message, actualComponent);
	}

	public static void error(SQLException e, AbstractForm form) {
		error(e, "", form);
	}

	/**
	 * The SQL message and the optional description, separated by a blank line, are passed as the
	 * message, with the localized error.sql text as title.
	 */
	public static void error(SQLException e, String description, AbstractForm form) {
		String message = e.getMessage();
		if (StringUtils.notEmpty(description)) {
			message += "\n\n" + description;
		}
		error(Resources.getText("error.sql", Messenger.class), message, form != null ? form.getComponent() : null);
	}

	public static void error(final SQLException e, final Component component) {
		error(Resources.getText("error.sql", Messenger.class), e.getMessage(), component);
	}

	/**
	 * Unlike the Component overload, a null form here falls back to the last opened form window.
	 */
	public static void error(final String title, final String message, AbstractForm form) {
		Dialogs.error(title, message, form == null ? getLastOpenedFormWindow() : form.getComponent());
	}

	public static void error(final String title, final String message, Component component) {
		Dialogs.error(title, message, component);
	}

	public static boolean askYesNo(String message) {
		Component activeForm = getLastOpenedFormWindow();
		return askYesNo(message, activeForm);
	}

	public static boolean askYesNo(String message, AbstractForm form) {
		return askYesNo(message, form.getComponent());
	}

	public static boolean askYesNo(String message, Component component) {
		return ask(message, Resources.getText("yes", Messenger.class), Resources.getText("no", Messenger.class), component);
	}

	/**
	 * Returns true only when the first option is picked. Closing the dialog returns -1 and so
	 * gives false. The second option is preselected.
	 */
	public static boolean ask(String message, String yes, String no, Object parent) {
		if (!SwingUtilities.isEventDispatchThread()) {
			// Blocking dialogs need the event dispatch thread. Development configuration fails
			// loudly here, while other configurations answer false.
			if (Configuration.dev()) {
				throw new RuntimeException("Not EDT!");
			} else {
				return false;
			}
		}
		String[] options = new String[]{yes, no};
		return JOptionPane.showOptionDialog(handleParent(parent), message, Resources.getText("question", Messenger.class),
				JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]) == 0;
	}

	/**
	 * Accepts a Component or an AbstractForm; anything else, including null, gives no parent.
	 */
	private static Component handleParent(Object parent) {
		Component handledParent = null;
		if (parent instanceof Component) {
			handledParent = (Component) parent;
		} else if (parent instanceof AbstractForm) {
			handledParent = ((AbstractForm) parent).getComponent();
		}
		return handledParent;
	}

	/**
	 * Returns the chosen option's text, or an empty string when the dialog is closed. The third
	 * option is preselected, and no thread check is made.
	 */
	public static String ask(String message, String option1, String option2, String option3, Object parent) {
		String[] options = new String[]{option1, option2, option3};
		int answer = JOptionPane.showOptionDialog(handleParent(parent), message, Resources.getText("question", Messenger.class),
				JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[2]);
		if (answer == JOptionPane.CLOSED_OPTION) {
			return "";
		}
		return options[answer];
	}

	public static boolean askYesNo(String message1, String message2, String message3, Component component) {
		if (!SwingUtilities.isEventDispatchThread()) {
			if (Configuration.dev()) {
				throw new RuntimeException("Not EDT!");
			} else {
				return false;
			}
		}
		String[] options = new String[]{Resources.getText("yes", Messenger.class), Resources.getText("no", Messenger.class)};
		// Here the yes option is preselected, unlike in the two-option ask.
		return JOptionPane.showOptionDialog(component, createMessagePanel(message1, message2, message3), Resources.getText("question", Messenger.class),
				JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]) == 0;
	}

	private static Component getLastOpenedFormWindow() {
		Component component = null;
		// Null when FormManager has no instance or no form has been opened yet.
		if (FormManager.self() != null && FormManager.self().getLastOpenedForm() != null) {
			component = FormManager.self().getLastOpenedForm().getComponent();
		}
		return component;
	}

	/**
	 * An empty collection gives an empty string; ["a", "b"] gives "a\nb".
	 */
	private static String concat(Collection<String> strings) {
		StringBuilder sb = new StringBuilder();
		for (String string : strings) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			sb.append(string);
		}

		return sb.toString();
	}

	private static JPanel createMessagePanel(String message1, String message2, String message3) {
		// One column with three rows separated by 2dlu gaps; a row whose message is absent stays
		// empty.
		final PanelBuilder constraints = new PanelBuilder(new FormLayout("pref", "pref, 2dlu, pref, 2dlu, pref"));
		final CellConstraints cc = new CellConstraints();

		if (message1 != null) {
			// The <html> prefix makes JLabel render the text as HTML, so tags such as <br> can
			// break lines.
			if (!message1.startsWith("<html>")) {
				message1 = "<html>" + message1;
			}
			constraints.add(new JLabel(message1), cc.xy(1, 1));
		}

		// The middle text sits in a wrapped, read-only area scrolled at 440 by 80 pixels, and is
		// added only when non-empty.
		JTextArea textArea = new JTextArea(message2);
		textArea.setLineWrap(true);
		textArea.setEditable(false);
		textArea.setWrapStyleWord(true);

		JScrollPane scrollPane = new JScrollPane(textArea);
		scrollPane.setPreferredSize(new Dimension(440, 80));

		if (message2 != null && !"".equals(message2)) {
			constraints.add(scrollPane, cc.xy(1, 3));
		}

		if (message3 != null) {
			if (!message3.startsWith("<html>")) {
				message3 = "<html>" + message3;
			}
			constraints.add(new JLabel(message3), cc.xy(1, 5));
		}

		return constraints.getPanel();
	}

	/**
	 * The resource key is looked up against the form's own class.
	 */
	public static void showError(String key, Form form) {
		error(Resources.getText(key, form.getClass()), form);
	}

	public static void showMessage(String key, Form form) {
		message(Resources.getText(key, form.getClass()), form);
	}

}
