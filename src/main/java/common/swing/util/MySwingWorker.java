/*
 * Specializes the chunk worker for tasks without chunks and adds several ways to react to the
 * outcome. These are overridable hooks, the inherited handlers, and two listener types that are
 * each called at most once. create followed by run stores a task and schedules execute; the exec
 * variants build and schedule a worker in one step. Progress and status changes travel as
 * SwingWorker property changes to the listeners added through onPropertyChange. done calls
 * everything in a fixed order, so subclasses and callers can rely on hooks firing before handlers
 * and handlers before listeners.
 */
package common.swing.util;

import common.base.ExceptionalRunnable;
import common.base.ExceptionalSupplier;

import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

public abstract class MySwingWorker<T> extends MySwingChunkWorker<T, Void> {
	
	private OldResultListener<T> oldResultListener;
	private ResultListener<T> resultListener;
	private volatile String status;

	public static <T> MySwingWorker<T> create() {
		return new MySwingWorker<T>() {
			@Override
			protected T doInBackground() throws Exception {
				// A worker started without a task completes with null.
				return task.isPresent() ? task.get().get() : null;
			}
		};
	}
	
	public MySwingWorker<T> run(ExceptionalSupplier<T> task) {
		this.task = Optional.of(task);
		SwingUtilities.invokeLater(this::execute);
		return this;
	}
	
	public static <T> MySwingWorker<T> exec(ExceptionalSupplier<T> code) {
		MySwingWorker<T> worker = new MySwingWorker<T>() {
			@Override
			protected T doInBackground() throws Exception {
				return code.get();
			}
		};
		SwingUtilities.invokeLater(worker::execute);
		return worker;
	}
	
	public static MySwingWorker<Void> exec(ExceptionalRunnable run) {
		MySwingWorker<Void> worker = new MySwingWorker<Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				run.run();
				return null;
			}
		};
		SwingUtilities.invokeLater(worker::execute);
		return worker;
	}
	
	@SuppressWarnings("unchecked")
	public <R extends MySwingWorker<T>> R onPropertyChange(PropertyChangeSupplier onPropertyChange) {
		addPropertyChangeListener(e -> onPropertyChange.propertyChanged(e.getPropertyName(), e.getOldValue(), e.getNewValue()));
		return (R) this;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public MySwingWorker<Void> onSuccessRun(Runnable run) {
		this.successHandler = Optional.of(t -> run.run());
		return (MySwingWorker<Void>) this;
	}
	
	@SuppressWarnings("unchecked")
	public <R extends MySwingWorker<T>, V> R onSuccessOpt(Consumer<V> doWhenSuccessfulOpt) {
		// Results that are Optional are unwrapped and passed on only when present; any other
		// result type is ignored.
		return (R) onSuccess(opt -> {
			if (opt instanceof Optional) {
				((Optional<V>) opt).ifPresent(doWhenSuccessfulOpt);
			}
		});
	}
	
	@Override
	public void updateProgress(int p) {
		// setProgress fires a "progress" property change, which onProgress picks up; SwingWorker
		// accepts only values from 0 to 100.
		setProgress(p);
	}
	
	@SuppressWarnings("unchecked")
	public MySwingWorker<T> onProgress(Consumer<Integer> updateProgress) {
		onPropertyChange((name, oldValue, newValue) -> {
			if ("progress".equals(name) && newValue instanceof Integer) {
				updateProgress.accept((Integer) newValue);
			}
		});
		return this;
	}
	
	public MySwingWorker<T> setOldResultListener(OldResultListener<T> listener) {
		this.oldResultListener = listener;
		return this;
	}
	
	public MySwingWorker<T> setResultListener(ResultListener<T> listener) {
		this.resultListener = listener;
		return this;
	}

	@Override
	protected void done() {
		// After cancellation no hook, handler or listener runs.
		if (isCancelled()) return;
		
		T result = null;
		ExecutionException exception = null;
		
		try {
			result = get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			exception = e;
		}
		
		// Order after this: the successfully or failed hook, then the success or failure handler,
		// finished, the done handler, and then the two listeners.
		done(result, exception);
		
		if (exception == null) {
			successfully(result);
			
			@SuppressWarnings("hiding")
			T result2 = result; // final needed
			successHandler.ifPresent(s -> s.accept(result2));

		} else {
			failed(exception);
			
			ExecutionException exception2 = exception; // final needed
			// Handlers receive the unwrapped cause, while failed, oldResultListener and
			// resultListener receive the ExecutionException itself.
			failureHandler.ifPresent(f -> f.accept(exception2.getCause()));
		}
		
		finished();
		
		doneHandler.ifPresent(Runnable::run);
		
		if (oldResultListener != null) {
			oldResultListener.done(result, exception);
			// Cleared after the call, so a listener is notified once and is not kept referenced.
			oldResultListener = null;
		}
		
		if (resultListener != null) {
			if (exception == null) {
				resultListener.succeeded(result);
			} else {
				resultListener.failed(exception);
			}
			resultListener = null;
		}
	}
	
	protected void done(T result, Exception exception) {
		/*
		 * do whatever with the given parameters 
		 * */
	}
	
	protected void successfully(T result) {
		/*
		 * do whatever with the given parameters
		 * */
	}
	
	protected void failed(Exception exception) {
		/*
		 * do whatever with the given parameters
		 * */
	}
	
	protected void finished() {
		/*
		 * called after the result has been handled
		 * */
	}
	
	public String getStartMessage() {
		return null;
	}
	
	@FunctionalInterface
	public static interface PropertyChangeSupplier {
		void propertyChanged(String propertyName, Object oldValue, Object newValue);
	}
	
	/**
	 * status is volatile so a background thread can set it; the change reaches onPropertyChange
	 * listeners under the name "status".
	 */
	protected void setStatus(String status) {
		String oldStatus = this.status;
		this.status = status;
		firePropertyChange("status", oldStatus, status);
	}

}
