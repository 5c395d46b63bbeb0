/*
 * Keeps pending notifications in a first-in, first-out deque and shows at most one window at a
 * time. add enqueues and calls showNext only when nothing is on screen. Closing a window, by its
 * timer or by a click, disposes it and calls showNext for the following entry. The showing flag is
 * the state shared by add and this close chain; showNext sets it while a notification is on screen
 * and clears it once the deque is empty.
 */
package common.swing.notification;

import common.swing.component.MyLabel;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.Swing;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.Timer;

/**
 * Shows notifications one after another in the bottom right corner of the screen. Each stays for
 * its duration unless clicked; a click closes it and runs its action. Must be used on the event
 * dispatch thread.
 */
public class NotificationQueue {
    private static final int WIDTH = 300;
    private static final int SCREEN_MARGIN = 10;

    private final Deque<Notification> queue = new ArrayDeque<>();
    private boolean showing;

    private static final class Notification {
        final String title;
        final String text;
        final int duration;
        final Runnable onClick;

        Notification(String title, String text, int duration, Runnable onClick) {
            this.title = title;
            this.text = text;
            this.duration = duration;
            this.onClick = onClick;
        }
    }

    /**
     * @param duration time on screen in milliseconds
     */
    public void add(String title, String text, int duration, Runnable onClick) {
        queue.add(new Notification(title, text, duration, onClick));
        if (!showing) {
            showNext();
        }
    }

    private void showNext() {
        Notification n = queue.poll();
        // Clearing the flag when the deque runs dry lets the next add start a new chain.
        showing = n != null;
        if (n == null) {
            return;
        }

        JWindow window = new JWindow();
        window.setAlwaysOnTop(true);
        // The window never takes focus, so keyboard input stays with the window the user is
        // working in.
        window.setFocusableWindowState(false);

        FormBuilder b = new FormBuilder("fill:pref:grow");
        b.setBorder(BorderFactory.createEmptyBorder(8, 10, 10, 10));
        b.field(MyLabel.create(n.title).bold());
        b.setRowGap("4px");
        b.field(MyLabel.create("<html>" + n.text));
        JPanel panel = b.getPanel();
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Colors.GRAY_DARKER), panel.getBorder()));
        panel.setBackground(Colors.PALE_YELLOW);
        panel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        window.getContentPane().add(panel);
        window.pack();
        // pack sets the height from the laid-out content; only the width is then replaced by the
        // fixed WIDTH.
        window.setSize(new Dimension(WIDTH, window.getHeight()));

        // The maximum window bounds leave out areas such as a taskbar. For example, a 1920 x 1040
        // usable area at 0,0 and a 300 x 80 window put the window at (1610, 950).
        Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        window.setLocation(screen.x + screen.width - window.getWidth() - SCREEN_MARGIN,
                screen.y + screen.height - window.getHeight() - SCREEN_MARGIN);

        Timer timer = new Timer(n.duration, e -> close(window));
        timer.setRepeats(false);
        // A click stops the timer, then closes the window, which already brings up the next
        // notification, and only then runs the action.
        Swing.onClick(panel, () -> {
            timer.stop();
            close(window);
            n.onClick.run();
        });

        window.setVisible(true);
        // The timer starts only once the window is visible, so the full duration counts from when
        // it appears.
        timer.start();
    }

    private void close(JWindow window) {
        // A timer event already queued when the window was clicked must not close it twice.
        if (!window.isDisplayable()) {
            return;
        }
        window.dispose();
        showNext();
    }
}
