/*
 * Mirrors a SwingWorker's progress and state events onto one progress bar: progress events leave
 * indeterminate mode, reveal the bar and set its value, and the DONE state either hides the bar at
 * once after a cancel or fills it and hides it after a one-second delay.
 */
package beans.progress;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.Timer;

public class ProgressBarUpdater implements PropertyChangeListener {
    private final JProgressBar progressBar;
    private static final int DELAY_BEFORE_HIDING = 1000;

    public ProgressBarUpdater(JProgressBar bar) {
        progressBar = bar;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if ("progress".equals(evt.getPropertyName())) {
            // SwingWorker keeps its progress property within 0 to 100.
            int progress = (Integer) evt.getNewValue();
            if (progressBar != null) {
                if (progressBar.isIndeterminate()) {
                    progressBar.setIndeterminate(false);
                }
                // A progress of 0 keeps a hidden bar hidden; only a positive value shows it.
                if (progress > 0 && !progressBar.isVisible()) {
                    progressBar.setVisible(true);
                }
                progressBar.setValue(progress);
            }
        } else if (evt.getNewValue() == SwingWorker.StateValue.DONE) {
            boolean cancelled = ((javax.swing.SwingWorker) evt.getSource()).isCancelled();
            if (progressBar != null) {
                if (cancelled) {
                    progressBar.setVisible(false);
                } else {
                    progressBar.setValue(progressBar.getMaximum());
                    // A one-shot Swing timer, so the full bar stays visible for
                    // DELAY_BEFORE_HIDING milliseconds and is then hidden on the event thread.
                    hideProgressBarAfterDelay();
                }
            }
        }
    }

    private void hideProgressBarAfterDelay() {
        Timer timer = new Timer(DELAY_BEFORE_HIDING, new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                progressBar.setVisible(false);
            }
        });
        timer.setRepeats(false);
        timer.start();
    }
}
