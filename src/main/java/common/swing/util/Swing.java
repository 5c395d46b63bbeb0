/*
 * Static helpers for building and wiring Swing screens: widths and fonts scaled to the current
 * font size, button and field sizing, popup menus attached to buttons or opened at mouse events,
 * clipboard access, timers, overlay hints and labels built on JIDE's DefaultOverlayable, inline
 * buttons placed inside text fields, document-change listeners and RxJava observables. Many
 * methods change the component passed in and return it, so calls can be chained. Shared state is
 * limited to the public keystroke sets filled in static blocks and the mutable BUTTON_MARGIN,
 * which the inline-button layout reads on every resize. Overlay helpers find the underlying text
 * component through getOverlayableTextComponent and set overlay visibility from
 * installChangeListener. listen passes a CompletableFuture's outcome to FutureCompletion handlers
 * on the event dispatch thread through ensureEDT.
 */
package common.swing.util;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.jidesoft.plaf.JideTabbedPaneUI;
import com.jidesoft.plaf.office2007.Office2007JideTabbedPaneUI;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.ButtonStyle;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideTabbedPane;
import com.jidesoft.swing.OverlayableUtils;

import common.swing.Resources;
import common.swing.component.MyButton;
import common.swing.component.MyFlatButton;
import common.swing.component.MyLabel;
import common.swing.component.MyLinkButton;
import common.swing.component.combobox.MyEditableCombobox;
import common.swing.component.field.MyTextField;
import common.swing.component.table.MyTable;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;

import java.awt.AWTKeyStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.MenuDragMouseListener;
import javax.swing.text.JTextComponent;

import rx.Observable;
import rx.Scheduler;
import rx.Subscription;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

/**
 * Holds no instance state; every field and method is static, and the nested types are static
 * classes or interfaces.
 */
public class Swing {

    /**
     * Baseline for scaleByFontSize and getBaseFontSize: sizes are multiplied by the current base
     * size divided by 11, and the base is never taken below 11. The two larger sizes are reached
     * only through largeFontSize and largerFontSize.
     */
    private static final int DEFAULT_FONT_SIZE = 11;
    private static final int LARGE_FONT_SIZE = 14;
    private static final int LARGER_FONT_SIZE = 16;

    /**
     * Forward traversal set installed by fixTab. It is a mutable public HashSet filled once in the
     * static block below, so a caller that changes it alters what later fixTab calls install.
     */
    public static final Set<KeyStroke> tab = new HashSet<>(1);

    static {
        tab.add(KeyStroke.getKeyStroke("TAB"));
    }

    /**
     * Backward counterpart of tab, also installed by fixTab.
     */
    public static final Set<KeyStroke> shifttab = new HashSet<>(1);

    static {
        shifttab.add(KeyStroke.getKeyStroke("shift TAB"));
    }

    public static final Set<KeyStroke> tabAndEnter = new HashSet<>(2);

    static {
        tabAndEnter.add(KeyStroke.getKeyStroke("TAB"));
        tabAndEnter.add(KeyStroke.getKeyStroke("ENTER"));
    }

    /**
     * showMenu(JPopupMenu, MouseEvent) subtracts POPUP_GAP_X from the click x, so the menu opens 8
     * pixels left of the pointer.
     */
    public static final int POPUP_GAP_X = 8;
    public static final int POPUP_GAP_Y = 7;

    /**
     * Depth-first search by Component.getName in child order: a child's own name is checked before
     * its subtree is searched, and the loop stops at the first hit. Returns null for a null
     * container, a null or empty name, or no match; a subtree that yields null lets the loop go on
     * with the next sibling.
     */
    public static Component findControl(String name, Container container) {
        Component result = null;

        if (container != null && name != null && !"".equals(name)) {
            for (int i = 0; i < container.getComponentCount() && result == null; i++) {
                if (name.equals(container.getComponent(i).getName())) {
                    result = container.getComponent(i);
                } else if (container.getComponent(i) instanceof Container) {
                    result = findControl(name, (Container) container.getComponent(i));
                }
            }
        }

        return result;
    }

    /**
     * Replaces both traversal key sets, so only plain TAB moves focus forward and shift TAB
     * backward; any other default keys for these directions stop traversing. Returns the component
     * for chaining.
     */
    public static Component fixTab(Component c) {
        c.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, tab);
        c.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, shifttab);
        return c;
    }

    /**
     * Derives the plain style from the current font, keeping family and size; bold below works the
     * same way.
     */
    public static <E extends JComponent> E normal(E comp) {
        comp.setFont(getNormalFont(comp.getFont()));
        return comp;
    }

    public static <E extends JComponent> E bold(E comp) {
        comp.setFont(getBoldFont(comp.getFont()));
        return comp;
    }

    public static Font getBoldFont(Font font) {
        return font.deriveFont(Font.BOLD);
    }

    public static Font getNormalFont(Font font) {
        return font.deriveFont(Font.PLAIN);
    }

    public static Font getItalicFont(Font font) {
        return font.deriveFont(Font.ITALIC);
    }

    /**
     * Changes only the preferred size; minimum and maximum sizes are left as they are.
     */
    public static JComponent setSize(JComponent control, int x, int y) {
        control.setPreferredSize(new Dimension(x, y));
        return control;
    }

    /**
     * Scales x by baseFontSize/11 before setting it, and only when baseFontSize is above 11.
     * Example: x = 100 at base 14 gives 14 / 11 * 100 = 127.27, truncated to 127; at base 11 or
     * less the width stays 100.
     */
    public static <T extends JComponent> T setScaledWidth(T control, int x, int baseFontSize) {
        return setWidth(control, scaleByFontSize(x, baseFontSize));
    }

    public static<T extends JComponent> T setScaledWidth(T control, int x) {
        return setWidth(control, scaleByFontSize(x));
    }

    /**
     * Components implementing HasPrefWidth receive the width through their own setter; any other
     * component gets a fixed preferred size that keeps its current preferred height.
     */
    public static <T extends JComponent> T setWidth(T control, int x) {
        if (control instanceof HasPrefWidth) {
            ((HasPrefWidth) control).setPrefWidth(x);
        } else {
            control.setPreferredSize(new Dimension(x, (int) control.getPreferredSize().getHeight()));
        }
        return control;
    }

    /**
     * Only the minimum width changes; the minimum height is read back and kept. setMaxWidth does
     * the same for the maximum size.
     */
    public static JComponent setMinWidth(JComponent control, int x) {
        control.setMinimumSize(new Dimension(x, (int) control.getMinimumSize().getHeight()));
        return control;
    }

    public static JComponent setMaxWidth(JComponent control, int x) {
        control.setMaximumSize(new Dimension(x, (int) control.getMaximumSize().getHeight()));
        return control;
    }

    /**
     * Fixes the preferred size with the new height and the current preferred width.
     */
    public static JComponent setHeight(JComponent control, int y) {
        control.setPreferredSize(new Dimension((int) control.getPreferredSize().getWidth(), y));
        return control;
    }

    /**
     * Walks up the parent chain and returns the first Window, which is the component itself if it
     * is one. Returns null when there is no Window ancestor or the argument is null, since the
     * loop also stops at null.
     */
    public static Window getFrame(Component component) {
        Component result = component;

        while (!(result instanceof Window) && result != null)
            result = result.getParent();

        return (Window) result;
    }

    /**
     * Margin of 1 pixel on the left only, with the button's height taken from the control's
     * preferred height so the two line up side by side.
     */
    public static <T extends AbstractButton> T clipNoMargin(T button, JComponent control) {
        return clip(button, control, new Insets(0,1,0,0));
    }

    public static <T extends AbstractButton> T clipMinMargin(T button, JComponent control) {
        return clip(button, control, new Insets(0,4,0,3));
    }

    /**
     * Without a control to match, goes through setMargin, which also widens the button by 2 and
     * shortens it by 2 pixels.
     */
    public static <T extends AbstractButton> T clipMinMargin(T button) {
        return setMargin(button, new Insets(0,4,0,3));
    }

    /**
     * Because this fixes the preferred size, a second call reads the fixed value and adjusts it
     * again. Example: 60x24 becomes 62x22, and a repeat call gives 64x20.
     */
    public static <T extends AbstractButton> T setMargin(T button, Insets insets) {
        button.setMargin(insets);
        button.setPreferredSize(new Dimension((int) button.getPreferredSize().getWidth() + 2,
                (int) button.getPreferredSize().getHeight() - 2));
        return button;
    }

    /**
     * Keeps the button's own preferred width but forces the control's preferred height, so the
     * button lines up with the field beside it.
     */
    private static <T extends AbstractButton> T clip(T button, JComponent control, Insets margin) {
        button.setMargin(margin);

        button.setPreferredSize(new Dimension((int) button.getPreferredSize().getWidth(),
                (int) control.getPreferredSize().getHeight()));
        return button;
    }

    /**
     * Narrows the current margin by 1 pixel on the left and 4 on the right. Example: a margin of
     * 14/14 becomes 13/10.
     */
    public static<T extends AbstractButton> T clipVertically(T button, JComponent control) {
        return clip(button, control, new Insets(0, button.getMargin().left - 1, 0, button.getMargin().right - 4));
    }

    /**
     * Only the preferred height drops by 2 pixels; the margin is left as it is.
     */
    public static<T extends AbstractButton> T clipToCombobox(T button) {
        button.setPreferredSize(new Dimension((int) button.getPreferredSize().getWidth(),
                (int) button.getPreferredSize().getHeight() - 2));

        return button;
    }

    /**
     * New top and bottom margins are the current total insets, border included, minus 2, and the
     * sides are fixed at 5 and 4. The preferred height then drops by 3. Example: insets top 5 and
     * bottom 5 give a margin of 3, 5, 3, 4.
     */
    public static<T extends AbstractButton> T clipToComboboxAndShrink(T button) {
        Insets i = button.getInsets();

        button.setMargin(new Insets(i.top - 2, 5, i.bottom - 2, 4));

        button.setPreferredSize(new Dimension((int) button.getPreferredSize().getWidth(),
                (int) button.getPreferredSize().getHeight() - 3));

        return button;
    }

    /**
     * Writes global UIManager defaults, so every component that reads these keys afterwards uses
     * the darker gray for disabled or inactive text.
     */
    public static void changeDisabledColors() {
        Color c = Colors.GRAY_DARKER;

        UIManager.getDefaults().put("ComboBox.disabledForeground", c);
        UIManager.getDefaults().put("Label.disabledForeground", c);
        UIManager.getDefaults().put("ToggleButton.disabledText", c);
        UIManager.getDefaults().put("CheckBox.disabledText", c);
        UIManager.getDefaults().put("RadioButton.disabledText", c);
        UIManager.getDefaults().put("TextField.inactiveForeground", c);
        UIManager.getDefaults().put("TextArea.inactiveForeground", c);
    }



    /**
     * Unlike getFrame, this starts at the parent and has no null check, so the control must have a
     * Window ancestor; otherwise the loop reaches a null parent and throws NullPointerException.
     */
    public static Window getForm(Component control) {
        Container result = control.getParent();

        while (!(result instanceof Window))
            result = result.getParent();

        return (Window) result;
    }

    /**
     * Returns plain TAB for the forward direction and shift TAB for the backward direction, with
     * no Ctrl variants. Any other direction value yields an empty set.
     */
    public static Set<AWTKeyStroke> getNoCtrlTraversalKeys(int direction) {
        Set<AWTKeyStroke> keys = new HashSet<>();

        if (direction == KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS)
            keys.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_TAB, 0, false));
        else if (direction == KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS) {
            keys.add(AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK | InputEvent.SHIFT_DOWN_MASK, false));
        }

        return keys;
    }

    /**
     * Null-safe: a null component is ignored here and in showDefaultCursor.
     */
    public static void showWaitCursor(Component component) {
        if (component != null)
            component.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public static void showDefaultCursor(Component component) {
        if (component != null)
            component.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Returns the preferred width, not the current on-screen width.
     */
    public static int getWidth(Component control) {
        return (int) control.getPreferredSize().getWidth();
    }

    /**
     * Removes from the last index down, fetching the listener array again each time, so the index
     * stays valid as the array shrinks.
     */
    public static void removeActionListeners(JButton button) {
        for (int i = button.getActionListeners().length - 1; i >= 0; i--)
            button.removeActionListener(button.getActionListeners()[i]);
    }

    /**
     * Replaces the system clipboard contents with an empty string, with no clipboard owner to
     * notify.
     */
    public static void applyClipboardWorkaround() {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(getTransferable(""), null);
    }

    public static void copyToClipboard(String text) {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(getTransferable(text), null);
    }

    /**
     * Offers only DataFlavor.stringFlavor and compares flavors by identity, so a DataFlavor that
     * is equal but not the same instance is reported as unsupported. getTransferData returns null
     * for it instead of throwing.
     */
    public static Transferable getTransferable(final String text) {
        return new Transferable() {

            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.stringFlavor};
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return flavor == DataFlavor.stringFlavor;
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
                return flavor == DataFlavor.stringFlavor ? text : null;
            }

        };
    }

    /**
     * Opens the menu 8 pixels left of and 12 pixels below the click. The private overload strips
     * drag listeners from the first item before showing the menu.
     */
    public static void showMenu(JPopupMenu menu, MouseEvent e) {
        showMenu(menu, e, e.getX() - POPUP_GAP_X, e.getY() + 12);

        // The first item is selected through invokeLater, so the selection happens after show has
        // made the popup visible; an empty menu skips this.
        if (menu.getSubElements().length > 0)
            SwingUtilities.invokeLater(() -> menu.setSelected(menu.getSubElements()[0].getComponent()));

    }

    public static void dropDownMenu(JPopupMenu menu, Component invoker) {
        menu.show(invoker, 0, invoker.getY() + invoker.getHeight() + 1);
    }

    /**
     * Removes every mouse listener first, including any installed by the button's UI delegate, so
     * only the menu listener reacts to mouse presses on this button.
     */
    public static void attachDropDownMenuToButton(JPopupMenu menu, JButton button) {
        removeMouseListeners(button);
        attachDropDownMenu(menu, button);
    }

    /**
     * Reacts on press, not click, and only to the left button of an enabled source. An empty menu
     * is never shown, and the menu opens at the bottom edge of the button.
     */
    public static void attachDropDownMenu(JPopupMenu menu, final JButton button) {
        button.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {

                if (SwingUtilities.isLeftMouseButton(e)) {
                    if (isSourceEnabled(e)) {
                        if (menu.getSubElements().length == 0) return;

                        showMenuDown(menu, e);
                    }
                }

            }

        });
    }

    /**
     * False when the event source is not a Component, so events from other sources never open a
     * menu.
     */
    public static boolean isSourceEnabled(MouseEvent e) {
        return e.getSource() instanceof Component && ((Component) e.getSource()).isEnabled();
    }

    /**
     * Right press opens the menu above the button: y is minus the menu's preferred height minus 1,
     * so its bottom edge sits 1 pixel above the button.
     */
    public static void attachDropUpMenuToRightButton(JPopupMenu menu, final JButton button) {
        button.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {

                if (SwingUtilities.isRightMouseButton(e)) {
                    if (isSourceEnabled(e)) {
                        if (menu.getSubElements().length == 0) return;

                        showMenuUp(menu, e);
                    }
                }

            }

        });
    }

    /**
     * Opens at the press point, in the control's coordinates, for an enabled control with a
     * non-empty menu.
     */
    public static void attachRightClickMenu(JPopupMenu menu, final JComponent control) {
        control.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {

                if (SwingUtilities.isRightMouseButton(e)) {
                    if (isSourceEnabled(e)) {
                        if (menu.getSubElements().length == 0) return;

                        menu.show(control, e.getX(), e.getY());
                    }
                }

            }

        });
    }

    /**
     * Same as attachDropDownMenu but for the right button, and without removing existing
     * listeners.
     */
    public static void attachDropDownMenuToRightButton(JPopupMenu menu, final JButton button) {
        button.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {

                if (SwingUtilities.isRightMouseButton(e)) {
                    if (isSourceEnabled(e)) {
                        if (menu.getSubElements().length == 0) return;

                        showMenuDown(menu, e);
                    }
                }

            }

        });
    }

    /**
     * Unlike the attach methods above, there is no empty-menu check here. The adapter is returned
     * so the caller can remove it later.
     */
    public static MouseAdapter attachMenuToRightButton(final JPopupMenu menu, JComponent component) {
        MouseAdapter adapter = new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e)) {
                    if (isSourceEnabled(e)) {
                        showMenu(menu, e);
                    }
                }
            }

        };

        component.addMouseListener(adapter);

        return adapter;
    }

    /**
     * Modifiers must be exactly zero, so Shift+Enter, Ctrl+Enter and similar key presses do not
     * count as Enter.
     */
    public static boolean isEnter(KeyEvent e) {
        return e.getKeyCode() == KeyEvent.VK_ENTER && e.getModifiers() == 0;
    }

    public static JButton createButton(String id, Object m) {
        JButton button = new JButton();
        button.setAction(Resources.getAction(id, m));
        return button;
    }

    /**
     * JIDE hyperlink-style button driven by the action that Resources builds from id and m.
     */
    public static JButton createLinkButton(String id, Object m) {
        JideButton button = new JideButton(Resources.getAction(id, m));
        button.setButtonStyle(ButtonStyle.HYPERLINK_STYLE);
        button.setAlwaysShowHyperlink(true);
        return button;
    }

    public static MyLinkButton linkButton(String text, Runnable fn) {
        return MyLinkButton.linkButton(text, fn);
    }

    /**
     * The listener ignores the ActionEvent and just runs fn, once per action event.
     */
    public static MyButton button(String text, Runnable fn) {
        MyButton button = new MyButton(text);
        button.addActionListener(l -> fn.run());
        return button;
    }


    /**
     * Builds the button through button(text, fn) and then sets the icon.
     */
    public static MyButton button(ImageIcon icon, String text, Runnable fn) {
        MyButton result = button(text, fn);
        result.setIcon(icon);
        return result;
    }

    public static MyFlatButton flatButton(String text, Runnable fn) {
        return MyFlatButton.flatButton(text, fn);
    }

    public static JButton flatButton(ImageIcon icon, String text, Runnable fn) {
        return MyFlatButton.flatButton(icon, text, fn);
    }


    public static JButton createButton(String id, Class cls, Object m) {
        JButton button = new JButton();
        button.setAction(Resources.getAction(id, cls, m));
        return button;
    }

    /**
     * Uses id directly as the button text; it is not looked up through Resources as in the
     * two-argument overload.
     */
    public static JButton createLinkButton(String id) {
        JideButton button = new JideButton(id);
        button.setButtonStyle(ButtonStyle.HYPERLINK_STYLE);
        button.setAlwaysShowHyperlink(true);
        return button;
    }

    public static JLabel createLabel(String id, Class cls) {
        return new JLabel(Resources.getText(id, cls));
    }

    /**
     * The name is what findControl matches against.
     */
    public static JLabel createLabelWithName(String name) {
        JLabel label = new JLabel();
        label.setName(name);

        return label;
    }

    /**
     * Takes the width from leading's preferred width. It also raises a smaller minimum width to
     * that value, so layouts that respect minimum sizes cannot squeeze the controls narrower; a
     * larger minimum is never lowered. Example: leading at 120 and a control with minimum 80 leave
     * the control at preferred and minimum width 120.
     */
    public static void setTheSameWidths(JComponent leading, JComponent... controls) {
        int width = (int) leading.getPreferredSize().getWidth();

        for (JComponent c : controls) {
            setWidth(c, width);

            if (c.getMinimumSize().width < width)
                c.setMinimumSize(new Dimension(width, c.getMinimumSize().height));
        }
    }

    /**
     * Iterates over a copy of the listener array, so removal cannot disturb the loop.
     */
    public static void removeMouseListeners(JComponent component) {
        for (MouseListener l : ImmutableList.copyOf(component.getMouseListeners()))
            component.removeMouseListener(l);
    }

    /**
     * Returns an empty string when reading fails with IOException or UnsupportedFlavorException,
     * after printing the stack trace, and also when the data is null. Other exceptions from
     * getData are not caught.
     */
    public static String getClipboardContentAsString() {
        String contents = "";

        Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

        try {
            contents = (String) systemClipboard.getData(DataFlavor.stringFlavor);
        } catch (IOException | UnsupportedFlavorException e) {
            e.printStackTrace();
        }

        return contents == null ? "" : contents;
    }

    public static <T extends JComponent> T setForeground(T c, Color foreground) {
        c.setForeground(foreground);
        return c;
    }

    /**
     * Sets the same darker gray that changeDisabledColors uses for disabled text.
     */
    public static <T extends JComponent> T grayed(T c) {
        return setForeground(c, Colors.GRAY_DARKER);
    }

    /**
     * The Office 2007 JIDE tab UI with a vertical label shift of 0 for every tab, so the label of
     * a selected tab sits at the same height as the others.
     */
    public static JideTabbedPaneUI fixedTabbedUI() {
        return new Office2007JideTabbedPaneUI() {
            @Override
            protected int getTabLabelShiftY(int tabPlacement, int tabIndex, boolean isSelected) {
                return 0;
            }
        };
    }

    /**
     * Gray hint text at the left edge of a field, kept in step with the text by
     * installOverlayChangeListener; visible tells whether it shows at creation.
     */
    public static DefaultOverlayable hintAtLeft(JComponent comp, String hint, boolean visible) {
        // A text cursor over the hint keeps the pointer looking the same as over the field below
        // it.
        MyLabel label = MyLabel.create(hint).foreground(Colors.GRAY);
        label.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        DefaultOverlayable overlay = new DefaultOverlayable(comp, label, SwingConstants.WEST);
        // A left inset of -6 moves the hint 6 pixels to the left of its WEST anchor.
        overlay.setOverlayLocationInsets(new Insets(0, -6, 0, 0));
        installOverlayChangeListener(overlay);
        // The initial state comes from visible, not from the current text. From the first document
        // change on, the change listener shows the hint exactly when the text is empty.
        overlay.setOverlayVisible(visible);
        return overlay;
    }

    /**
     * Centered gray overlay text whose visibility follows whether the text is empty. The initial
     * state is also taken from the current text, unlike hintAtLeft; without a text component the
     * overlay keeps its constructed visibility.
     */
    public static DefaultOverlayable overlayableInCenter(JComponent comp, String overlayableText) {
        MyLabel overlay = MyLabel.create(overlayableText).foreground(Colors.GRAY);

        DefaultOverlayable overlayable = new DefaultOverlayable(comp, overlay, SwingConstants.CENTER);
        overlayable.setOverlayLocationInsets(new Insets(0,-6, 0, 0));

        installOverlayChangeListener(overlayable);

        getOverlayableTextComponent(overlayable).ifPresent(jtf -> {
            overlayable.setOverlayVisible(jtf.getText().isEmpty());
        });

        return overlayable;
    }

    /**
     * The vertical unit increment of 10 pixels sets the scroll step for the arrows and the wheel.
     * With no horizontal scrollbar, content wider than the viewport is cut off instead of
     * scrolled.
     */
    public static JScrollPane createScrollPane(JPanel panel) {
        JScrollPane scroll = new JScrollPane();
        scroll.getVerticalScrollBar().setUnitIncrement(10);
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setViewportView(panel);

        return scroll;
    }

    /**
     * Read-only text area that wraps at word boundaries, used like a multi-line label.
     */
    public static JTextArea createAreaLabel() {
        JTextArea area = new JTextArea() {
            @Override
            public void setText(String text) {
                super.setText(text);
                // Moving the caret to 0 after each setText makes an enclosing scroll pane show the
                // start of the text instead of following the caret to the end.
                setCaretPosition(0);
            }
        };

        area.setBorder(emptyBorder(3,5));
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);

        return area;
    }

    /**
     * One-shot Swing timer: the listener stops the timer before running fn, since Swing timers
     * repeat by default. fn runs on the event dispatch thread after secTime * 1000 ms. Example: 3
     * gives 3000 ms.
     */
    public static void runInSec(int secTime, Runnable fn) {
        new Timer(1000*secTime, event -> {
            ((Timer) event.getSource()).stop();
            fn.run();
        }).start();
    }

    public static void runIn(int millis, Runnable fn) {
        new Timer(millis, event -> {
            ((Timer) event.getSource()).stop();
            fn.run();
        }).start();
    }

    /**
     * Fires every millis milliseconds on the event dispatch thread, with the same initial delay.
     * The timer is returned because stopping it is the only way to end the repetition.
     */
    public static Timer repeatEvery(int millis, Runnable fn) {
        Timer timer = new Timer(millis, event -> fn.run());

        timer.setRepeats(true);
        timer.start();

        return timer;
    }

    /**
     * Climbs until it finds the component whose parent is a JRootPane and returns it; that is the
     * argument itself when its parent is the root pane. Returns null for null input or when the
     * chain reaches a parent that is not a JComponent.
     */
    public static JComponent getRootComponent(JComponent component) {
        if (component == null)
            return null;

        Container parent = component.getParent();

        if (parent instanceof JRootPane)
            return component;

        return parent instanceof JComponent ? getRootComponent((JComponent) parent) : null;
    }

    /**
     * Horizontal spacer of the given width and 1 pixel high. The maximum size keeps box layouts
     * from stretching it; strut below is the vertical counterpart.
     */
    public static Component gap(int width) {
        JPanel panel = new JPanel();

        Dimension size = new Dimension(width, 1);

        panel.setMaximumSize(size);
        panel.setPreferredSize(size);
        panel.setSize(size);

        return panel;
    }

    public static JComponent strut(int height) {
        JPanel panel = new JPanel();

        Dimension size = new Dimension(1, height);

        panel.setMaximumSize(size);
        panel.setPreferredSize(size);
        panel.setSize(size);

        return panel;
    }

    /**
     * Runs synchronously when already on the event dispatch thread, and otherwise queues the
     * runnable, so a caller off that thread cannot assume it has run on return.
     */
    public static void ensureEDT(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread())
            runnable.run();
        else
            SwingUtilities.invokeLater(runnable);
    }

    /**
     * The path is relative, so it resolves to resources/<name>.png beside resClass's package. A
     * missing file makes getResource return null, and ImageIcon then fails.
     */
    public static ImageIcon loadIcon(String name, Class resClass) {
        return new ImageIcon(resClass.getResource("resources/" + name + ".png"));
    }

    /**
     * Collects every child component in order, separators included, not only menu items.
     */
    public static List<Component> menuItems(JPopupMenu menu) {
        List<Component> items = Lists.newArrayList();

        for (int idx = 0; idx < menu.getComponentCount(); idx++)
            items.add(menu.getComponent(idx));

        return items;
    }


    /**
     * Small bold button showing an ellipsis character, with no focus and no background, for use
     * inside a field.
     */
    public static MyButton inlineLookupButton() {
        MyButton lookupButton = MyButton.create("\u2026");
        lookupButton.setMargin(new Insets(2,0,2,0));
        // Not focusable, so clicking the button leaves keyboard focus in the field it sits in.
        lookupButton.setFocusable(false);
        lookupButton.setIconTextGap(0);
        lookupButton.setOpaque(false);
        bold(lookupButton);

        return lookupButton;
    }

    /**
     * Throws IllegalStateException when called from any thread other than the event dispatch
     * thread.
     */
    public static void checkEDT() {
        if (!SwingUtilities.isEventDispatchThread()) {
            IllegalStateException e = new IllegalStateException("Called not on EDT");
            e.fillInStackTrace();
            throw e;
        }
    }

    /**
     * Skips one DefaultOverlayable wrapper, so a component wrapped by the overlay helpers returns
     * the container the wrapper sits in. The cast fails if that parent is not a JComponent.
     */
    public static JComponent getParent(JComponent component) {
        Container parent = component.getParent();

        if (parent instanceof DefaultOverlayable)
            return (JComponent) parent.getParent();

        return (JComponent) parent;
    }

    /**
     * At setup it only hides dependent when target is hidden and never shows it. Afterwards
     * componentShown and componentHidden mirror target's own setVisible changes onto dependent.
     */
    public static JComponent syncVisibility(JComponent dependent, JComponent target) {
        if (!target.isVisible())
            dependent.setVisible(false);

        target.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                dependent.setVisible(true);
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                dependent.setVisible(false);
            }
        });

        return dependent;
    }

    /**
     * Replaces the border with an empty one that copies the top, bottom and right insets with a
     * left inset of 0, so whatever the old border painted is lost. fixCheckboxLeftGap below does
     * the same.
     */
    public static <C extends JCheckBox> C removeLeftMargin(C checkbox) {
        Insets insets = checkbox.getBorder().getBorderInsets(checkbox);
        checkbox.setBorder(BorderFactory.createEmptyBorder(insets.top, 0, insets.bottom, insets.right));
        return checkbox;
    }

    public static int scaleByFontSize(int initX) {
        return scaleByFontSize(initX, getBaseFontSize());
    }

    /**
     * The TextField.font size from UIManager, raised to at least 11, so scaling never shrinks a
     * value.
     */
    public static int getBaseFontSize() {
        int actual = UIManager.getFont("TextField.font").getSize();
        return Math.max(defaultFontSize(), actual);
    }

    /**
     * Scales only up and truncates toward zero. Example: 200 at base 16 gives 16 / 11 * 200 =
     * 290.9, so 290; at base 11 or below the input comes back unchanged.
     */
    public static int scaleByFontSize(int initX, int baseFontSize) {
        int newX = initX;

        if (baseFontSize > defaultFontSize())
            newX = (int) ((double) baseFontSize / (double) defaultFontSize() * (double) initX);

        return newX;
    }

    public static int defaultFontSize() {
        return DEFAULT_FONT_SIZE;
    }
    public static int largeFontSize() {
        return LARGE_FONT_SIZE;
    }
    public static int largerFontSize() {
        return LARGER_FONT_SIZE;
    }

    /**
     * Groups the buttons and selects the first, so exactly one is selected from the start. An
     * empty argument list throws ArrayIndexOutOfBoundsException.
     */
    public static ButtonGroupAction buttonGroup(JRadioButton... buttons) {
        createButtonGroup(buttons);
        buttons[0].setSelected(true);

        return new ButtonGroupAction(buttons);
    }

    /**
     * Fluent wrapper that applies one change to every button of a group; it keeps the array it was
     * given.
     */
    public static class ButtonGroupAction {

        private final JRadioButton[] buttons;

        public ButtonGroupAction(JRadioButton[] buttons) {
            this.buttons = buttons;
        }

        /**
         * fn runs only on SELECTED events, so switching the selection runs it once, not again for
         * the button being deselected. The selection made by buttonGroup happens before this
         * listener exists, and each call adds another listener to every button.
         */
        public ButtonGroupAction withAction(Runnable fn) {
            Stream.of(buttons).forEach(b -> b.addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.SELECTED)
                    fn.run();
            }));

            return this;
        }

        public ButtonGroupAction setEnabled(boolean enable) {
            Stream.of(buttons).forEach(b -> b.setEnabled(enable));
            return this;
        }

        public ButtonGroupAction hide() {
            Stream.of(buttons).forEach(b -> b.setVisible(false));

            return this;
        }

        public ButtonGroupAction show() {
            Stream.of(buttons).forEach(b -> b.setVisible(true));

            return this;
        }

    }

    /**
     * The group object is not kept here; each button's model holds its group, so the buttons stay
     * mutually exclusive.
     */
    public static void createButtonGroup(JRadioButton... buttons) {
        ButtonGroup group = new ButtonGroup();

        for (JRadioButton button : buttons)
            group.add(button);
    }

    public static void createButtonGroup(Iterable<? extends JRadioButton> buttons) {
        ButtonGroup group = new ButtonGroup();

        for (JRadioButton button : buttons)
            group.add(button);
    }

    /**
     * Wraps comp with an info icon anchored EAST and turns off comp's opacity.
     */
    public static DefaultOverlayable info(JComponent comp, String info) {
        DefaultOverlayable overlayable = new DefaultOverlayable(comp, createInfoIcon(info), SwingConstants.EAST);

        comp.setOpaque(false);

        return overlayable;
    }

    private static JLabel createInfoIcon(String info) {
        JLabel infoIcon = new JLabel(OverlayableUtils.getPredefinedOverlayIcon("icons/overlay_info.png"));
        infoIcon.setToolTipText("Click for help ...");
        infoIcon.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        infoIcon.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Each press builds a new popup with the text on a white label, shown next to the
                // icon.
                JidePopup infoPopup = new JidePopup();
                JLabel infoLabel = new JLabel(info);
                infoLabel.setOpaque(true);
                infoLabel.setBackground(Color.WHITE);
                infoPopup.add(infoLabel);

                infoPopup.showPopup(new Insets(-5, 0, -5, 0), infoIcon);
            }
        });

        return infoIcon;
    }

    /**
     * JIDE tab pane whose tab colors come from a TabColorProvider given white and the panel
     * background passed through Colors.brighter.
     */
    public static JideTabbedPane tabPane() {
        JideTabbedPane tabs = new JideTabbedPane();
        tabs.setTabShape(10);
        tabs.setTabColorProvider(new TabColorProvider(tabs, Color.WHITE,
                Colors.brighter(UIManager.getColor("Panel.background"), 0.99)));

        return tabs;
    }

    /**
     * Plain Enter, with no modifiers, runs the action with the field as source. This is separate
     * from the field's own ActionListeners, which Enter also triggers.
     */
    public static JTextField setEnterAction(JTextField field, Action action) {
        field.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (isEnter(e))
                    action.actionPerformed(new ActionEvent(field, 0, ""));
            }
        });

        return field;
    }

    /**
     * Places the menu's bottom 1 pixel above the component, using the menu's preferred height.
     */
    public static void showMenuUp(JPopupMenu menu, JComponent component) {
        menu.show(component, 0, -(int) menu.getPreferredSize().getHeight() - 1);
    }

    /**
     * Uses the component's preferred height, while the MouseEvent overload below uses the source's
     * actual height and requires the source to be a JComponent.
     */
    public static void showMenuDown(JPopupMenu menu, JComponent component) {
        menu.show(component, 0, (int) component.getPreferredSize().getHeight() + 1);
    }

    public static void showMenuUp(JPopupMenu menu, MouseEvent e) {
        showMenu(menu, e, 0, -(int) menu.getPreferredSize().getHeight() - 1);
    }

    public static void showMenuDown(JPopupMenu menu, MouseEvent e) {
        showMenu(menu, e, 0, ((JComponent) e.getSource()).getHeight());
    }

    /**
     * When the first menu element is a JMenuItem, every MenuDragMouseListener is removed from it
     * before showing; other items keep theirs. Coordinates are relative to the component that
     * received the event.
     */
    private static void showMenu(JPopupMenu menu, MouseEvent e, int x, int y) {
        if (menu.getSubElements().length > 0) {
            if (menu.getSubElements()[0] instanceof JMenuItem) {
                JMenuItem item = (JMenuItem) menu.getSubElements()[0];

                MenuDragMouseListener[] listeners = item.getListeners(MenuDragMouseListener.class);

                for (MenuDragMouseListener listener : listeners) {
                    item.removeMenuDragMouseListener(listener);
                }

            }
        }

        menu.show(e.getComponent(), x, y);
    }

    public static void setEnabled(boolean enable, Component... controls) {
        for (Component c : controls) {
            c.setEnabled(enable);
        }
    }

    /**
     * On plain Enter, runs the button's Action with the button as source. A button that has only
     * ActionListeners and no Action does nothing on Enter.
     */
    public static JButton installEnterListener(JButton button) {
        MyFocusTraversalPolicy.disableTransferByEnter(button);

        button.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (isEnter(e)) {
                    Action action = button.getAction();

                    if (action != null)
                        action.actionPerformed(new ActionEvent(button, 0, ""));
                }
            }
        });

        return button;
    }

    /**
     * Adds delta points to the current size through the float deriveFont overload, so the style is
     * kept. Example: 11 with delta 3 gives 14; a negative delta shrinks the font.
     */
    public static <C extends JComponent> C changeFontSize(C component, int delta) {
        component.setFont(component.getFont().deriveFont((float) component.getFont().getSize() + delta));
        return component;
    }

    /**
     * Confirm runs the action and then hides the popup; cancel only hides it. The popup opens at
     * the invoker's screen position, right below it, so the invoker must be showing on screen.
     */
    public static void showConfirmationPopup(String confirmationMessage, Action action, String buttonCaption, JButton invoker) {
        JidePopup confirmationPopup = new JidePopup();

        String cancel = Resources.getText("label.cancel", Swing.class);

        JButton confirm = createLinkButton(buttonCaption);
        confirm.setForeground(Colors.RED);
        confirm.addActionListener(e -> {
            action.actionPerformed(e);
            confirmationPopup.hidePopup();
        });

        JButton cancelBtn = createLinkButton(cancel);
        cancelBtn.addActionListener(e -> confirmationPopup.hidePopup());

        JPanel content;

        // Only an exact empty message gives the compact one-row bar; any other value, null
        // included, goes to the form with a message label above the links.
        if ("".equals(confirmationMessage)) {
            content = ComponentBar.of(5, confirm, cancelBtn, 5);
        } else {
            FormBuilder b = new FormBuilder("left:pref:grow");
            b.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
            b.field(new JLabel(confirmationMessage));
            b.compositeField(confirm, cancelBtn);

            content = b.getPanel();
        }

        confirmationPopup.getContentPane().add(content);
        confirmationPopup.showPopup((int) invoker.getLocationOnScreen().getX(),
                (int) invoker.getLocationOnScreen().getY() + invoker.getHeight(), invoker);
    }

    public static void showConfirmationPopup(Action action, String buttonCaption, JButton invoker) {
        showConfirmationPopup("", action, buttonCaption, invoker);
    }

    public static JButton installInlineButton(Action action, JTextField field, String tooltipText) {
        return installInlineButton(new JButton(action), field, tooltipText, false);
    }

    public static<B extends JButton> B installInlineButton(B button, JTextField field) {
        return installInlineButton(button, field, "", false);
    }

    public static<B extends JButton> B installInlineButton(B button, JTextField field, Predicate<JTextField> onEnter) {
        return installInlineButton(button, field, "", false, onEnter);
    }

    /**
     * Adds the components on top of the field's children and lays them out from the right on every
     * resize. Unlike installInlineButton, the field's margin is not widened, so text can run under
     * them.
     */
    public static void addInlineComponents(JComponent field, int buttonInitX, int gap, JComponent... buttons) {
        for (JComponent button : buttons) {
            field.add(button);
            field.setComponentZOrder(button, 0);
        }

        field.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                layoutInlineComponents(buttons, field, buttonInitX, gap);
            }
        });
    }

    /**
     * Places buttons from last to first, right to left, starting buttonInitX pixels plus 7 from
     * the right edge. Only a button whose preferred width is at least its current width is moved
     * and advances x. Example: field 200 wide, widths a = 20 and b = 30, start 0, gap 2: b goes to
     * x 163, then a to 200 - 20 - 7 - 32 = 141.
     */
    private static void layoutInlineComponents(JComponent[] buttons, JComponent field, int buttonInitX, int gap) {
        int i = buttons.length - 1;

        int x = buttonInitX;

        while (i >= 0) {
            JComponent button = buttons[i];

            int prefWidth = button.getPreferredSize().width;

            if (prefWidth >= button.getWidth()) {
                button.setBounds(field.getWidth() - prefWidth - 7 - x, BUTTON_MARGIN, prefWidth, field.getHeight() - 2 * BUTTON_MARGIN);

                x += prefWidth + gap;
            }

            i--;
        }
    }

    /**
     * iconFile is treated as a file name for ImageIcon(String); null or empty means no icon.
     */
    public static<B extends JButton> B installInlineButton(B button, JTextField field, String iconFile, boolean showInitially) {
        return installInlineButton(button, field, iconFile, showInitially, (f) -> true);
    }

    public static<B extends JButton> B installInlineButton(B button, JTextField field, String iconFile, boolean showInitially, Predicate<JTextField> onEnter) {
        ImageIcon icon = null;

        if (iconFile != null && !"".equals(iconFile)) {
            icon = new ImageIcon(iconFile);
        }

        return installInlineButton(button, field, showInitially, icon, onEnter);
    }

    public static<B extends JButton> B installInlineButton(B button, JTextField field, boolean showInitially, ImageIcon icon) {
        return installInlineButton(button, field, showInitially, icon, (f) -> true);
    }

    /**
     * The icon and a 2-pixel icon gap are set only when an icon is given.
     */
    public static<B extends JButton> B installInlineButton(B button, JTextField field, boolean showInitially, ImageIcon icon, Predicate<JTextField> onEnter) {
        if (icon != null) {
            button.setIcon(icon);
            button.setIconTextGap(2);
        }

        return installInlineButton(button, field, showInitially, onEnter);
    }

    public static<B extends JButton> B installInlineButton(B button, JTextField field, boolean showInitially) {
        return installInlineButton(button, field, showInitially, (f) -> true);
    }

    /**
     * Adds the button inside the field on top and widens the field's right margin so the text
     * stops before it. Example: right margin 2 with a 20-pixel button and BUTTON_MARGIN 2 becomes
     * 24. Each call adds its margin and listeners again.
     */
    public static<B extends JButton> B installInlineButton(B button, JTextField field, boolean showInitially, Predicate<JTextField> onEnter) {
        button.setMargin(new Insets(2,2,2,0));
        button.setFocusable(false);
        button.setOpaque(false);

        field.add(button);
        field.setComponentZOrder(button, 0);

        Insets margin = field.getMargin();

        field.setMargin(new Insets(margin.top, margin.left, margin.bottom,
                margin.right + button.getPreferredSize().width + BUTTON_MARGIN));

        field.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // When the button is not shown initially, every resize hides it again before
                // recomputing its bounds.
                if (!showInitially)
                    button.setVisible(false);

                updateInlineButtonBounds(button, field);
            }
        });

        if (!showInitially) {
            field.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    // Shows the button only for an enabled field whose onEnter test passes. The
                    // cursor turns to the default arrow when the pointer enters over the button
                    // area at the right edge.
                    button.setVisible(field.isEnabled() && onEnter.test(field));

                    if (e.getX() > field.getWidth() - button.getWidth() - BUTTON_MARGIN)
                        field.setCursor(Cursor.getDefaultCursor());
                    else
                        field.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    // Hides only when the pointer has really left the field's bounds. Moving onto
                    // the child button also produces mouseExited, but with coordinates inside the
                    // field, so the button stays.
                    if (e.getY() <= 0 || e.getY() >= field.getHeight() || e.getX() <= 0 || e.getX() >= field.getWidth())
                        button.setVisible(false);
                }
            });
        }

        // While the pointer is over the button, the field shows the default cursor, and the text
        // cursor returns on exit.
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                field.setCursor(Cursor.getDefaultCursor());
            }

            @Override
            public void mouseExited(MouseEvent e) {
                field.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
            }
        });

        return button;
    }

    /**
     * Mutable and shared by all inline-button layouts. A change alters later bound calculations
     * but not margins already added to fields.
     */
    public static int BUTTON_MARGIN = 2;

    /**
     * Skips buttons already wider than their preferred width. Otherwise pins the button to the
     * right edge with BUTTON_MARGIN on three sides. Example: a 150x24 field and an 18-pixel button
     * give bounds (130, 2, 18, 20).
     */
    public static void updateInlineButtonBounds(JButton button, JTextField field) {
        int buttonWidth = button.getPreferredSize().width;

        if (buttonWidth < button.getWidth())
            return;

        button.setBounds(field.getWidth() - buttonWidth - BUTTON_MARGIN, BUTTON_MARGIN, buttonWidth, field.getHeight() - 2 * BUTTON_MARGIN);
    }

    /**
     * setAction replaces a button's text with the action's name, so the original text is saved and
     * put back for each button.
     */
    public static void setRadioAction(Action action, JRadioButton... buttons) {
        for (JRadioButton button : buttons) {
            String text = button.getText();

            button.setAction(action);
            button.setText(text);
        }
    }

    public static JCheckBox fixCheckboxLeftGap(JCheckBox checkbox) {
        Insets insets = checkbox.getBorder().getBorderInsets(checkbox);
        checkbox.setBorder(BorderFactory.createEmptyBorder(insets.top, 0, insets.bottom, insets.right));
        return checkbox;
    }

    /**
     * Installs a new opaque glass pane whose GridBagLayout centers the panel, and makes it
     * visible. The previous glass pane is returned so the caller can restore it with setGlassPane.
     */
    public static Component showProgressPanelInGlassPane(JPanel panel, JRootPane rootPane) {
        JPanel glassPane = new JPanel();
        glassPane.setLayout(new GridBagLayout());
        glassPane.add(panel);
        glassPane.setOpaque(true);

        Component oldGlassPane = rootPane.getGlassPane();
        rootPane.setGlassPane(glassPane);
        rootPane.getGlassPane().setVisible(true);

        return oldGlassPane;
    }

    /**
     * A shortcut starting with "command " is parsed without the prefix and then given the platform
     * menu-shortcut modifier as well. Example: "command S" becomes S with that modifier. An
     * unparsable remainder makes getKeyStroke return null, and the next line throws.
     */
    public static void installShortcutAction(String shortcut, Action action, JPanel panel, int whenCondition) {
        InputMap inputMap = panel.getInputMap(whenCondition);
        ActionMap actionMap = panel.getActionMap();

        KeyStroke keyStroke;

        String prefix = "command ";

        if (shortcut.startsWith(prefix)) {
            KeyStroke basic = KeyStroke.getKeyStroke(shortcut.substring(prefix.length()));

            keyStroke = KeyStroke.getKeyStroke(basic.getKeyCode(),
                    basic.getModifiers() | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        } else {
            keyStroke = KeyStroke.getKeyStroke(shortcut);
        }

        // Both maps are keyed by action.toString(), so two actions with equal strings overwrite
        // each other's binding on this panel.
        inputMap.put(keyStroke, action.toString());
        actionMap.put(action.toString(), action);
    }

    /**
     * Moves frame so that its center matches shouldBeCentered's center. Example: an outer window
     * at (100, 50) sized 800x600 and a frame of 400x300 give offsets 200 and 150, so the frame
     * goes to (300, 200).
     */
    public static void centerRelativeTo(Window shouldBeCentered, Window frame) {
        int w = (shouldBeCentered.getWidth() - frame.getWidth())/2;
        int h = (shouldBeCentered.getHeight() - frame.getHeight())/2;
        frame.setLocation(w + shouldBeCentered.getX(), h + shouldBeCentered.getY());
    }

    /**
     * Each item is labelled by toString, and the listener receives a new ActionEvent whose source
     * is the enum constant, so e.getSource() tells which one was picked.
     */
    public static <E extends Enum> JPopupMenu createMenu(E[] selectables, ActionListener actionListener) {
        JPopupMenu menu = new JPopupMenu();

        for (E selectable : selectables) {
            JMenuItem item = new JMenuItem(selectable.toString());

            item.addActionListener((e) -> actionListener.actionPerformed(new ActionEvent(selectable, 0, "")));
            menu.add(item);
        }

        return menu;
    }

    /**
     * Hides the overlay while the component has focus. On focus loss it shows the overlay when the
     * text is not empty, and always for components that are not text components.
     */
    public static void installOverlayFocusListener(DefaultOverlayable overlayable) {
        overlayable.getActualComponent().addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                overlayable.setOverlayVisible(false);
            }

            @Override
            public void focusLost(FocusEvent e) {
                boolean visible = true;

                if (overlayable.getActualComponent() instanceof JTextComponent)
                    visible = !((JTextComponent) overlayable.getActualComponent()).getText().isEmpty();

                overlayable.setOverlayVisible(visible);
            }
        });
    }

    /**
     * Does nothing when no text component can be found. Otherwise every document change sets the
     * overlay visible exactly when the text is empty.
     */
    public static void installOverlayChangeListener(DefaultOverlayable overlayable) {
        getOverlayableTextComponent(overlayable).ifPresent(jtf -> {
            installChangeListener(jtf, (text) -> overlayable.setOverlayVisible(text.isEmpty()));
        });
    }

    /**
     * Resolves the text component from a scroll pane's view, the component itself, or a
     * MyEditableCombobox's editor. The casts throw if the view or editor is not a JTextComponent,
     * and any other component yields an empty Optional.
     */
    private static Optional<JTextComponent> getOverlayableTextComponent(DefaultOverlayable overlayable) {
        JTextComponent jtf = null;

        if (overlayable.getActualComponent() instanceof JScrollPane) {
            jtf = (JTextComponent) ((JScrollPane) overlayable.getActualComponent()).getViewport().getView();
        }

        if (overlayable.getActualComponent() instanceof JTextComponent) {
            jtf = ((JTextComponent) overlayable.getActualComponent());
        } else if (overlayable.getActualComponent() instanceof MyEditableCombobox) {
            jtf = ((JTextComponent)((MyEditableCombobox) overlayable.getActualComponent()).getEditor().getEditorComponent());
        }

        return Optional.ofNullable(jtf);
    }

    /**
     * The same inset on all four sides; the two-argument form uses inset for top and bottom and
     * side for left and right.
     */
    public static Border emptyBorder(int inset) {
        return emptyBorder(inset, inset);
    }

    public static Border emptyBorder(int inset, int side) {
        return BorderFactory.createEmptyBorder(inset, side, inset, side);
    }

    public static JMenuItem menuItem(String text, Runnable fn) {
        JMenuItem item = new JMenuItem(text);

        item.addActionListener(e -> fn.run());

        return item;
    }

    public static JMenuItem menuItem(ImageIcon icon, String text, Runnable fn) {
        JMenuItem item = menuItem(text, fn);

        item.setIcon(icon);

        return item;
    }

    /**
     * Emits through MyTextField.onChange for each change after subscription and never completes.
     * Subscribing off the event dispatch thread fails with IllegalStateException. Unsubscribing
     * removes the document listener on the event dispatch thread.
     */
    public static Observable<String> observeChanges(MyTextField field) {
        return Observable.create(subscriber -> {
            if (SwingUtilities.isEventDispatchThread()) {
                DocumentListener l = field.onChange(subscriber::onNext);

                subscriber.add(unsubscribeInEventDispatchThread(() -> {
                    field.getDocument().removeDocumentListener(l);
                }));

            } else {
                throw new IllegalStateException(
                        "Need to run in the event dispatch thread, but was " + Thread.currentThread());
            }

        });
    }

    /**
     * Runs the action at once when already on the event dispatch thread. Otherwise it schedules
     * the action on a SwingScheduler worker and releases that worker after the action has run, so
     * the returned subscription does not wait for it.
     */
    public static Subscription unsubscribeInEventDispatchThread(Action0 unsubscribe) {
        return Subscriptions.create(() -> {
            if (SwingUtilities.isEventDispatchThread()) {
                unsubscribe.call();
            } else {
                Scheduler.Worker w = SwingScheduler.getInstance().createWorker();

                w.schedule(() -> {
                    unsubscribe.call();
                    w.unsubscribe();
                });
            }
        });
    }

    /**
     * The scroll pane's border becomes 3 pixels of padding around its current border. The returned
     * dashed orange border wraps the same original border and is 3 pixels thick, so swapping the
     * two borders does not shift the table.
     */
    public static Border installDropTargetBorder(MyTable table) {
        Border dropBorder = BorderFactory.createDashedBorder(Color.ORANGE, 3, 7, 3, true);

        Border padding = Swing.emptyBorder(3);

        Border border = table.getScrollPane().getBorder();

        CompoundBorder result = BorderFactory.createCompoundBorder(dropBorder, border);

        table.getScrollPane().setBorder(BorderFactory.createCompoundBorder(padding, border));

        return result;
    }

    /**
     * Receives the whole current text after a change, not the inserted or removed part.
     */
    @FunctionalInterface
    public interface TextChangeListener {
        void textChanged(String newText);
    }

    /**
     * All three document events report the full text, so one replace that arrives as a removal
     * plus an insertion calls the listener twice, the first time with the text in between. The
     * returned listener lets the caller remove it.
     */
    public static DocumentListener installChangeListener(JTextComponent jtf, TextChangeListener listener) {
        DocumentListener documentListener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                listener.textChanged(jtf.getText());
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                listener.textChanged(jtf.getText());
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                listener.textChanged(jtf.getText());
            }
        };

        jtf.getDocument().addDocumentListener(documentListener);

        return documentListener;
    }


    /**
     * The Runnable removes this particular listener from the document, so a handler can stop
     * listening from inside its own callback.
     */
    @FunctionalInterface
    public interface RemovableTextChangeListener {
        void textChanged(String newText, Runnable removeListener);
    }

    /**
     * The removal callback captures this anonymous listener, so it removes exactly the listener
     * that was notified.
     */
    public static DocumentListener onTextChange(JTextComponent jtf, RemovableTextChangeListener listener) {

        Consumer<DocumentListener> remFn = l -> jtf.getDocument().removeDocumentListener(l);

        DocumentListener documentListener = new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                listener.textChanged(jtf.getText(), () -> remFn.accept(this));
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                listener.textChanged(jtf.getText(), () -> remFn.accept(this));
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                listener.textChanged(jtf.getText(), () -> remFn.accept(this));
            }
        };

        jtf.getDocument().addDocumentListener(documentListener);

        return documentListener;
    }

    /**
     * JPopupMenu.add(Action) makes one menu item per action, in argument order.
     */
    public static JPopupMenu createMenu(Action... actions) {
        JPopupMenu menu = new JPopupMenu();

        for (Action action : actions) {
            menu.add(action);
        }

        return menu;
    }

    /**
     * The text is cleared so only the combo-box arrow icon shows, and the size is fixed at 18 by
     * 17 pixels from the constants below.
     */
    public static JButton createLookupButton(String id, Object m) {
        JButton button = new JButton(Resources.getAction(id, m));
        button.setText(null);
        button.setIcon(new ComboBoxIcon(Color.BLACK));
        button.setMargin(new Insets(2,0,2,0));
        button.setFocusable(false);

        button.setPreferredSize(new Dimension(LOOKUP_BUTTON_WIDTH, LOOKUP_BUTTON_HEIGHT));

        return button;
    }

    public static final int LOOKUP_BUTTON_WIDTH = 18;
    public static final int LOOKUP_BUTTON_HEIGHT = 17;

    public static MyFlatButton lookupFlatButton(Runnable action) {
        return lookupFlatButton(Colors.GRAY_DARKER, action);
    }

    /**
     * Icon-only flat button fixed at 16 by 18 pixels.
     */
    public static MyFlatButton lookupFlatButton(Color color, Runnable action) {
        MyFlatButton button = MyFlatButton.flatIconButton(new ComboBoxIcon(color), "", action);
        button.setText(null);
        button.setPreferredSize(new Dimension(16, 18));

        return button;
    }

    public static JideButton closeIconButton(Runnable action) {
        return closeIconButton("", action);
    }

    /**
     * The icon is loaded from an absolute classpath path, so it does not depend on this class's
     * package.
     */
    public static MyFlatButton closeIconButton(String text, Runnable action) {
        return MyFlatButton.flatIconButton(new ImageIcon(
                Swing.class.getResource("/common/swing/component/resources/icons/close.png")
        ), text, action);
    }

    /**
     * Builds the menu through popupMenu, so null and "-" items become separators, then opens it 1
     * pixel below the component.
     */
    public static JPopupMenu showPopupMenu(JComponent component, JMenuItem... menuItems) {
        return showPopupMenu(popupMenu(menuItems), component);
    }

    public static JPopupMenu showPopupMenu(JPopupMenu menu, JComponent component) {
        menu.show(component, 0, component.getHeight() + 1);
        return menu;
    }

    /**
     * A null item, or an item whose text is exactly "-", is replaced by a separator and the item
     * itself is not added. The varargs overload below follows the same rule.
     */
    public static MyPopupMenu popupMenu(List<JMenuItem> items) {
        MyPopupMenu menu = new MyPopupMenu();

        items.forEach(i -> {
            if (i != null && !"-".equals(i.getText()))
                menu.add(i);
            else {
                menu.addSeparator();
            }
        });

        return menu;
    }

    public static MyPopupMenu popupMenu(JMenuItem... items) {
        MyPopupMenu menu = new MyPopupMenu();

        Stream.of(items).forEach(i -> {
            if (i != null && !"-".equals(i.getText()))
                menu.add(i);
            else {
                menu.addSeparator();
            }
        });

        return menu;
    }


    /**
     * Opens with its top on the component's last pixel row (height - 1), overlapping by 1 pixel,
     * unlike showPopupMenu which leaves a 1-pixel gap.
     */
    public static class MyPopupMenu extends JPopupMenu {

        public void show(Component component) {
            super.show(component, 0, component.getHeight() - 1);
        }

    }


    /**
     * Example: 12 at base 14 gives 14 / 11 * 12 = 15.27, so the font size becomes 15.
     */
    public static void setScaledFontSize(JComponent component, int initialFontSize, int baseFontSize) {
        component.setFont(component.getFont().deriveFont((float) scaleByFontSize(initialFontSize, baseFontSize)));
    }

    public static void setFontSize(JComponent component, float fontSize) {
        component.setFont(component.getFont().deriveFont(fontSize));
    }

    /**
     * mouseClicked fires only when press and release happen at the same spot, and it reacts to any
     * mouse button.
     */
    public static <T extends Component> T onClick(T component, Runnable clickHandler) {
        component.addMouseListener(mouseClick(clickHandler));
        return component;
    }

    public static MouseAdapter mouseClick(Runnable action) {
        return new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                action.run();
            }
        };
    }

    /**
     * Like mouseClick but only for the right button.
     */
    public static MouseAdapter mouseRightButtonClick(Runnable action) {
        return new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e))
                    action.run();
            }
        };
    }

    /**
     * Fires on press for any mouse button, before release.
     */
    public static MouseAdapter mousePressed(Runnable action) {
        return new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                action.run();
            }
        };
    }

    /**
     * Null-safe. Invalidates and validates so the component is laid out again, then schedules a
     * repaint.
     */
    public static void repaint(JComponent component) {
        if (component == null)
            return;

        component.invalidate();
        component.validate();
        component.repaint();
    }

    public static IconProvider iconProvider(Class resCls, String dir) {
        return new IconProvider(resCls, dir);
    }

    /**
     * Loads icons relative to resClass, with dir prepended as is, so dir needs its own trailing
     * slash. Example: dir "icons/" and "a.png" resolve to icons/a.png.
     */
    public static class IconProvider {

        private final Class resClass;
        private final String dir;

        public IconProvider(Class resClass, String dir) {
            this.resClass = resClass;
            this.dir = dir;
        }

        public ImageIcon icon(String fName) {
            return new ImageIcon(resClass.getResource(dir + fName));
        }

    }

    /**
     * Handlers are read when the completion runs, not when listen is called, so they must be set
     * before the future completes. If an already completed future is passed while on the event
     * dispatch thread, the default no-op handlers run at once.
     */
    public static <T> FutureCompletion<T> listen(CompletableFuture<T> future) {
        FutureCompletion<T> completion = new FutureCompletion<T>();

        future.whenComplete((value, error) -> {
            if (error == null)
                completion.success(value);
            else
                completion.failure(error);
        });

        return completion;
    }

    public static class FutureCompletion<T> {

        /**
         * No-op defaults, so an outcome without a registered handler is dropped silently.
         */
        private Consumer<T> successHandler = val -> {};
        private Consumer<Throwable> failureHandler = err -> {};

        /**
         * Replaces any earlier handler instead of adding to it; the same holds for onFailure.
         */
        public FutureCompletion<T> onSuccess(Consumer<T> successHandler) {
            this.successHandler = successHandler;
            return this;
        }

        public FutureCompletion<T> onFailure(Consumer<Throwable> failureHandler) {
            this.failureHandler = failureHandler;
            return this;
        }

        /**
         * Runs the handler on the event dispatch thread, immediately if already on it and queued
         * otherwise.
         */
        public void success(T value) {
            ensureEDT(() -> successHandler.accept(value));
        }

        public void failure(Throwable error) {
            ensureEDT(() -> failureHandler.accept(error));
        }
    }

    /**
     * Runs fn on every focus loss, temporary ones included; focus gain is ignored.
     */
    public static void onFocusLost(JTextComponent component, Runnable fn) {
        component.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {

            }

            @Override
            public void focusLost(FocusEvent e) {
                fn.run();
            }
        });
    }

    /**
     * Places a grayed label at the top-left corner, offset by its preferred height minus 1. Its
     * width follows comp on each resize, and it is shown and hidden together with comp.
     */
    public static DefaultOverlayable addTopLabel(String text, JComponent comp) {
        MyLabel label = MyLabel.create(text).grayed();

        if (!comp.isVisible())
            label.setVisible(false);

        setSameSize(comp, label);

        comp.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                setSameSize(comp, label);
            }

            @Override
            public void componentShown(ComponentEvent e) {
                label.setVisible(true);
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                label.setVisible(false);
            }
        });

        DefaultOverlayable overlayable = new DefaultOverlayable(comp, label, SwingConstants.NORTH_WEST);

        overlayable.setOverlayLocationInsets(new Insets(label.getPreferredSize().height - 1, 0, 0, 0));

        return overlayable;
    }

    /**
     * Uses comp's actual width once it is laid out and its preferred width while the actual width
     * is still 0. Only the label's preferred width changes; its height is kept.
     */
    public static void setSameSize(JComponent comp, JComponent label) {
        int width = comp.getSize().width != 0 ? comp.getSize().width : comp.getPreferredSize().width;

        label.setPreferredSize(new Dimension(width, label.getPreferredSize().height));
    }

}
