package common.base.async;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import common.base.ExceptionalSupplier;
import common.base.util.Log;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Runs a task on a background thread. Handlers may be added before or after the task ends; they run
 * on the thread that completes the task, or at once in the caller's thread when it has already
 * ended.
 */
public final class Async<T> {

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(
			new ThreadFactoryBuilder().setNameFormat("async-%d").setDaemon(true).build());

	private final CompletableFuture<T> future;

	private Async(CompletableFuture<T> future) {
		this.future = future;
	}

	public static <T> Async<T> async(ExceptionalSupplier<T> task) {
		CompletableFuture<T> future = new CompletableFuture<>();
		EXECUTOR.execute(() -> {
			try {
				future.complete(task.get());
			} catch (Exception e) {
				future.completeExceptionally(e);
			}
		});
		return new Async<>(future);
	}

	/** An exception thrown by the handler is logged. */
	public Async<T> onSuccess(Consumer<? super T> handler) {
		future.thenAccept(handler).exceptionally(e -> {
			if (!future.isCompletedExceptionally()) {
				Log.write(e);
			}
			return null;
		});
		return this;
	}

	public Async<T> onFailure(Consumer<? super Throwable> handler) {
		future.whenComplete((value, e) -> {
			if (e != null) {
				handler.accept(e);
			}
		});
		return this;
	}
}
