/*
 * Tracks a recording's RecordingState and broadcasts ResearchEvents, with one observer list
 * receiving both kinds of callback. postEvent and postState only queue messages on a main-looper
 * handler, so checks, updates and callbacks all run on the main thread whatever thread posted
 * them. Subclasses decide which events and states are accepted, react through onEventNotified
 * before observers and through onStateChanged after them, and must supply onFilterResult.
 */
package device;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.ecg.RecordingState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class ResearchStatus implements FilterResultListener {

    private static volatile int instanceCount;
    protected final int instanceId = ++ResearchStatus.instanceCount;
    /**
     * A plain list, so every access takes the instance lock; dispatch copies it to an array first,
     * letting observers add or remove themselves during a callback.
     */
    private final List observers = new ArrayList();
    private final ResearchStatusHandler handler = new ResearchStatusHandler(this);
    protected RecordingState currentState = RecordingState.None;

    private void notifyEvent(ResearchEvent event) {
        ResearchObserver[] toNotify;
        Locale locale = Locale.US;
        Object[] args = new Object[2];
        int i = 0;
        args[0] = Integer.valueOf(instanceId);
        args[1] = event.name();
        Log.d("ResearchStatus", String.format(locale, "sending notification@%d: %s", args));
        synchronized (this) {
            // A refused event skips onEventNotified and all observers; it was already logged
            // above.
            if (!shouldNotifyEvent(event)) {
                return;
            }
            onEventNotified(event);
            int num = observers.size();
            toNotify = new ResearchObserver[num];
            observers.toArray(toNotify);
        }
        int length = toNotify.length;
        while (i < length) {
            toNotify[i].onResearchEvent(this, event);
            i += 1;
        }
    }

    /**
     * Observers are called in registration order, then onStateChanged, both outside the lock and
     * after currentState already holds the new value; if an observer throws, onStateChanged is
     * skipped.
     */
    private void notifyState(RecordingState newState) {
        ResearchObserver[] toNotify;
        RecordingState oldState = currentState;
        synchronized (this) {
            if (!isStateChangeAllowed(newState)) {
                Log.d("ResearchStatus", String.format(
                        Locale.US,
                        "Ignoring status@%d change: %s, current %s",
                        Integer.valueOf(instanceId),
                        newState.name(),
                        currentState.name()));
                return;
            }
            Log.d("ResearchStatus", String.format(
                    Locale.US,
                    "Actual status@%d change: %s",
                    Integer.valueOf(instanceId),
                    newState.name()));
            setState(newState);
            int num = observers.size();
            toNotify = new ResearchObserver[num];
            observers.toArray(toNotify);
        }
        int length = toNotify.length;
        for (int i = 0; i < length; i++) {
            toNotify[i].onResearchStateChanged(this, oldState, newState);
        }
        onStateChanged(oldState, newState);
    }

    private void setState(RecordingState newState) {
        currentState = newState;
    }

    /**
     * Null is rejected and a repeated observer is ignored.
     */
    public void addObserver(ResearchObserver observer) {
        if (observer == null) {
            throw new NullPointerException("observer == null");
        }
        synchronized (this) {
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    public synchronized void removeObserver(ResearchObserver observer) {
        observers.remove(observer);
    }

    public RecordingState getState() {
        return currentState;
    }

    public boolean isBusy() {
        return currentState.isActive();
    }

    public boolean isReady() {
        return currentState.isSaving();
    }

    /**
     * Returns before any check runs; messages from one thread are handled in the order they were
     * posted.
     */
    public void postEvent(ResearchEvent event) {
        handler.sendEvent(event);
    }

    public void postState(RecordingState newState) {
        handler.sendState(newState);
    }

    /**
     * Accepts every event unless a subclass overrides it; runs under the instance lock.
     */
    protected boolean shouldNotifyEvent(ResearchEvent event) {
        return true;
    }

    /**
     * Called under the instance lock before observers see the event.
     */
    protected abstract void onEventNotified(ResearchEvent event);

    protected abstract boolean isStateChangeAllowed(RecordingState newState);

    protected abstract void onStateChanged(RecordingState oldState, RecordingState newState);

    private static class ResearchStatusHandler extends Handler {
        final WeakReference owner;

        public ResearchStatusHandler(ResearchStatus status) {
            // Bound to the main looper, so unlike ObservableStatus an instance can be created on
            // any thread.
            super(Looper.getMainLooper());
            this.owner = new WeakReference(status);
        }

        void sendEvent(ResearchEvent event) {
            sendMessage(obtainMessage(1, event));
        }

        void sendState(RecordingState recorderState) {
            sendMessage(obtainMessage(2, recorderState));
        }

        @Override
        public void handleMessage(Message msg) {
            // Queued messages hold no strong reference; if the owner was collected, the message is
            // logged and dropped.
            ResearchStatus status = (ResearchStatus) this.owner.get();
            if (status == null) {
                Log.w("ResearchStatus", "ObserverHandler.handleMessage: weak ref is null");
                return;
            }
            switch (msg.what) {
                case 1:
                    status.notifyEvent((ResearchEvent) msg.obj);
                    return;
                case 2:
                    status.notifyState((RecordingState) msg.obj);
                    return;
                default:
                    throw new IllegalArgumentException("unknown message: " + msg.what);
            }
        }
    }
}
