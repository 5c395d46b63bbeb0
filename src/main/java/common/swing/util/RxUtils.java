/*
 * Adapts a CompletableFuture to an RxJava Observable that emits the single result and then
 * completes, or emits the error.
 */
package common.swing.util;

import java.util.concurrent.CompletableFuture;

public class RxUtils {
  
  static <T> rx.Observable<T> observe(CompletableFuture<T> future) {
    // Each subscriber registers its own whenComplete callback on the same future.
    return rx.Observable.create(s -> {
      future.whenComplete((result, error) -> {
        if (error != null) {
          s.onError(error);
        } else {
          s.onNext(result);
          s.onCompleted();
        }
      });
    });
  }

}
