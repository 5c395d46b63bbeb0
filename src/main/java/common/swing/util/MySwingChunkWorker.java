/*
 * Wraps SwingWorker with optional handlers, registered by chaining, for intermediate chunks,
 * success, failure and completion. exec runs a function in the background that receives a consumer
 * feeding publish, so values it passes along reach process on the event thread. execute is
 * scheduled through invokeLater, so handlers chained from the event thread right after exec are
 * set before the work starts. done inspects the outcome and picks the handlers.
 */
package common.swing.util;

import common.base.ExceptionalFunction;
import common.base.ExceptionalSupplier;
import common.base.util.Log;
import common.swing.component.MyButton;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public abstract class MySwingChunkWorker<T, V> extends SwingWorker<T, V> implements ProgressListener {
	
	protected Optional<Consumer<T>> successHandler = Optional.empty();
	/**
	 * Failures are logged unless onFailure replaces this.
	 */
	protected Optional<Consumer<Throwable>> failureHandler = Optional.of(Log::write);
	protected Optional<Runnable> doneHandler = Optional.empty();
	protected Optional<ExceptionalSupplier<T>> task = Optional.empty();
	/**
	 * Holds only one processor; a later onProcessing or onProcessingLast replaces the earlier one.
	 */
	private Optional<Consumer<List<V>>> chunksProcessor = Optional.empty();
	
	public static <T, V> MySwingChunkWorker<T, V> exec(ExceptionalFunction<Consumer<V>, T> code) {
		MySwingChunkWorker<T, V> worker = new MySwingChunkWorker<T, V>() {
			@Override
			protected T doInBackground() throws Exception {
				Consumer<V> chuckVisitor = chunk -> publish(chunk);
				return code.apply(chuckVisitor);
			}
			@Override
			public void updateProgress(int progress) {
			}
		};
		SwingUtilities.invokeLater(worker::execute);
		return worker;
	}

	@Override
	protected void process(List<V> chunks) {
		chunksProcessor.ifPresent(p -> p.accept(chunks));
	}
	
	public MySwingChunkWorker<T, V> onProcessing(Consumer<List<V>> chunksProcessor) {
		this.chunksProcessor = Optional.of(chunksProcessor);
		return this;
	}
	
	/**
	 * Uses only the newest value of each batch: publishes of 1, 2 and 3 merged into one call pass
	 * only 3.
	 */
	public MySwingChunkWorker<T, V> onProcessingLast(Consumer<V> lastChunkProcessor) {
		onProcessing(list -> {
			if (!list.isEmpty()) lastChunkProcessor.accept(lastOf(list));
		});
		return this;
	}
	
	private <E> E lastOf(List<E> list) {
		return list.get(list.size()-1);
	}
	
	@SuppressWarnings("unchecked")
	public <R extends MySwingChunkWorker<T, V>> R onSuccess(Consumer<T> doWhenSuccessful) {
		this.successHandler = Optional.of(doWhenSuccessful);
		return (R) this;
	}
	
	@SuppressWarnings("unchecked")
	public MySwingChunkWorker<Void, V> onSuccessRun(Runnable run) {
		this.successHandler = Optional.of(t -> run.run());
		return (MySwingChunkWorker<Void, V>) this;
	}
	
	@SuppressWarnings("unchecked")
	public <R extends MySwingChunkWorker<T, V>> R onFailure(Consumer<Throwable> doWhenFailure) {
		this.failureHandler = Optional.of(doWhenFailure);
		return (R) this;
	}
	
	@SuppressWarnings("unchecked")
	public <R extends MySwingChunkWorker<T, V>> R onDone(Runnable doWhenDone) {
		this.doneHandler = Optional.of(doWhenDone);
		return (R) this;
	}
	
	@Override
	protected void done() {
		// A cancelled worker runs no handler, not even the done handler.
		if (isCancelled()) return;
		
		T result = null;
		Exception exception = null;
		
		try {
			result = get();
		} catch (InterruptedException e) {
			Log.write(e);
		} catch (ExecutionException e) {
			// ExecutionException wraps what doInBackground threw; the failure handler receives the
			// unwrapped cause.
			exception = e;
		}
		
		if (exception == null) {
			@SuppressWarnings("hiding")
			T result2 = result; // final needed
			successHandler.ifPresent(s -> s.accept(result2));
		} else {
			Throwable cause = exception.getCause();
			failureHandler.ifPresent(f -> f.accept(cause));
		}
		
		// Runs after the success or failure handler, whichever of the two ran.
		doneHandler.ifPresent(Runnable::run);
	}
	
	@SuppressWarnings("unchecked")
	public <R extends MySwingChunkWorker<T, V>> R interruptWith(MyButton firedButton, Consumer<Boolean> cancelledFeedback) {
		firedButton.onClick(() -> {
			boolean canceled = cancel(true);
			cancelledFeedback.accept(canceled);
		});
		return (R) this;
	}

}
