/*
 * Shows an undecorated frame with a title label above the manager's progress panel and disposes of
 * itself when its worker ends. The window is the manager's done listener, so done() runs after
 * both success and cancel. show builds the window, attaches and starts the worker, then packs the
 * window and places it relative to the parent. main runs a demo worker that reports 10 to 100
 * percent over about 3.5 s.
 */
package beans.progress.old;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.HeadlessException;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class ProgressWindow extends JFrame implements DoneListener {

	/**
	 * The manager receives this window before the constructor body runs; at that point it only
	 * stores the reference.
	 */
	private OldProgressManager progressManager = new OldProgressManager(this);
	private Component parent;

	public ProgressWindow(String title, boolean cancelSupported, Component parent) throws HeadlessException {
		super(title);
		this.parent = parent;

		JLabel label = new JLabel();
		label.setText(title);

		progressManager.setCancelSupported(cancelSupported);
		// Closing this frame ends the whole application.
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setUndecorated(true);
		// Five columns with the content in the growing middle one, and two rows 2 dlu apart.
		PanelBuilder builder = new PanelBuilder(new FormLayout("fill:default:grow, 3px, left:default:grow, 3px, fill:default:grow",
				"pref,2dlu,pref"));
		CellConstraints cc = new CellConstraints();
		builder.add(label, cc.xy(3, 1));
		// The panel starts hidden; the manager shows it when the appear delay expires.
		builder.add(progressManager.getProgressPanel(), cc.xy(3, 3));
		JPanel panel = builder.getPanel();
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK, 1), BorderFactory.createEmptyBorder(10, 10,
				10, 10)));
		getContentPane().add(panel);
		setPreferredSize(new Dimension(450, 65));
	}

	/**
	 * The worker starts before the window is packed and shown by showWindow.
	 */
	public ProgressWindow(String title, boolean cancelSupported, Component parent, SwingWorker worker) throws HeadlessException {
		this(title, cancelSupported, parent);
		progressManager.attachAndRun(worker);
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ProgressWindow.show("Тест окна...", true, null, new SwingWorker<Object, Object>() {
					@Override
					protected Object doInBackground() throws Exception {
						// Each of the ten steps sleeps 350 ms and stops early if the worker was
						// cancelled.
						for (int i = 0; i < 10; i++) {
							if (isCancelled()) break;
							Thread.sleep(350);
							setProgress(10 + 10 * i);
						}
						Thread.sleep(150);
						return null;
					}
				});
			}
		});
	}

	public static void show(String title, boolean cancelSupported, Component parent, SwingWorker worker) {
		new ProgressWindow(title, cancelSupported, parent, worker).showWindow();
	}

	/**
	 * Called through the manager's listener after success or cancel.
	 */
	public void done() {
		dispose();
	}

	public void cancelled() {
	}

	public void succeeded() {
	}

	public OldProgressManager getProgressManager() {
		return progressManager;
	}

	public void showWindow() {
		pack();
		setLocationRelativeTo(parent);
		setVisible(true);
	}

	public void close() {
		setVisible(false);
		dispose();
	}

	public void prepareForFoxtrot() {
		progressManager.prepareForFoxtrot();
	}

	public void setStartWithIndeterminate(boolean startWithIndeterminate) {
		progressManager.setStartWithIndeterminate(startWithIndeterminate);
	}

}
