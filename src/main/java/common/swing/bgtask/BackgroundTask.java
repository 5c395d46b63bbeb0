package common.swing.bgtask;

import common.swing.util.Swing;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Task which is executed in background.
 */
public abstract class BackgroundTask {
	/**
	 * Starts as Running and can leave Running only once, through complete(); later calls to
	 * complete() do nothing.
	 */
	private final AtomicReference<State>	state;
	private Consumer<State>					onCompleteHandler;

	public BackgroundTask() {
		this.state = new AtomicReference<State>(State.Running);
		this.onCompleteHandler = __ -> {};
	}

	public enum State {
		Running, Cancelled, Completed, Failed
	}

	public abstract String title();

	public abstract String status();

	public abstract int maxProgress();

	public abstract int progress();

	public boolean hasProgress() {
		return maxProgress() > 0;
	}

	public State state() {
		return state.get();
	}

	public boolean canCancel() {
		return false;
	}
	
	/** Whether the task can display the results of its completion. Default is false. */
	public boolean hasDisplay() {
		return false;
	}

	protected void doCancel() {}

	/** Override doCancel if needed */
	public void cancel() {
		// State is set before doCancel() runs, so the task code sees isCancelled() and the
		// completion handler has already moved the task to the completed list.
		complete(State.Cancelled);
		doCancel();
		BackgroundTask.this.update();
	}
	
	/** Displays result of task. Override if {@link #hasDisplay()} is true. */
	public void display() {}

	/**
	 * Replaces any earlier handler, so only the last registration is notified.
	 */
	void onComplete(Consumer<State> onCompleteHandler) {
		this.onCompleteHandler = onCompleteHandler;
	}

	public void complete(State state) {
		// compareAndSet makes only the first caller win, so the handler runs at most once even
		// when cancel and normal completion race.
		if (this.state.compareAndSet(State.Running, state))
			onCompleteHandler.accept(this.state.get());
	}

	public void registerBackgroundTask() {
		Swing.ensureEDT(() -> BackgroundTaskManager.SELF.add(BackgroundTask.this));
	}

	/** Update popup states with how task progresses. */
	public void update() {
		Swing.ensureEDT(() -> BackgroundTaskManager.SELF.update(BackgroundTask.this));
	}

	public boolean isCancelled() {
		return state.get() == State.Cancelled;
	}

	public boolean isRunning() {
		return state.get() == State.Running;
	}

}
