/*
 * Shows an image in a borderless, slightly translucent window with a bold status line over it,
 * reporting startup phases through StateIndicator. The image fills the content pane, while the
 * label sits in a transparent glass pane built with FormBuilder between two empty transparent
 * panels.
 */
package beans.window;

import com.jidesoft.swing.JideSwingUtilities;

import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.Swing;

import java.awt.BorderLayout;
import java.awt.Image;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXImagePanel;

/**
 * Заставка при запуске приложения, позволяющая отображать информацию о текущей
 * фазе запуска
 */
public class SplashWindow extends JWindow implements StateIndicator {

    JLabel stateLabel = new JLabel();

    /**
     * Indicator that discards every message, for use where a StateIndicator is needed but no
     * splash is shown.
     */
    public static class Stub implements StateIndicator {
        @Override
        public void setState(String message) {
        }
    }

    public SplashWindow(Image image) {
        JideSwingUtilities.setWindowOpacity(this, 0.9f);
        load(image);
    }

    private void load(Image image) {
        JXImagePanel imagePanel = new JXImagePanel();
        imagePanel.setImage(image);

        FormBuilder builder = new FormBuilder("fill:100dlu:grow");
        stateLabel.setForeground(Colors.PALE_GRAY);

        JPanel glue = new JPanel();
        glue.setOpaque(false);
        glue.setName("glue");
        builder.panel(glue);

        builder.compositeFieldSpan(1, 10, Swing.bold(stateLabel),
                FormBuilder.GLUE);

        JPanel bottomGlue = new JPanel();
        Swing.setHeight(bottomGlue, 1);
        bottomGlue.setOpaque(false);
        builder.panel(bottomGlue);

        JPanel glass = builder.getPanel();
        glass.setOpaque(false);
        setGlassPane(glass);
        // Swing glass panes are hidden by default, so without this the label would not appear over
        // the image.
        getGlassPane().setVisible(true);

        getContentPane().add(imagePanel, BorderLayout.CENTER);
        pack();
    }

    public void setScreenVisible(final boolean b) {
        // invokeLater lets this be called from a startup thread outside the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                setVisible(b);
            }
        });
    }

    @Override
    public void setState(String state) {
        stateLabel.setText(state);
    }
}
