/*
 * Builds a progress panel, made of a bar and an optional cancel button, that stands in for another
 * panel while a SwingWorker runs and hides again when the run ends. attach registers the shared
 * OldProgressListener on the worker; attachAndRun also resets the bar and starts the worker. In
 * normal mode the panel appears after timeToAppear milliseconds, and only if the run has not ended
 * by then. In smooth mode it appears at once, and a Swing timer moves the bar on a 0 to 1000 scale
 * at a speed derived from the worker's reported progress, firing success itself when the bar is
 * full. The listener calls back done() here, which records the end time, detaches and hides the
 * panel. A separate manual path (setProgress, prepareForFoxtrot, isCanceled) lets code outside a
 * SwingWorker push progress and poll for cancel.
 */
package beans.progress.old;

import com.jgoodies.forms.builder.ButtonBarBuilder;

import common.swing.Resources;
import common.swing.util.Swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import org.jdesktop.application.Action;

public class OldProgressManager implements DoneListener {

	private JPanel progressPanel = new JPanel();
	private JPanel progressStrut;
	private JProgressBar progressBar = new JProgressBar();
	private JButton cancelButton = new JButton();
	private boolean cancelSupported;
	private boolean startWithIndeterminate = true;

	/**
	 * The manager registers itself first, so its done() runs before any done listener added by the
	 * constructors or by addDoneListener.
	 */
	private OldProgressListener progressListener = new OldProgressListener(progressBar, this);

	private SwingWorker worker;
	/**
	 * Set only through prepareForFoxtrot's button handler; read by polling code such as
	 * ProgressMonitorInputStream.
	 */
	private boolean canceled;
	private int maxProgressValue;
	private int lastProgress;

	private long start;
	private long end;

	private JPanel replacedPanel;
	
	/**
	 * Delay in milliseconds before the panel appears in normal mode; 0 shows it immediately.
	 */
	private int timeToAppear = 1000;
	
	private boolean smoothProgress;
	
	/**
	 * Bar maximum in smooth mode; speeds are in these units per second.
	 */
	private static final int RESOLUTION = 1000;
	/**
	 * Timer period in milliseconds, so a speed of 100 adds 100 * 10 / 1000 = 1 unit per tick,
	 * which fills the bar in about 10 s; 10000 adds 100 units per tick and fills it in about 100
	 * ms.
	 */
	private static final int SAMPLING_RATE = 10;	
	private static final double MIN_SPEED = 100D;
	private static final double MAX_SPEED = 10000D;

	private Timer timer; 
	private int progress;
	private int time;
	private double speed = MIN_SPEED;
	private static final int DEFAULT_PROGRESS_BAR_WIDTH = 300;
	

	public OldProgressManager() {
		Swing.setWidth(progressBar, DEFAULT_PROGRESS_BAR_WIDTH);
	}

	public OldProgressManager(DoneListener doneListener) {
		this();
		progressListener.addDoneListener(doneListener);
	}

	public OldProgressManager(DoneListener doneListener, boolean cancelSupported) {
		this(doneListener);
		this.cancelSupported = cancelSupported;
	}

	/**
	 * Requires an attached worker. If the worker has already finished, done() is called directly
	 * to hide the panel, because cancelling a completed task has no effect.
	 */
	@Action
	public void cancel() {
		if (worker.isDone()) {
			done();
		}
		worker.cancel(true);
	}

	/**
	 * The cancel button gets its action only if cancel support was enabled before this call.
	 */
	public void attach(SwingWorker worker) {
		worker.addPropertyChangeListener(progressListener);
		this.worker = worker;
		if (cancelSupported)
			cancelButton.setAction(Resources.getAction("cancel", this));
	}

	public void attachAndRun(SwingWorker worker) {
		attach(worker);
		init();
		worker.execute();
	}

	/**
	 * Setting end equal to start marks the run as unfinished; the delayed-appear timer relies on
	 * that.
	 */
	private void init() {
		progressBar.setIndeterminate(startWithIndeterminate);
		progressBar.setValue(0);
		start = System.currentTimeMillis();
		end = start;
		if(smoothProgress) {
			appear();
			progress = 0;
			time = 0;
			// Resets speed to the MIN_SPEED value of 100.
			speed = 100;
			progressBar.setMaximum(RESOLUTION);
			progressListener.setProgress(0);
			
			// The timer is created once and reused on later runs.
			if (timer == null) {
				timer = new Timer (SAMPLING_RATE, new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						updateProgress();
					}
				});
			}
			timer.start();
		} else {
			if(timeToAppear == 0) {
				appear();
			} else {
				// This one-shot local timer shadows the field. Example: with a 1000 ms delay and a
				// job that ends after 400 ms, done() has already changed end, so the panel is
				// never shown.
				Timer timer = new Timer(timeToAppear, new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						if (end == start) appear();
					}
				});
				timer.setRepeats(false);
				timer.start();
			}
		}
	}

	private void appear() {
		progressPanel.setVisible(true);
		if (replacedPanel != null)
			replacedPanel.setVisible(false);
		if (progressStrut != null)
			progressStrut.setVisible(true);
	}

	/**
	 * Lays the bar, and the cancel button if supported, into the shared panel and leaves the panel
	 * hidden until appear() runs.
	 */
	public JPanel getProgressPanel() {
		createProgressPanel();
		return progressPanel;
	}

	private void createProgressPanel() {
		ButtonBarBuilder barBuilder = new ButtonBarBuilder(progressPanel);
		barBuilder.addGlue();
		barBuilder.addFixed(progressBar);
		if (cancelSupported) {
			barBuilder.addRelatedGap();
			barBuilder.addFixed(cancelButton);
		}
		barBuilder.addGlue();
		progressPanel.setVisible(false);
	}

	/**
	 * Created once on first call; it is hidden here and shown together with the progress panel.
	 */
	public JPanel getProgressStrut() {
		if (progressStrut == null) {
			progressStrut = (JPanel) Swing.setHeight(new JPanel(), 10);
		}
		progressStrut.setVisible(false);
		return progressStrut;
	}

	/**
	 * Reached through the listener after both success and cancel.
	 */
	public void done() {
		end = System.currentTimeMillis();
		detach();
		hide();
	}

	public void succeeded() {
	}

	public void cancelled() {
	}

	private void detach() {
		worker.removePropertyChangeListener(progressListener);
	}

	private void hide() {
		progressPanel.setVisible(false);
		if (replacedPanel != null)
			replacedPanel.setVisible(true);
		if (progressStrut != null)
			progressStrut.setVisible(false);
	}

	public void close() {
	}

	/**
	 * Returns 0 until done() has run, because init sets end equal to start.
	 */
	public long getTime() {
		return end - start;
	}

	/**
	 * Truncates toward zero, so 25 of 200 gives 12.5, which becomes 12. With target 0 the double
	 * division yields infinity, or NaN for 0/0, which the cast turns into Integer.MAX_VALUE or 0.
	 */
	public static int percent(int progress, int target) {
		return (int) (((double) progress / target) * 100);
	}

	public void setCancelSupported(boolean cancelSupported) {
		this.cancelSupported = cancelSupported;
	}

	public void setStartWithIndeterminate(boolean startWithIndeterminate) {
		this.startWithIndeterminate = startWithIndeterminate;
	}

	public void setProgress(int progress) {
		setProgress(progress, maxProgressValue);
	}

	/**
	 * The second argument is the total that progress is measured against. Off the event dispatch
	 * thread the update is queued onto it, because Swing components must be changed there.
	 */
	public void setProgress(final int progress, final int current) {
		if (SwingUtilities.isEventDispatchThread())
			internalSetProgress(progress, current);
		else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					internalSetProgress(progress, current);

				}
			});
		}
	}

	private void internalSetProgress(int progress, int current) {
		if (progressBar.isIndeterminate()) {
			progressBar.setIndeterminate(false);
		}

		this.lastProgress = progress;
		progressBar.setValue(percent(progress, current));
	}

	/**
	 * Synchronized because the flag is written on the event dispatch thread and read from a
	 * reading thread.
	 */
	public synchronized boolean isCanceled() {
		return canceled;
	}

	private synchronized void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	/**
	 * Each call adds another handler to the cancel button. It shows the panel directly, without
	 * appear(), so a replaced panel stays visible.
	 */
	public void prepareForFoxtrot() {
		setCanceled(false);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				setCanceled(true);
			}
		});
		progressBar.setIndeterminate(startWithIndeterminate);
		progressPanel.setVisible(true);
	}

	public void setMaxProgressValue(int maxProgressValue) {
		this.maxProgressValue = maxProgressValue;
	}

	public void addDoneListener(DoneListener doneListener) {
		progressListener.addDoneListener(doneListener);
	}

	public void addSucceededListener(SucceededListener succeededListener) {
		progressListener.addSucceededListener(succeededListener);
	}

	/**
	 * replacedPanel must not be null. The progress panel takes its preferred height so that
	 * swapping one for the other keeps the same height.
	 */
	public void setReplacedPanel(JPanel replacedPanel) {
		this.replacedPanel = replacedPanel;
		createProgressPanel();
		Swing.setHeight(progressPanel, (int) replacedPanel.getPreferredSize().getHeight());
	}

	public void setFixedWidth(int width) {
		Swing.setWidth(progressBar, width);
	}

	public void setTimeToAppear(int timeToAppear) {
		this.timeToAppear = timeToAppear;
	}

	/**
	 * Passes the flag on so the listener stops writing bar values and stops firing success itself.
	 */
	public void setSmoothProgress(boolean smoothProgress) {
		this.smoothProgress = smoothProgress;
		progressListener.setSmoothProgress(smoothProgress);
	}

	/**
	 * Runs on the event dispatch thread every tick. Because in smooth mode the listener does not
	 * fire success on DONE, the invokeLater call below is where success is signalled. The compound
	 * assignment truncates, so a 1.5-unit step adds 1.
	 */
	private void updateProgress() {
		time++;
		progress += getSpeed() * SAMPLING_RATE / 1000;
		progressBar.setValue(progress);
		if (progress >= RESOLUTION) {
			timer.stop();
			
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					progressListener.fireDone();
				}
			});
		}
	}

	/**
	 * currProgress is the worker's percentage scaled by 10 onto the 0 to 1000 bar scale. time
	 * counts ticks of 10 ms and is at least 1 here, so currProgress / time * 100 is units per
	 * second. Example: 30% after 150 ticks gives 300 / 150 * 100 = 200, that is 2 units per tick.
	 * The bar slows to the minimum when it is ahead of the real progress, rushes at the maximum
	 * once the worker reports 100%, otherwise follows the measured rate capped at the maximum, and
	 * crawls at the minimum when no progress has been reported yet.
	 */
	private double getSpeed() {
		int currProgress = progressListener.getProgress() * SAMPLING_RATE;
		double progressSpeed = (double) currProgress / time * 100;

		if (currProgress < progress && progressSpeed > MIN_SPEED) {
			this.speed = MIN_SPEED;
		} else if (currProgress >= RESOLUTION) {
			this.speed = MAX_SPEED;
		} else if (progressSpeed > 0) {
			if (progressSpeed <= MAX_SPEED) {
				this.speed = progressSpeed;
			} else {
				this.speed = MAX_SPEED;
			}
		} else {
			this.speed = MIN_SPEED;
		}
	
		return speed;
	}
	
	/**
	 * Advances the manual count by one against maxProgressValue.
	 */
	public void add() {
		setProgress(lastProgress + 1);
	}

	public void setSucceededListener(SucceededListener succeededListener) {
		progressListener.setSucceededListener(succeededListener);
	}

	public void smoothAndCancellable() {
		setCancelSupported(true);
		setSmoothProgress(true);
		setFixedWidth(300);
		setStartWithIndeterminate(false);
	}

}
