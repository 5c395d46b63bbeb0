/*
 * Makes a panel inside a JideTabbedPane behave like a window for code written against Frame. Tab
 * selection stands in for activation, removal from the pane for disposal, and the tab title for
 * the window title. Window listeners live in a private list and are fired from the panel's
 * componentShown event: windowActivated on every showing, and windowOpened only on the first.
 * Window-only settings such as icon, state and close operation are ignored.
 */
package common.forms.frame;

import com.jidesoft.swing.JideTabbedPane;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FocusTraversalPolicy;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class TabFrame extends JPanel implements Frame {
    private JideTabbedPane pane;

    /**
     * Listeners registered through addWindowListener; no Swing window fires them, only the
     * componentShown handler below.
     */
    private List<WindowListener> windowListeners = new ArrayList<WindowListener>();

    /**
     * Set on the first showing, so windowOpened fires once per panel.
     */
    private boolean alreadyShown;

    public TabFrame(final JideTabbedPane pane) {
        this.pane = pane;
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                // The event source is the window enclosing the pane; if the pane is not yet in a
                // window, no listener is called.
                Window win= SwingUtilities.getWindowAncestor(pane);

                if (win != null) {
                    WindowEvent windowEvent = new WindowEvent(win, 0);

                    for (WindowListener windowListener : windowListeners) {
                        windowListener.windowActivated(windowEvent);
                    }

                    if (!alreadyShown) {
                        alreadyShown = true;

                        for (WindowListener windowListener : windowListeners) {
                            windowListener.windowOpened(windowEvent);
                        }
                    }
                }
            }
        });

        this.pane.add(this);
    }

    @Override
    public void addWindowListener(WindowListener windowAdapter) {
        // A listener that is already registered is ignored, so it is never notified twice.
        if (!windowListeners.contains(windowAdapter)) {
            windowListeners.add(windowAdapter);
        }
    }

    @Override
    public void removeWindowListener(WindowListener windowAdapter) {
        if (windowListeners.contains(windowAdapter)) {
            windowListeners.remove(windowAdapter);
        }
    }

    @Override
    public WindowListener[] getWindowListeners() {
        return windowListeners.toArray(new WindowListener[windowListeners.size()]);
    }

    @Override
    public boolean isActive() {
        return pane.getSelectedComponent() == this;
    }

    @Override
    public void setLocationRelativeTo(Component c) {

    }

    @Override
    public void toFront() {
        pane.setSelectedComponent(this);
    }

    @Override
    public void dispose() {
        // After removal, a ComponentEvent with this panel as source is posted, and the event queue
        // later dispatches it to the panel's component listeners.
        pane.remove(this);

        ComponentEvent event = new ComponentEvent(this, 103);

        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
    }

    @Override
    public Container getContentPane() {
        return this;
    }

    @Override
    public int getExtendedState() {
        return 0;
    }

    @Override
    public void setIconImage(Image image) {

    }

    @Override
    public int getState() {
        return 0;
    }

    @Override
    public void setExtendedState(int stateNormal) {

    }

    @Override
    public void setState(int i) {

    }

    @Override
    public void setUndecorated(boolean b) {

    }

    @Override
    public void setTitle(String message) {
        pane.setTitleAt(getIndex(), message);
    }

    /**
     * Returns this panel's tab position, or -1 once it has left the pane; setTitle and getTitle
     * pass the value on unchecked, so they need the panel to still be a tab.
     */
    private int getIndex() {
        int index = -1;

        for (int i = 0; i < pane.getTabCount(); i++) {
            if (pane.getComponentAt(i) == this) {
                index = i;

                break;
            }
        }

        return index;
    }

    @Override
    public String getTitle() {
        return pane.getTitleAt(getIndex());
    }

    @Override
    public void setDefaultCloseOperation(int exitOnClose) {

    }

    @Override
    public void setJMenuBar(JMenuBar menuBar) {

    }

    @Override
    public void setResizable(boolean resizable) {

    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);

        // Selects this tab only when the pane has a valid selection on another component and this
        // panel is one of the pane's children; for example, with 3 children and index 1 selected,
        // showing child 2 selects it.
        if (visible && pane.getComponentCount() > 0 && pane.getSelectedIndex() < pane.getComponentCount() &&
                pane.getSelectedIndex() != -1 && pane.getSelectedComponent() != this && containedInPane()) {
            pane.setSelectedComponent(this);
        }
    }

    private boolean containedInPane() {
        boolean contained = false;

        for (int i = 0; i < pane.getComponentCount(); i++) {
            if (pane.getComponent(i) == this) {
                contained = true;

                break;
            }
        }

        return contained;
    }

    @Override
    public void setCursor(Cursor cursor) {
        super.setCursor(cursor);
    }

    @Override
    public void setFocusTraversalPolicy(FocusTraversalPolicy ftp) {
        // A container's traversal policy only applies when it is a focus cycle root, so the panel
        // becomes one first.
        if (!isFocusCycleRoot()) {
            setFocusCycleRoot(true);
        }

        super.setFocusTraversalPolicy(ftp);
    }
}
