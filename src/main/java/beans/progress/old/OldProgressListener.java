/*
 * Turns a SwingWorker's property change events into updates of an optional progress bar and into
 * callbacks on registered listeners. A "progress" event stores the worker's value and, unless
 * smooth mode is on, copies it to the bar. A state event carrying DONE ends the run: after a
 * successful run, fireDone is called here only when smooth mode is off; after a cancel, each done
 * listener gets cancelled() then done() in either mode. In smooth mode the stored value is read
 * back through getProgress, and success is signalled by whoever calls fireDone.
 */
package beans.progress.old;

import com.google.common.collect.Lists;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

public class OldProgressListener implements PropertyChangeListener {
	/**
	 * Done listeners get succeeded() and done(), or cancelled() and done(); succeeded listeners
	 * get only succeeded().
	 */
	private List<DoneListener> doneListeners = Lists.newArrayList();
	private List<SucceededListener> succeededListeners = Lists.newArrayList();

	/**
	 * When true, this listener neither writes progress values to the bar nor fires success on
	 * DONE.
	 */
	private boolean smoothProgress;

	private transient int progress;

	private JProgressBar progressBar;

	@SuppressWarnings("unused")
	private OldProgressListener() {

	}

	public OldProgressListener(JProgressBar progressBar) {
		this.progressBar = progressBar;
	}
	
	/**
	 * Without a bar, progress events only update the stored value.
	 */
	public OldProgressListener(DoneListener doneListener) {
		if (doneListener != null)
			doneListeners.add(doneListener);
	}

	public OldProgressListener(JProgressBar progressBar, DoneListener doneListener) {
		this.progressBar = progressBar;
		if (this.progressBar != null) {
			this.progressBar.setValue(0);
		}
		if (doneListener != null)
			doneListeners.add(doneListener);
	}

	/**
	 * Duplicates are detected by identity and skipped; unlike the constructors, a null argument is
	 * not filtered out.
	 */
	public void addDoneListener(DoneListener doneListener) {
		boolean contains = false;
		for (DoneListener listener : doneListeners) {
			if (doneListener == listener) {
				contains = true;
				break;
			}
		}
		if (!contains)
			doneListeners.add(doneListener);
	}

	public void addSucceededListener(SucceededListener succeededListener) {
		boolean contains = false;
		for (SucceededListener listener : succeededListeners) {
			if (succeededListener == listener) {
				contains = true;
				break;
			}
		}
		if (!contains)
			succeededListeners.add(succeededListener);
	}

	public void setSucceededListener(SucceededListener succeededListener) {
		removeSucceededListeners();
		addSucceededListener(succeededListener);
	}

	public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
		if ("progress".equals(propertyChangeEvent.getPropertyName())) {
			if(progressBar!=null){
			if (progressBar.isIndeterminate()) {
				progressBar.setIndeterminate(false);
			}
			// The cast assumes the worker publishes an Integer, as SwingWorker.setProgress does;
			// the value is stored even in smooth mode.
			progress = (Integer) propertyChangeEvent.getNewValue();
			if(!smoothProgress) progressBar.setValue(progress);
			}
		} else if (propertyChangeEvent.getNewValue() == SwingWorker.StateValue.DONE) {
			boolean canceled = ((SwingWorker) propertyChangeEvent.getSource()).isCancelled();
			if (!smoothProgress) {
				if(progressBar!=null) progressBar.setValue(100);
				if (!canceled) {
					fireDone();
				} 
			}
			// The cancel path runs whether or not smooth mode is on.
			if (canceled) {
				for (DoneListener listener : doneListeners) {
					listener.cancelled();
					listener.done();
				}
			}
		}
	}

	/**
	 * Each done listener gets succeeded() then done() before any succeeded-only listener is
	 * notified.
	 */
	public void fireDone() {
		for (DoneListener listener : doneListeners) {
			listener.succeeded();
			listener.done();
		}

		for (SucceededListener listener : succeededListeners) {
			listener.succeeded();
		}
	}

	public void setSmoothProgress(boolean smoothProgress) {
		this.smoothProgress = smoothProgress;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void removeSucceededListeners() {
		succeededListeners.clear();
	}

}
