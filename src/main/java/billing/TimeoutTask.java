/*
 * When run, it does nothing if the watched future has already finished or been cancelled, and
 * onTimeout is skipped in that case.
 */
package billing;

import android.util.Log;

import java.util.concurrent.Future;

// Cancels the future if it is still running and then runs the timeout callback.
public final class TimeoutTask implements Runnable {
    public final Future future;
    public final Runnable onTimeout;

    public TimeoutTask(Future future, Runnable onTimeout) {
        this.future = future;
        this.onTimeout = onTimeout;
    }

    @Override
    public final void run() {
        Future future = this.future;
        Runnable onTimeout = this.onTimeout;
        if (!future.isDone() && !future.isCancelled()) {
            // Passing true interrupts the worker thread if the task is running.
            future.cancel(true);
            Log.w("BillingClient", "Async task is taking too long, cancel it!");
            if (onTimeout != null) {
                onTimeout.run();
            }
        }
    }
}
