package beans;

import common.swing.util.Colors;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Position;

/**
 * Incremental search: Ctrl+F on the installed component opens a small search field above it.
 * Each edit calls {@link #changed} with no direction, Down/Up search forward/backward; the text
 * turns red when nothing is found. Enter or Escape closes the field.
 */
public abstract class FindAction extends AbstractAction {

	private static final String NAME = "incremental-search";

	private final JTextField searchField = new JTextField(15);
	private final JPopupMenu popup = new JPopupMenu();
	private final Color foreground = searchField.getForeground();
	private JComponent component;

	public FindAction() {
		popup.add(searchField);
		searchField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				search(null);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				search(null);
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});
		searchField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				switch (e.getKeyCode()) {
					case KeyEvent.VK_DOWN:
						search(Position.Bias.Forward);
						break;
					case KeyEvent.VK_UP:
						search(Position.Bias.Backward);
						break;
					case KeyEvent.VK_ENTER:
					case KeyEvent.VK_ESCAPE:
						popup.setVisible(false);
						component.requestFocusInWindow();
						break;
				}
			}
		});
	}

	/**
	 * Finds the text in the component, starting at the current position for a null direction and
	 * next to it otherwise; returns whether it was found.
	 */
	protected abstract boolean changed(JComponent component, String text, Position.Bias direction);

	public void install(JComponent component) {
		component.getActionMap().put(NAME, this);
		component.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK), NAME);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		component = (JComponent) e.getSource();
		searchField.setText("");
		Rectangle visible = component.getVisibleRect();
		popup.show(component, visible.x, visible.y - popup.getPreferredSize().height);
		searchField.requestFocusInWindow();
	}

	private void search(Position.Bias direction) {
		if (searchField.getText().isEmpty()) {
			searchField.setForeground(foreground);
			return;
		}
		boolean found = changed(component, searchField.getText(), direction);
		searchField.setForeground(found ? foreground : Colors.RED);
	}
}
