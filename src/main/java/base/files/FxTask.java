/*
 * Runs a supplier or a function once as a JavaFX Task on its own single-thread executor and
 * delivers the outcome through optional callbacks. Task runs succeeded and failed on the JavaFX
 * application thread, so onSuccessFx and onFailure run there, while onSuccess is passed on to the
 * Swing thread with invokeLater. Work starts in the constructor, and the callback fields are read
 * only when the task finishes, so a callback registered after completion is never called.
 */
package base.files;

import static java.util.Optional.empty;
import static java.util.Optional.of;
import static javax.swing.SwingUtilities.invokeLater;

import common.base.ExceptionalFunction;
import common.base.ExceptionalSupplier;

import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javafx.concurrent.Task;

class FxTask<T> {

	/**
	 * Each remains empty until its setter is called, and a later call to the same setter replaces
	 * the earlier consumer.
	 */
	private Optional<Consumer<T>> onIntermediate = empty();
	private Optional<Consumer<T>> onSuccessFx = empty();
	private Optional<Consumer<T>> onSuccessSwing = empty();
	private Optional<Consumer<Throwable>> onFailure = empty();

	/**
	 * Execute the supplier in a JavaFx Task. Results and failures are handled in a JavaFx thread, except for {@link #onSuccess(Consumer)}, which is called in the Swing thread.
	 */
	public static <T> FxTask<T> exec(ExceptionalSupplier<T> r) {
		return new FxTask<>(r);
	}

	/**
	 * Execute the function in a JavaFx Task. Results and failures are handled as in {@link #exec(ExceptionalSupplier)}. Intermediate results can be processed with {@link #onIntermediate(Consumer)}.
	 * Progress can be propagated with {@link PubTask#updateProgress(long, long)}.
	 */
	public static <T> FxTask<T> call(ExceptionalFunction<PubTask<T>, T> r) {
		return new FxTask<>(r);
	}

	private FxTask(ExceptionalSupplier<T> task) {
		Task<T> t = new Task<>() {
			@Override
			protected T call() throws Exception {
				return task.get();
			}

			@Override
			protected void succeeded() {
				onSuccessFx.ifPresent(x -> x.accept(getValue()));
				onSuccessSwing.ifPresent(x -> {
					// The value is read on the JavaFX thread before the handoff, so the Swing
					// callback gets the final result.
					T v = getValue();
					invokeLater(() -> {
						x.accept(v);
					});
				});
			}

			@Override
			protected void failed() {
				onFailure.ifPresent(x -> x.accept(getException()));
			}
		};
		// A fresh executor for each task; shutdown right after submit lets the queued task finish
		// and then lets its thread end.
		ExecutorService e = Executors.newSingleThreadExecutor();
		e.submit(t);
		e.shutdown();
	}

	/**
	 * Overridden as protected in this package, so code in base.files can call these methods on the
	 * task passed to call().
	 */
	public static abstract class PubTask<T> extends Task<T> {
		@Override
		protected void updateValue(T value) {
			super.updateValue(value);
		}

		@Override
		protected void updateProgress(long workDone, long max) {
			super.updateProgress(workDone, max);
		}
	}

	private FxTask(ExceptionalFunction<PubTask<T>, T> func) {
		PubTask<T> t = new PubTask<>() {
			@Override
			protected T call() throws Exception {
				return func.apply(this);
			}

			@Override
			protected void succeeded() {
				onSuccessFx.ifPresent(x -> x.accept(getValue()));
				onSuccessSwing.ifPresent(x -> {
					T v = getValue();
					invokeLater(() -> {
						x.accept(v);
					});
				});
			}

			@Override
			protected void failed() {
				onFailure.ifPresent(x -> x.accept(getException()));
			}

		};
		// Forwards each value published through updateValue to onIntermediate as the task's value
		// property changes.
		t.valueProperty().addListener((o, v1, v2) -> onIntermediate.ifPresent(x -> x.accept(v2)));
		ExecutorService e = Executors.newSingleThreadExecutor();
		e.submit(t);
		e.shutdown();
	}

	public void updateValue(T t) {}

	public FxTask<T> onSuccessFx(Consumer<T> cons) {
		this.onSuccessFx = of(cons);
		return this;
	}

	public FxTask<T> onIntermediate(Consumer<T> cons) {
		this.onIntermediate = of(cons);
		return this;
	}

	public FxTask<T> onSuccess(Consumer<T> cons) {
		this.onSuccessSwing = of(cons);
		return this;
	}

	public FxTask<T> onFailure(Consumer<Throwable> cons) {
		this.onFailure = of(cons);
		return this;
	}
}
