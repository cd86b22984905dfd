/*
 * Base for an object holding one enum status with two listener lists: change listeners, told after
 * a transition, and status listeners, told of events. postChange and postStatus only queue a
 * message on the instance's Handler; handleMessage later calls changeStatus or notifyStatus on
 * that handler's thread. Subclasses decide which transitions and events are accepted and how they
 * are dispatched. Checks and updates run under the instance lock, listener calls after it is
 * released.
 */
package device;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ObservableStatus {

    private static volatile int instanceCount;
    protected final int instanceId = ++ObservableStatus.instanceCount;
    /**
     * The counter is shared by all subclasses, so a tag reads like DeviceStatus@3 for the third
     * instance of any subclass.
     */
    private final String tag = getClass().getSimpleName() + "@" + instanceId;
    protected Enum status;
    /**
     * Copy-on-write lists give the dispatch iterators a snapshot, so listeners may add or remove
     * themselves during a callback.
     */
    private List changeListeners = new CopyOnWriteArrayList();
    private List statusListeners = new CopyOnWriteArrayList();
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so instances must be
     * created on a thread that has one, and all posted work runs there.
     */
    private ObservableStatusHandler handler = new ObservableStatusHandler(this);

    public ObservableStatus(Enum initial) {
        this.status = initial;
    }

    /**
     * A refused event is logged but reaches neither applyStatus nor any listener; listeners get
     * the status read before applyStatus ran.
     */
    private void notifyStatus(Enum newStatus) {
        Enum oldStatus;
        Log.d("ObservableStatus", String.format(Locale.US, "%s sending notification: %s", tag, newStatus.name()));
        synchronized (this) {
            oldStatus = status;
            if (!isNotifiable(newStatus)) {
                return;
            }
            applyStatus(newStatus);
        }
        notifyStatusObservers(statusListeners.iterator(), oldStatus, newStatus);
    }

    private void setStatus(Enum newStatus) {
        status = newStatus;
    }

    public ObservableStatus addStatusListener(Object observer) {
        if (observer == null) {
            throw new NullPointerException("observer == null");
        }
        synchronized (this) {
            if (!statusListeners.contains(observer)) {
                statusListeners.add(observer);
            }
        }
        return this;
    }

    public ObservableStatus addChangeListener(Object observer) {
        if (observer == null) {
            throw new NullPointerException("observer == null");
        }
        synchronized (this) {
            if (!changeListeners.contains(observer)) {
                changeListeners.add(observer);
            }
        }
        return this;
    }

    public synchronized void removeListener(Object observer) {
        statusListeners.remove(observer);
        changeListeners.remove(observer);
    }

    public void postStatus(Enum newStatus) {
        handler.sendStatus(newStatus);
    }

    /**
     * Returns false without notifying anyone when the subclass refuses the transition; otherwise
     * the status is set under the lock and change listeners are called after it.
     */
    protected boolean changeStatus(Enum newStatus) {
        Enum oldStatus = status;
        synchronized (this) {
            if (!isValidTransition(newStatus)) {
                Log.d("ObservableStatus", String.format(Locale.US, "%s Ignoring status change: %s, current %s", tag, newStatus.name(), status.name()));
                return false;
            }
            Log.d("ObservableStatus", String.format(Locale.US, "%s Actual status change: %s", tag, newStatus.name()));
            setStatus(newStatus);
        }
        notifyChangeObservers(changeListeners.iterator(), oldStatus, newStatus);
        return true;
    }

    /**
     * Returns before the transition is checked, so callers cannot learn here whether it was
     * applied.
     */
    public void postChange(Enum newStatus) {
        handler.sendChange(newStatus);
    }

    protected abstract void applyStatus(Enum status);

    protected abstract boolean isValidTransition(Enum newStatus);

    protected abstract void notifyStatusObservers(Iterator observers, Enum oldStatus, Enum newStatus);

    protected abstract void notifyChangeObservers(Iterator observers, Enum oldStatus, Enum newStatus);

    protected abstract boolean isNotifiable(Enum status);

    /**
     * Holds the owner weakly so queued messages do not keep it reachable; messages for a collected
     * owner are logged and dropped.
     */
    private static class ObservableStatusHandler extends Handler {
        final WeakReference owner;

        public ObservableStatusHandler(ObservableStatus owner) {
            super();
            this.owner = new WeakReference(owner);
        }

        void sendStatus(Enum status) {
            sendMessage(obtainMessage(1, status));
        }

        void sendChange(Enum status) {
            sendMessage(obtainMessage(2, status));
        }

        @Override
        public void handleMessage(Message msg) {
            ObservableStatus owner = (ObservableStatus) this.owner.get();
            if (owner == null) {
                Log.w("ObservableStatus", "ObservableDeviceStatus.ObserverHandler.handleMessage: weak ref is null");
                return;
            }
            switch (msg.what) {
                case 1:
                    owner.notifyStatus((Enum) msg.obj);
                    return;
                case 2:
                    owner.changeStatus((Enum) msg.obj);
                    return;
                default:
                    throw new IllegalArgumentException("unknown message: " + msg.what);
            }
        }
    }
}
