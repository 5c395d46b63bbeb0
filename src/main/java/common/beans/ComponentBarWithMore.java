/*
 * Adds a toggle button, placed in its own bar to the east of a wrapped component bar, that lists
 * the bar's clipped components in a popup menu. Each time the wrapped bar is resized, the button
 * shows itself only when the bar's last component does not fit. A click collects every component
 * from the first clipped one onwards into a new popup. Closing the popup deselects the button
 * again.
 */
package common.beans;

import common.swing.form.ComponentBar;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Adds a button to a toolbar, which displays remaining components of the
 * toolbar in a {@link JPopupMenu}, in case there is not enough space for them.
 */
public class ComponentBarWithMore extends JToggleButton implements ActionListener {
    private ComponentBar toolbar;
    
    /**
     * Private, so instances come only from wrap, which puts the button outside the bar it watches.
     */
    private ComponentBarWithMore(ComponentBar toolbar) {
        super(new ImageIcon(ComponentBarWithMore.class.getResource("resources/more.gif")));
        this.toolbar = toolbar;
        addActionListener(this);
        setFocusPainted(false);
        
        toolbar.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Only the last component is tested: once it fits, every component before it fits
                // too.
                setVisible(!isVisible(toolbar.getComponent(toolbar.getComponentCount()-1), null));
            }
        });
    }
    
    private boolean isVisible(Component c, Rectangle visibleRect) {
        if (visibleRect == null)
            visibleRect = toolbar.getVisibleRect();
        // A component counts as visible only when its right edge fits; with x 180, width 30 and
        // visible width 200, the edge is 210, so it is clipped.
        return c.getLocation().x+c.getWidth() <= visibleRect.getWidth();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Component[] components = toolbar.getComponents();
        Rectangle visibleRect = toolbar.getVisibleRect();
        for (int i=0; i < components.length; i++) {
            if (!isVisible(components[i], visibleRect)) {
                JPopupMenu menu = new JPopupMenu();
                // This loop reuses i, so all components after the first clipped one go into the
                // menu and the outer loop then ends.
                for (; i < components.length; i++) {
                    if (components[i] instanceof AbstractButton) {
                        AbstractButton button = (AbstractButton) components[i];
                        // Buttons without an Action are skipped, because the menu item is built
                        // from the Action.
                        if (button.getAction() != null)
                            menu.add(button.getAction());
                    }
                    else if (components[i] instanceof JSeparator)
                        menu.addSeparator();
                }
                menu.addPopupMenuListener(new PopupMenuListener() {
                    @Override
                    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}
                    
                    @Override
                    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                        // Resets the toggle state whenever the popup closes, however it was
                        // dismissed.
                        setSelected(false);
                    }
                    
                    @Override
                    public void popupMenuCanceled(PopupMenuEvent e) {}
                });
                // Opens the popup just below the button.
                menu.show(this, 0, getHeight());
            }
        }
    }
    
    /**
     * Returns a new panel wrapping the specified component bar and the more
     * button.
     */
    public static JComponent wrap(ComponentBar bar) {
        ComponentBar moreBar = new ComponentBar();
        moreBar.addFixed(new ComponentBarWithMore(bar));
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(bar, BorderLayout.CENTER);
        panel.add(moreBar, BorderLayout.EAST);
        return panel;
    }
}
