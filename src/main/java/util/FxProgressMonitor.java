package util;

import java.awt.BorderLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import foxtrot.Job;
import foxtrot.Worker;

/**
 * Progress dialog for a long foxtrot job: run(job) shows it, runs the job off the event thread
 * while events keep being pumped, and closes it. The job reports with add() and setMessage()
 * and polls isTaskInterrupted(), which turns true when the user presses "Отмена".
 */
public class FxProgressMonitor {
	private final boolean cancelSupported;
	private volatile String message;
	private volatile int maxValue;
	private volatile int value;
	private volatile boolean countProgress;
	private volatile boolean interrupted;

	private JDialog dialog;
	private JLabel messageLabel;
	private JProgressBar progressBar;

	public FxProgressMonitor(String message, boolean cancelSupported) {
		this.message = message;
		this.cancelSupported = cancelSupported;
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
		update();
	}

	/**
	 * Shows "done / total" on the bar.
	 */
	public void setCountProgress(boolean countProgress) {
		this.countProgress = countProgress;
		update();
	}

	public void setMessage(String message) {
		this.message = message;
		update();
	}

	public void add() {
		value++;
		update();
	}

	public boolean isTaskInterrupted() {
		return interrupted;
	}

	/**
	 * Outside the event thread (a job nested in another) the job simply runs in the calling
	 * thread.
	 */
	public Object run(Job job) {
		if (!SwingUtilities.isEventDispatchThread()) {
			return job.run();
		}
		show();
		try {
			return Worker.post(job);
		} finally {
			close();
		}
	}

	public void close() {
		onEventThread(() -> {
			if (dialog != null) {
				dialog.dispose();
				dialog = null;
			}
		});
	}

	private void show() {
		Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		dialog = new JDialog(owner, message);
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		messageLabel = new JLabel(message);
		progressBar = new JProgressBar();
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(messageLabel, BorderLayout.NORTH);
		panel.add(progressBar, BorderLayout.CENTER);
		if (cancelSupported) {
			JButton cancel = new JButton("Отмена");
			cancel.addActionListener(e -> {
				interrupted = true;
				cancel.setEnabled(false);
			});
			panel.add(cancel, BorderLayout.EAST);
		}
		dialog.getContentPane().add(panel);
		refresh();
		dialog.pack();
		dialog.setSize(Math.max(dialog.getWidth(), 420), dialog.getHeight());
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}

	private void update() {
		onEventThread(this::refresh);
	}

	private void refresh() {
		if (dialog == null) {
			return;
		}
		messageLabel.setText(message);
		progressBar.setIndeterminate(maxValue <= 0);
		progressBar.setMaximum(Math.max(maxValue, 1));
		progressBar.setValue(Math.min(value, Math.max(maxValue, 1)));
		progressBar.setStringPainted(countProgress && maxValue > 0);
		if (countProgress && maxValue > 0) {
			progressBar.setString(value + " / " + maxValue);
		}
	}

	private static void onEventThread(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}
}
