/*
 * A panel that joins an ExpressionField with buttons that open chooser forms and put the chosen
 * result into the expression. The field button opens "object_tree" with a tree built from the
 * source schema. The function button opens "function_editor" at the click point. Results come back
 * through formClosed, because the constructor registers the pane with FormManager; unregister
 * drops that registration. The mode decides which buttons applyMode lays out, and whether a choice
 * is inserted at the caret or replaces the whole text.
 */
package beans.expr;

import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.layout.Sizes;

import common.db.schema.ObjectSchema;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormListener;
import forms.FormManager;
import forms.FormMode;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ExpressionPane extends JPanel implements FormListener {

	public enum Mode {
		DEFAULT, SPECIAL, PATH, SINGLE
	}

	/**
	 * These components are shared by every layout, and applyMode adds them again on each mode
	 * change.
	 */
	ExpressionField expressionField = new ExpressionField();
	JButton fieldButton = new JButton("П");
	JButton functionButton = new JButton("<html><i>f()");

	private ObjectSchema source;
	private String[] functionSet;
	private boolean finalExpr;
	private String specialFunction;
	private String specialLabel;
	private Mode mode;
	/**
	 * Passed to the root ObjectTreeNode when the field tree is built.
	 */
	private boolean visualMode;

	private List<ExpressionChangeListener> listeners = new ArrayList<ExpressionChangeListener>();
	/**
	 * Set while setExpression writes the field, so the document listener does not report the
	 * removal that setText performs.
	 */
	private boolean lockBeanListeners;

	public ExpressionPane() {
		setMode(Mode.DEFAULT);
		// The height comes from the button height: two buttons tall minus one pixel. With 25-pixel
		// buttons, for example, the field is 49 pixels high; the width keeps its preferred value.
		expressionField.setPreferredSize(new Dimension((int) expressionField
				.getPreferredSize().getWidth(),
				2 * (int) fieldButton.getPreferredSize().getHeight() - 1));
		expressionField.getDocument().addDocumentListener(
				new DocumentListener() {
					@Override
					public void removeUpdate(DocumentEvent e) {
						// Only an edit that empties the field notifies listeners; typing and other
						// insertions notify nobody.
						if (lockBeanListeners)
							return;
						if (expressionField.getDocument().getLength() == 0)
							changeExpression(null);
					}

					@Override
					public void insertUpdate(DocumentEvent e) {
					}

					@Override
					public void changedUpdate(DocumentEvent e) {
					}
				});
		fieldButton.setToolTipText("Добавить поле");
		functionButton.setToolTipText("Добавить функцию");
		fieldButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showFieldChooser();
			}
		});
		functionButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A mouse listener is used so the click coordinates are known. Mouse events are
				// still delivered to a disabled button, so the enabled state is checked by hand.
				if (!functionButton.isEnabled())
					return;
				// Converts the click point from button coordinates to this panel's coordinates by
				// adding the button's position.
				showFunctionChooser(e.getX() + functionButton.getX(), e.getY()
						+ functionButton.getY());
			}
		});
		FormManager.self.addFormListener(this);
	}

	public void setSource(ObjectSchema source) {
		this.source = source;
	}

	private void showFieldChooser() {
		// With no source schema there is nothing to browse, so the click does nothing.
		if (source == null)
			return;

		FormContext fc = new FormContext(this);

		// The root has an empty path and a fresh ascendant set, and its constructor builds the
		// whole subtree at once.
		ObjectTreeNode node = new ObjectTreeNode("", source, null,
				new HashSet<ObjectSchema>(), visualMode);
		fc.setParam("model", new ObjectTree(node));

		FormManager.self.openForm("object_tree", FormMode.FORM, 0, fc);
	}

	private void showFunctionChooser(int x, int y) {
		if (source == null)
			return;

		FormContext fc = new FormContext(this);

		fc.setParam("source", source);
		fc.setParam("function_set", functionSet);
		fc.addParam("show_list");
		fc.setParam("x", x);
		fc.setParam("y", y);

		FormManager.self.openForm("function_editor", FormMode.FORM, 0, fc);
	}

	@Override
	public void formClosed(FormClosedEvent event) {
		// Only close events whose context names this pane as caller carry a result for it; the
		// others are ignored.
		if (event.getContext().getCaller() == this)
			insertChosen((String) event.getContext().getParam("result"));
	}

	private void insertChosen(String sel) {
		// In final mode the choice is wrapped in brackets, so ExpressionField shows it bold and
		// treats it as one tag.
		if (isFinal())
			sel = "[" + sel + "]";

		String expr = getExpression() == null ? "" : getExpression();

		// DEFAULT and SPECIAL insert at the caret, while PATH and SINGLE replace the whole text.
		// With text "a+b", caret at 2 and choice "x", the result is "a+xb". A caret at or past the
		// end appends.
		if (mode != Mode.PATH && mode != Mode.SINGLE) {
			int pos = expressionField.getCaretPosition();

			if (pos < expr.length()) {
				String exprBeg = expr.substring(0, pos);
				String exprEnd = expr.substring(pos);
				expr = exprBeg + sel + exprEnd;
			} else
				expr += sel;
		} else
			expr = sel;

		// The whole text is rewritten through setExpression, so listeners hear of it once, and
		// focus returns to the field.
		setExpression(expr);
		expressionField.requestFocus();
	}

	public void unregister() {
		FormManager.self.removeFormListener(this);
	}

	public void setFunctionSet(String[] functionSet) {
		this.functionSet = functionSet;
	}

	public boolean isEmpty() {
		return getExpression() == null || "".equals(getExpression());
	}

	public String getExpression() {
		return expressionField.getText();
	}

	public void setFinal(boolean finalExpression) {
		finalExpr = finalExpression;
	}

	public boolean isFinal() {
		return finalExpr;
	}

	/**
	 * The label and function are stored before setMode, because the SPECIAL layout reads them at
	 * once.
	 */
	public void setSpecialFunction(String specFunction, String specLabel) {
		specialFunction = specFunction;
		specialLabel = specLabel;
		setMode(Mode.SPECIAL);
	}

	public void setMode(Mode mode) {
		this.mode = mode;
		applyMode(mode);
	}

	private void applyMode(Mode mode) {
		// Each mode change clears every child and rebuilds the row, wrapping the field in a new
		// scroll pane.
		removeAll();

		ButtonBarBuilder bbBuilder = new ButtonBarBuilder(this);
		bbBuilder.addGriddedGrowing(new JScrollPane(expressionField));

		// DEFAULT and SINGLE show the field and function buttons. SPECIAL shows one button that
		// sets the text to specialFunction. PATH shows one button that opens the field chooser.
		if (mode == Mode.DEFAULT || mode == Mode.SINGLE) {
			bbBuilder.addStrut(Sizes.pixel(4));
			bbBuilder.addFixedNarrow(fieldButton);
			bbBuilder.addStrut(Sizes.pixel(2));
			bbBuilder.addFixedNarrow(functionButton);
		} else if (mode == Mode.SPECIAL) {
			JButton specialButton = new JButton(specialLabel);
			specialButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					setExpression(specialFunction);
				}
			});
			bbBuilder.addStrut(Sizes.pixel(4));
			bbBuilder.addFixedNarrow(specialButton);
		} else if (mode == Mode.PATH) {
			JButton specialButton = new JButton("Выбрать");
			specialButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					showFieldChooser();
				}
			});
			bbBuilder.addStrut(Sizes.pixel(4));
			bbBuilder.addFixedNarrow(specialButton);
		}
		validate();
	}

	public void clear() {
		setExpression(null);
	}

	private void fireExpressionChanged() {
		for (ExpressionChangeListener lsn : listeners)
			lsn.expressionChanged(getExpression());
	}

	public void addChangeListener(ExpressionChangeListener lsn) {
		listeners.add(lsn);
	}

	public void setVisualMode(boolean visual) {
		this.visualMode = visual;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Only the shared buttons are toggled; the buttons applyMode creates for SPECIAL and PATH
		// keep their own state.
		super.setEnabled(enabled);
		expressionField.setEnabled(enabled);
		fieldButton.setEnabled(enabled);
		functionButton.setEnabled(enabled);
	}

	public void setExpression(String expression) {
		// The lock covers the changes setText makes to the document, so the listener stays quiet
		// and changeExpression reports once. Passing null clears the field.
		lockBeanListeners = true;
		expressionField.setText(expression);
		lockBeanListeners = false;
		changeExpression(expression);
	}

	private void changeExpression(String expression) {
		// Listeners receive the field's current text through getExpression, not the argument.
		fireExpressionChanged();
	}
}
