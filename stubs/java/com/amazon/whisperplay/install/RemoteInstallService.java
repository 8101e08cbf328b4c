// Stand-in for Amazon Whisperplay RemoteInstallService: no Fire TV here, so every install request fails through its Future (get() throws ExecutionException).
package com.amazon.whisperplay.install;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class RemoteInstallService {
    public interface FutureListener<V> {
        void futureIsNow(Future<V> result);
    }

    /** A request's answer: a Future that can also call a listener once it is done. */
    public static class AsyncFuture<V> extends CompletableFuture<V> {
        public void getAsync(final FutureListener<V> listener) {
            whenComplete((v, e) -> listener.futureIsNow(this));
        }
    }

    public AsyncFuture<Void> installByASIN(String asin) {
        AsyncFuture<Void> f = new AsyncFuture<>();
        f.completeExceptionally(new IOException("No Fire TV to install " + asin + " on"));
        return f;
    }
}
