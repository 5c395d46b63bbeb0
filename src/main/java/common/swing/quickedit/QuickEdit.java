package common.swing.quickedit;

import com.jidesoft.popup.JidePopup;

import common.base.dict.Dict;
import common.swing.component.MyButton;
import common.swing.component.MyLabel;
import common.swing.component.MyPopup;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.PopupMenuCancelledAdapter;
import common.swing.window.QuickEditCallback;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * Small popup editor next to a component: the caller's form with an OK and a Cancel button.
 * <p>
 * OK runs the validation first; a message keeps the popup open and is shown under the form.
 * Otherwise the popup closes and the callback runs. Cancel, Escape or a click outside close it and
 * run the discard handler. Enter works as OK except in editors that use it themselves.
 */
public class QuickEdit {

	/**
	 * Where the popup goes relative to the anchor. pos is the matching JidePopup location for
	 * showPopup(int, Component).
	 */
	public enum Position {
		/** Above, left edges aligned. */
		Up(SwingConstants.NORTH_WEST),
		/** Above, centred. */
		UpCenter(SwingConstants.NORTH),
		/** Below, left edges aligned. */
		Down(SwingConstants.SOUTH_WEST),
		/** Below, right edges aligned, so the popup extends to the left. */
		DownLeft(SwingConstants.SOUTH_EAST),
		/** Below, centred. */
		DownCenter(SwingConstants.SOUTH),
		/** Centred over the anchor. */
		Center(SwingConstants.CENTER);

		public final int pos;

		Position(int pos) {
			this.pos = pos;
		}

		Point location(Rectangle anchor, Dimension size) {
			int left = anchor.x;
			int right = anchor.x + anchor.width - size.width;
			int centerX = anchor.x + (anchor.width - size.width) / 2;
			int above = anchor.y - size.height;
			int below = anchor.y + anchor.height;
			switch (this) {
				case Up: return new Point(left, above);
				case UpCenter: return new Point(centerX, above);
				case Down: return new Point(left, below);
				case DownLeft: return new Point(right, below);
				case DownCenter: return new Point(centerX, below);
				default: return new Point(centerX, anchor.y + (anchor.height - size.height) / 2);
			}
		}
	}

	private final FormBuilder form;
	private final Component anchor;
	private final QuickEditCallback onOk;
	private Position position = Position.Down;
	private int width;
	private Optional<JComponent> firstField = Optional.empty();
	private Supplier<Optional<String>> validation = Optional::empty;
	private Runnable onDiscard = () -> {};
	private String buttonLabel = "OK";

	private QuickEdit(FormBuilder form, Component anchor, QuickEditCallback onOk) {
		this.form = form;
		this.anchor = anchor;
		this.onOk = onOk;
	}

	public static QuickEdit builder(FormBuilder form, Component anchor, QuickEditCallback onOk) {
		return new QuickEdit(form, anchor, onOk);
	}

	public static QuickEdit quickEdit(FormBuilder form, Component anchor, QuickEditCallback onOk) {
		return builder(form, anchor, onOk);
	}

	/**
	 * A popup holding the content, owned by the given component and not shown yet.
	 */
	public static MyPopup createEditorPopup(JComponent content, Component owner) {
		return setUp(new MyPopup(), content, owner);
	}

	public static JidePopup createPopup(JComponent content, Component owner) {
		return setUp(new JidePopup(), content, owner);
	}

	private static <P extends JidePopup> P setUp(P popup, JComponent content, Component owner) {
		popup.setOwner(owner);
		popup.getContentPane().setLayout(new BorderLayout());
		popup.getContentPane().add(content, BorderLayout.CENTER);
		popup.setReturnFocusToOwner(true);
		return popup;
	}

	public QuickEdit position(Position position) {
		this.position = position;
		return this;
	}

	/**
	 * Least popup content width in pixels; by default the preferred width.
	 */
	public QuickEdit width(int width) {
		this.width = width;
		return this;
	}

	/**
	 * Gets the focus when the popup opens.
	 */
	public QuickEdit firstField(JComponent field) {
		this.firstField = Optional.of(field);
		return this;
	}

	/**
	 * Returns the message to show when the input cannot be accepted.
	 */
	public QuickEdit validation(Supplier<Optional<String>> validation) {
		this.validation = validation;
		return this;
	}

	public QuickEdit onDiscard(Runnable onDiscard) {
		this.onDiscard = onDiscard;
		return this;
	}

	public QuickEdit buttonLabel(String label) {
		this.buttonLabel = label;
		return this;
	}

	public void show() {
		show(anchor);
	}

	/**
	 * Shows the popup positioned relative to the given component instead of the anchor.
	 */
	public void show(Component relativeTo) {
		MyLabel errorLabel = MyLabel.create().color(Colors.RED).hidden();
		JPanel content = new JPanel(new BorderLayout()) {
			@Override
			public Dimension getPreferredSize() {
				Dimension size = super.getPreferredSize();
				return new Dimension(Math.max(width, size.width), size.height);
			}
		};
		MyPopup popup = createEditorPopup(content, anchor);

		Runnable ok = () -> {
			Optional<String> error = validation.get();
			if (error.isPresent()) {
				errorLabel.setText(error.get());
				errorLabel.setVisible(true);
				popup.packPopup();
			} else {
				popup.hidePopup();
				onOk.onOk();
			}
		};
		MyButton okButton = MyButton.button(buttonLabel, ok);
		MyButton cancelButton = MyButton.button(Dict.$("cancel"), () -> popup.hidePopup(true));

		FormBuilder b = new FormBuilder("fill:pref:grow");
		b.setBorder(BorderFactory.createEmptyBorder(6, 8, 8, 8));
		b.panel(form.getPanel());
		b.field(errorLabel);
		b.buttons(okButton, cancelButton);
		content.add(b.getPanel(), BorderLayout.CENTER);

		content.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ENTER"), "quickEditOk");
		content.getActionMap().put("quickEditOk", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// On a focused button Enter presses that button, so Cancel stays Cancel.
				Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
				if (focused instanceof AbstractButton) {
					((AbstractButton) focused).doClick();
				} else {
					ok.run();
				}
			}
		});

		popup.addPopupMenuListener(PopupMenuCancelledAdapter.onCancel(onDiscard));
		popup.setDefaultFocusComponent(firstField.orElse(okButton));
		popup.packPopup();

		Point p = relativeTo.getLocationOnScreen();
		Rectangle bounds = new Rectangle(p.x, p.y, relativeTo.getWidth(), relativeTo.getHeight());
		Point location = position.location(bounds, popup.getPreferredSize());
		popup.showPopup(location.x, location.y, anchor);
	}
}
