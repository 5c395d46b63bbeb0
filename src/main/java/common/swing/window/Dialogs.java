package common.swing.window;

import common.base.dict.Dict;
import common.swing.form.FormBuilder;
import common.swing.quickedit.QuickEdit;

import java.awt.Component;
import java.awt.Dimension;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Modal message, error and question dialogs, plus popup editors for short input. A null parent
 * centres a dialog on the screen. Call on the event dispatch thread.
 */
public class Dialogs {

	public static void message(String message, Component parent) {
		JOptionPane.showMessageDialog(parent, message);
	}

	public static void error(String message) {
		error(message, (Component) null);
	}

	public static void error(String message, Component parent) {
		JOptionPane.showMessageDialog(parent, message, Dict.$("error"), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * The message on top and the details (a description, a stack trace) in a scrollable text area
	 * under it; empty details are left out.
	 */
	public static void error(String message, String details, Component parent) {
		FormBuilder b = new FormBuilder("pref");
		b.emptyBorder();
		b.field(new JLabel(message.startsWith("<html>") ? message : "<html>" + message));
		if (details != null && !details.isEmpty()) {
			JTextArea text = new JTextArea(details);
			text.setEditable(false);
			text.setLineWrap(true);
			text.setWrapStyleWord(true);
			text.setCaretPosition(0);
			JScrollPane scroll = new JScrollPane(text);
			scroll.setPreferredSize(new Dimension(440, 120));
			b.panel(scroll);
		}
		JOptionPane.showMessageDialog(parent, b.getPanel(), Dict.$("error"), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * @return true only for the yes button; no is the default button, and closing the dialog
	 * counts as no
	 */
	public static boolean ask(String question, String yes, String no, Component parent) {
		String[] options = {yes, no};
		return showOptions(question, options, parent) == 0;
	}

	/**
	 * @return index of the chosen button, or -1 when the dialog was closed; the third button is
	 * the default
	 */
	public static int ask(String question, String option1, String option2, String option3, Component parent) {
		String[] options = {option1, option2, option3};
		return showOptions(question, options, parent);
	}

	private static int showOptions(String question, String[] options, Component parent) {
		return JOptionPane.showOptionDialog(parent, question, null, JOptionPane.DEFAULT_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, options, options[options.length - 1]);
	}

	/**
	 * Asks for a line of text in a popup at the anchor, below a button and over anything else.
	 * The trimmed text goes to the consumer on OK; cancelling calls nothing.
	 */
	public static void inputString(String prompt, String initialValue, Component anchor, Consumer<String> onInput) {
		JTextField field = new JTextField(initialValue);
		field.selectAll();
		FormBuilder b = new FormBuilder("fill:200px:grow");
		b.emptyBorder();
		b.field(new JLabel(prompt));
		b.setRowGap("3px");
		b.field(field);
		QuickEdit.builder(b, anchor, () -> onInput.accept(field.getText().trim()))
				.firstField(field)
				.position(anchor instanceof AbstractButton ? QuickEdit.Position.Down : QuickEdit.Position.Center)
				.show();
	}

	/**
	 * A quick edit popup at the anchor, to be finished (validation, width) and shown by the caller.
	 */
	public static QuickEdit quickEdit(FormBuilder form, Component anchor, QuickEdit.Position position, QuickEditCallback onOk) {
		return QuickEdit.builder(form, anchor, onOk).position(position);
	}

	public static void showQuickEdit(FormBuilder form, Component anchor, JComponent firstField, QuickEdit.Position position, QuickEditCallback onOk) {
		QuickEdit.builder(form, anchor, onOk).firstField(firstField).position(position).show();
	}
}
