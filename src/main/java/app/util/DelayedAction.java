/*
 * Runs a callback on the main thread after a fixed delay, unless cancel clears the scheduled flag
 * before the post fires.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

public class DelayedAction {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Callback callback;

    private final long delayMillis;
    private boolean scheduled;
    private boolean fired;

    private void fire() {
        boolean shouldFire;
        synchronized (this) {
            // The flag is read under the lock, so a cancel from another thread before this point
            // stops the callback.
            shouldFire = fired = scheduled;
        }
        if (shouldFire) {
            callback.onTimeout();
        }
    }

    public DelayedAction(long delayMillis, Callback callback) {
        this.callback = callback;
        this.delayMillis = delayMillis;
    }

    public void cancel() {
        synchronized (this) {
            scheduled = false;
        }
    }

    /**
     * Each call posts a new runnable. Earlier posts are removed from the handler.
     */
    public DelayedAction schedule() {
        // Scheduling again after a cancel sets the flag back, so the new post fires.
        scheduled = true;
        fired = false;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(()->fire(), delayMillis);
        return this;
    }

    public interface Callback {
        void onTimeout();
    }
}
