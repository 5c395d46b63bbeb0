/*
 * Drives the progress display for a SwingWorker: run registers a ProgressBarUpdater and this
 * manager on the worker, resets state and starts it, then reacts to the worker's property events.
 * Progress events update the message label and carry out a pending user cancel, status events
 * refresh the description label, and the DONE state collects the result or exception and notifies
 * listeners. The bar and panel serve three displays configured beforehand: an embedded or overlay
 * panel, a glass-pane panel and a modeless dialog. Visibility of the panel, and of any component
 * it stands in for, follows the bar's own shown and hidden events.
 */
package beans.progress;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.jidesoft.swing.Overlayable;

import common.swing.Resources;
import common.swing.form.FormBuilder;
import common.swing.util.MySwingWorker;
import common.swing.util.OldResultListener;
import common.swing.util.Swing;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableFuture;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import org.jdesktop.application.Action;

public final class ProgressManager<T> implements PropertyChangeListener {
    private static final int DEFAULT_PROGRESS_BAR_WIDTH = 300;
    private static final int BORDER = 15;
    private final JPanel progressPanel = new JPanel();
    private final JProgressBar progressBar = new JProgressBar();
    /**
     * Works on the same bar as this manager: the updater sets value and visibility, and this class
     * reacts to the bar being shown or hidden.
     */
    private final ProgressBarUpdater progressBarUpdater = new ProgressBarUpdater(progressBar);
    private boolean cancelSupported;
    private boolean startWithIndeterminate = true;
    private String message;
    private JLabel messageLabel = new JLabel();
    /**
     * When true, init shows the panel at once and does not schedule the delayed bar display.
     */
    private boolean hideUntilProgressBegins;
    /**
     * Delay in milliseconds before the bar appears; zero shows it immediately.
     */
    private int timeToAppear = 0;
    /**
     * init sets start and end to the same time and only DONE handling changes end, so end == start
     * means the task is still running.
     */
    private long start;
    private long end;
    private String description;
    /**
     * Each listener here receives done with both result and exception;
     * setResultListener(OldResultListener) empties the list first.
     */
    private List<OldResultListener<T>> resultListeners = Lists.newArrayList();
    /**
     * Single listener told of success, failure or cancellation; unlike the list above it is also
     * called for a cancelled worker.
     */
    private ProgressListener<T> resultListener;
    /**
     * Hidden while the progress panel is visible and shown again when the panel hides.
     */
    private JComponent replacedComponent;
    /**
     * Set by the cancel action and reset by init; the worker itself is cancelled only when its
     * next progress event arrives.
     */
    private boolean cancelled;
    private JRootPane rootPanelOfGlassPane;
    private ProgressForm progressForm;
    /**
     * Glass pane in place before setupGlassPane, put back by hideGlassPane.
     */
    private Component oldGlassPane;
    /**
     * Created only by createProgressPanel when a description is set, so status events are ignored
     * otherwise.
     */
    private JLabel statusLabel;

    public static <T> ProgressManager<T> create() {
        return new ProgressManager<T>();
    }

    /**
     * The listener ties the panel to the bar: ProgressBarUpdater hides the bar when the task ends,
     * which hides the panel and restores the replaced component, while showing the bar shows the
     * panel unless the user has cancelled.
     */
    public ProgressManager() {
        Swing.setWidth(progressBar, DEFAULT_PROGRESS_BAR_WIDTH);
        progressBar.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                if (!cancelled) {
                    setProgressControlsVisible(true);
                }
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                setProgressControlsVisible(false);
            }
        });
        // Both start hidden; init makes them visible when a task runs.
        progressBar.setVisible(false);
        progressPanel.setVisible(false);
    }

    public ProgressManager setWidth(int width) {
        Swing.setWidth(progressBar, width);
        return this;
    }

    /**
     * Replaces every registered OldResultListener with this one.
     */
    public void setResultListener(OldResultListener listener) {
        if (this.resultListeners.size() > 0) {
            this.resultListeners.clear();
        }

        addResultListener(listener);
    }

    public void addResultListener(OldResultListener<T> listener) {
        this.resultListeners.add(listener);
    }

    public void removeResultListener(OldResultListener listener) {
        this.resultListeners.remove(listener);
    }

    /**
     * The replaced component, if any, always gets the opposite visibility, so it and the panel are
     * never shown together.
     */
    private void setProgressControlsVisible(boolean visible) {
        progressPanel.setVisible(visible);
        if (replacedComponent != null) {
            replacedComponent.setVisible(!visible);
        }
    }

    public void setStartWithIndeterminate(boolean startWithIndeterminate) {
        this.startWithIndeterminate = startWithIndeterminate;
    }

    public void hideUntilProgressBegins(boolean hideUntilProgressBegins) {
        this.hideUntilProgressBegins = hideUntilProgressBegins;
    }

    public ProgressManager enableCancel() {
        cancelSupported = true;
        return this;
    }

    public ProgressManager disableCancel() {
        cancelSupported = false;
        return this;
    }

    public void setTimeToAppear(int timeToAppear) {
        this.timeToAppear = timeToAppear;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Builds the centred panel and places it in the component's overlay layer at location 0.
     */
    public void attachPanelAsOverlay(Overlayable component) {
        JPanel overlayPanel = getProgressPanel();
        component.addOverlayComponent(overlayPanel);
        component.setOverlayLocation(overlayPanel, 0);
    }

    /**
     * Creates and returns a panel containing the progress bar.
     *
     * @return The panel created.
     * @see #createPanel()
     */
    public JPanel getProgressPanel() {
        createProgressPanel();
        return progressPanel;
    }

    /**
     * Lays out the compact panel used in the glass pane: the message label above the bar and, with
     * cancel enabled, a second column holding the cancel button on the next row. It forces
     * indeterminate start and hide-until-progress, so those setters have no effect on glass-pane
     * runs.
     */
    public JPanel createPanel() {
        startWithIndeterminate = true;
        hideUntilProgressBegins = true;

        FormBuilder builder = new FormBuilder(
                "fill:pref" + (cancelSupported ? ", 5px, pref" : ""));

        builder.setPanel(progressPanel);
        builder.compositeField(messageLabel);
        builder.setRowGap("2px");
        builder.field(progressBar);

        if (cancelSupported) {
            JButton cancelButton = new JButton(Resources.getAction("cancel", this));
            cancelButton.setCursor(Cursor.getDefaultCursor());
            Swing.clipToCombobox(cancelButton);
            builder.nextColumn();
            builder.nextRow();
            builder.field(cancelButton);
        }
        return builder.getPanel();
    }

    private void createProgressPanel() {
        // Flexible glue on both sides centres a bar column between 300 and 600 px wide, followed
        // by a 4dlu gap and a column for the cancel button.
        FormBuilder builder = new FormBuilder("$glue, 0px, fill:[300px,pref,600px], 4dlu, pref, 0px, $glue");

        builder.setBorder(BorderFactory.createEmptyBorder());
        builder.setPanel(progressPanel);
        builder.nextColumn();
        // An empty description counts as none: no status label is made and status events are
        // ignored.
        boolean hasDescription = description != null && !"".equals(description);
        if (hasDescription) {
            statusLabel = new JLabel(description);
            builder.compositeField(statusLabel);
            builder.setRowGap("2px");
        }
        builder.setFixedRowHeight();
        // Without a cancel button the bar spans two columns, taking over the gap and the unused
        // button column.
        builder.field(progressBar, cancelSupported ? 1 : 2);
        if (cancelSupported) {
            builder.nextColumn();
            // The extra row step is needed only when the description label was added above the
            // bar.
            if (hasDescription) {
                builder.nextRow();
            }
            builder.field(new JButton(Resources.getAction("cancel", this)));
        }

        // The return value is not needed because the builder lays out into progressPanel, set
        // above.
        builder.getPanel();
    }

    /**
     * A MySwingWorker's non-null start message replaces the label text; both listeners are
     * registered before init and execute, the updater first, so no event from the worker goes
     * unobserved.
     */
    public void run(SwingWorker worker) {
        if (worker instanceof MySwingWorker) {
            String startMessage = ((MySwingWorker) worker).getStartMessage();
            if (startMessage != null) {
                setStartMessage(startMessage);
            }
        }
        worker.addPropertyChangeListener(progressBarUpdater);
        worker.addPropertyChangeListener(this);

        // init must precede execute so cancelled, the bar and start/end are reset before the
        // worker can report anything.
        init();
        worker.execute();
    }

    /**
     * Resets per-run state and picks the display: glass pane and dialog if configured, then either
     * the panel right away or the bar after the timeToAppear delay.
     */
    private void init() {
        cancelled = false;
        // Showing the bar triggers its componentShown listener, which shows the panel.
        progressBar.setVisible(true);
        progressBar.setIndeterminate(startWithIndeterminate);
        progressBar.setValue(0);
        start = System.currentTimeMillis();
        end = start;
        setupGlassPane();
        showProgressForm();
        if (hideUntilProgressBegins) {
            if (messageLabel != null) {
                setProgressControlsVisible(true);
            }
        } else {
            showProgressBar();
        }
    }

    private void showProgressForm() {
        if (progressForm != null) {
            progressForm.setVisible(true);
        }
    }

    private void setupGlassPane() {
        if (rootPanelOfGlassPane != null)
            oldGlassPane = Swing.showProgressPanelInGlassPane(createPanel(), rootPanelOfGlassPane);
    }

    /**
     * With timeToAppear 500 and a task that finishes after 200 ms, DONE sets end first, so the
     * timer finds end != start and leaves the bar hidden.
     */
    private void showProgressBar() {
        if (timeToAppear == 0)
            progressBar.setVisible(true);
        else {
            Timer timer = new Timer(timeToAppear, new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    // only show the bar if the task has not finished yet
                    if (end == start) {
                        progressBar.setVisible(true);
                    }
                }
            });
            timer.setRepeats(false);
            timer.start();
        }
    }

    /**
     * Bound as the "cancel" action of the cancel buttons; it only records the request, and
     * propertyChange cancels the worker on its next progress event, so a worker that never reports
     * progress runs to completion.
     */
    @Action
    public void cancel() {
        cancelled = true;
    }

    /**
     * returns the percent complete given a value and a maximum value
     *
     * @param value the current progress value
     * @param max   the maximum value
     * @return the percent complete
     */
    public static int percent(int value, int max) {
        // Truncates toward zero: percent(1, 3) is 33 and percent(45, 60) is 75. With max 0, value
        // 0 gives NaN and so 0, while other values give an infinity that casts to
        // Integer.MAX_VALUE or Integer.MIN_VALUE.
        return (int) ((value / (double) max) * 100);
    }

    /**
     * Receive status/progress notifications from the SwingWorker
     *
     * @param e Notification data from the SwingWorker
     */
    public void propertyChange(PropertyChangeEvent e) {
        // A cancelled worker only notifies the ProgressListener and returns, so the glass pane,
        // dialog and OldResultListeners are not touched in that case.
        if (e.getNewValue() == SwingWorker.StateValue.DONE
                || e.getNewValue() == javax.swing.SwingWorker.StateValue.DONE) {
            if (e.getSource() instanceof SwingWorker) {
                if (((SwingWorker) e.getSource()).isCancelled()) {
                    fireCancelled();
                    return;
                }
            } else if (e.getSource() instanceof javax.swing.SwingWorker
                    && ((javax.swing.SwingWorker) e.getSource()).isCancelled()) {
                fireCancelled();
                return;
            }

            T result = null;
            Exception exception = null;
            try {
                //noinspection unchecked
                result = (T) ((RunnableFuture) e.getSource()).get();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            } catch (ExecutionException e1) {
                // Only an Exception cause reaches listeners; an Error cause, like an interrupt, is
                // printed and leaves both result and exception null, which listeners see as
                // success with a null result.
                if (e1.getCause() instanceof Exception) {
                    exception = (Exception) e1.getCause();
                } else {
                    e1.printStackTrace();
                }
            } catch (Exception ex) {
                exception = ex;
            }

            setProgressControlsVisible(false);
            // From here on a pending delayed-show timer no longer shows the bar.
            end = System.currentTimeMillis();

            fireDone(result, exception);
        } else if ("status".equals(e.getPropertyName()) && statusLabel != null) {
            if (e.getNewValue() instanceof String) {
                String status = (String) e.getNewValue();
                statusLabel.setText(status);
            }
        } else if ("progress".equals(e.getPropertyName())) {
            // A message set with setMessage replaces the label text on every progress event;
            // without one, the first positive progress replaces the start message with a single
            // space.
            if (message != null) {
                messageLabel.setText(message);
            }
            if (e.getSource() instanceof SwingWorker) {
                SwingWorker sw = (SwingWorker) e.getSource();

                if (sw.getProgress() > 0 && message == null) {
                    messageLabel.setText(" ");
                }
                // Carries out a cancel requested through the cancel action: cancel(true) may
                // interrupt the running worker, and the panel and dialog are hidden at once.
                if (cancelled && !sw.isCancelled()) {
                    sw.cancel(true);
                    setProgressControlsVisible(false);
                    hideProgressForm();
                }
            } else if (e.getSource() instanceof javax.swing.SwingWorker) {
                javax.swing.SwingWorker sw = (javax.swing.SwingWorker) e.getSource();

                if (sw.getProgress() > 0 && message == null) {
                    messageLabel.setText(" ");
                }
                if (cancelled && !sw.isCancelled()) {
                    sw.cancel(true);
                    setProgressControlsVisible(false);
                    hideProgressForm();
                }
            }
        }
    }

    /**
     * Only the ProgressListener hears of cancellation; OldResultListeners get no call.
     */
    private void fireCancelled() {
        if (resultListener != null) {
            resultListener.cancelled();
        }
    }

    /**
     * Hides the glass pane and dialog before any listener runs, then calls each OldResultListener
     * with both values and finally the ProgressListener with one of them. Looping over a copy lets
     * a listener add or remove listeners during the loop.
     */
    private void fireDone(T result, Exception exception) {
        hideGlassPane();
        hideProgressForm();
        for (OldResultListener<T> resultListener : ImmutableList.copyOf(this.resultListeners)) {
            resultListener.done(result, exception);
        }

        if (this.resultListener != null) {
            // A null exception counts as success even when the result is null.
            if (exception == null) {
                this.resultListener.successful(result);
            } else {
                this.resultListener.failed(exception);
            }
        }
    }

    /**
     * The dialog is disposed and forgotten, so it appears for one run only; setShowProgressInForm
     * must be called again before the next run.
     */
    private void hideProgressForm() {
        if (progressForm == null)
            return;
        progressForm.setVisible(false);
        progressForm.dispose();
        progressForm = null;
    }

    /**
     * Puts back the glass pane saved by setupGlassPane.
     */
    private void hideGlassPane() {
        if (rootPanelOfGlassPane == null)
            return;
        rootPanelOfGlassPane.getGlassPane().setVisible(false);
        rootPanelOfGlassPane.setGlassPane(oldGlassPane);
    }

    public JProgressBar getProgressBar() {
        return progressBar;
    }

    public void setReplacedComponent(JComponent component) {
        replacedComponent = component;
    }

    public void setResultListener(ProgressListener<T> resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * ProgressBarUpdater fills the bar to this maximum when the task ends without cancellation.
     */
    public void setMaximum(int maximum) {
        progressBar.setMaximum(maximum);
    }

    /**
     * The glass-pane panel itself is built at run time by setupGlassPane.
     */
    public void setShowProgressInGlassPane(JRootPane rootPanelOfGlassPane, String startMessage) {
        this.rootPanelOfGlassPane = rootPanelOfGlassPane;
        setStartMessage(startMessage);
    }

    public void setShowProgressInGlassPane(JRootPane rootPanelOfGlassPane) {
        this.rootPanelOfGlassPane = rootPanelOfGlassPane;
    }

    /**
     * Sets the message shown in the message label on each progress update.
     *
     * @param message message to be displayed with the progress bar.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Shown until progress events begin; then replaced by the setMessage text, or by a space once
     * progress is positive.
     */
    public void setStartMessage(String startMessage) {
        messageLabel.setText(startMessage);
    }

    /**
     * The panel is laid out here, so the description and cancel settings must be made before this
     * call. A null parent or one that is not a Frame fails the precondition with
     * IllegalArgumentException.
     */
    public void setShowProgressInForm(Window parent, String title) {
        Preconditions.checkArgument(parent instanceof Frame);
        progressForm = new ProgressForm((Frame) parent, title);
        progressForm.createLayout(getProgressPanel());
        Swing.centerRelativeTo(parent, progressForm);
    }

    /**
     * Uses the window containing parent; a component in no window gives null and fails the
     * precondition.
     */
    public void setShowProgressInForm(Component parent, String title) {
        setShowProgressInForm(SwingUtilities.getWindowAncestor(parent), title);
    }
}
