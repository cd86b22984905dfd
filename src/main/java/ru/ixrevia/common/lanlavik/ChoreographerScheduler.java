/*
 * Turns a one-shot Choreographer frame callback into a repeating one: after schedule, doFrame runs
 * the wrapped callback and re-posts itself on every frame until unschedule clears the flag. The
 * AtomicBoolean turns repeated schedule or unschedule calls into no-ops, so at most one post is
 * outstanding.
 */
package ru.ixrevia.common.lanlavik;

import android.util.Log;
import android.view.Choreographer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChoreographerScheduler implements Choreographer.FrameCallback {
    private final String tag = "ChoreographerScheduler";
    private final Choreographer.FrameCallback callback;
    private final AtomicBoolean scheduled = new AtomicBoolean(false);

    public ChoreographerScheduler(Choreographer.FrameCallback callback) {
        this.callback = callback;
    }
    public void releaseChoreographer(){
        try {
            // Looks up a public static releaseInstance method on Choreographer by reflection and
            // calls it with no receiver; any failure, including the method not existing, is only
            // logged.
            Method mForceReleaseInstance = Choreographer.class.getMethod("releaseInstance");
            mForceReleaseInstance.invoke(null);
        }catch (NoSuchMethodException e) {

            Log.e(tag, "releaseChoreographer: ", e);
        } catch (IllegalAccessException e) {
            Log.e(tag, "releaseChoreographer: ", e);

        }catch (InvocationTargetException e) {
            Log.e(tag, "releaseChoreographer: ", e);

        }catch (Exception e) {
            Log.e(tag, "releaseChoreographer: ", e);

        }

    }
    public void schedule() {
        if (scheduled.compareAndSet(false, true)) {
            // getInstance returns the calling thread's Choreographer, so schedule, unschedule and
            // doFrame must run on the same Looper thread.
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    public void unschedule() {
        if (scheduled.compareAndSet(true, false)) {
            Choreographer.getInstance().removeFrameCallback(this);
        }
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // A frame already queued when unschedule ran sees the cleared flag, skips the callback and
        // does not re-post.
        if (scheduled.get()) {
            callback.doFrame(frameTimeNanos);
            Choreographer.getInstance().postFrameCallback(this);
        }
    }
}
