package common.swing.util;

import com.jidesoft.swing.JideTabbedPane;

import java.awt.Color;

/**
 * Flat tab colours: one background for the selected tab, another for the rest.
 */
public class TabColorProvider implements JideTabbedPane.ColorProvider {
    private final JideTabbedPane tabs;
    private final Color selectedBackground;
    private final Color background;

    public TabColorProvider(JideTabbedPane tabs, Color selectedBackground, Color background) {
        this.tabs = tabs;
        this.selectedBackground = selectedBackground;
        this.background = background;
    }

    @Override
    public Color getBackgroundAt(int index) {
        return index == tabs.getSelectedIndex() ? selectedBackground : background;
    }

    @Override
    public Color getForegroundAt(int index) {
        return tabs.getForegroundAt(index);
    }

    /**
     * 0.5 keeps the colour as it is, so tabs are painted without a gradient.
     */
    @Override
    public float getGradientRatio(int index) {
        return 0.5f;
    }
}
