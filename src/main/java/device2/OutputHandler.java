/*
 * Delivers filter results on its own HandlerThread: enqueue posts a receiver, and dispatchMessage
 * passes it to the current listener and then releases it. Listener changes and shutdown are also
 * sent as messages, so the listener is read and written only on that thread and requests are
 * handled in the order they were posted.
 */
package device2;

import dongle.api.Receiver;

import device.FilterResultListener;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public class OutputHandler extends Handler {
    private FilterResultListener listener;

    public OutputHandler(int index) {
        super(createThread(index).getLooper());
    }

    @Override
    public void dispatchMessage(Message message) {
        int what = message.what;
        // Message codes are 1 to deliver a receiver, 2 to quit the looper and 3 to replace the
        // listener; any other code, including a plain post(Runnable), throws.
        if (what != 1) {
            if (what != 2) {
                if (what == 3) {
                    this.listener = (FilterResultListener) message.obj;
                    return;
                }
                throw new IllegalArgumentException("unknown message: " + message.what);
            } else {
                getLooper().quit();
            }
        } else {
            Receiver receiver = (Receiver) message.obj;
            FilterResultListener filterResultListener = this.listener;
            if (filterResultListener != null) {
                filterResultListener.onFilterResult(receiver);
            }
            receiver.release();
        }
    }

    public void enqueue(Receiver receiver) {
        // The extra reference keeps the receiver alive until dispatch releases it, and dispatch
        // releases it even when no listener is set.
        receiver.acquire();
        sendMessage(obtainMessage(1, receiver));
    }

    public void setListener(FilterResultListener filterResultListener) {
        if (getLooper().getThread().isAlive()) {
            sendMessage(obtainMessage(3, filterResultListener));
        }
    }

    private static HandlerThread createThread(int index) {
        HandlerThread handlerThread = new HandlerThread("Dongle output thread " + index);
        handlerThread.start();
        return handlerThread;
    }

    public void quit() {
        if (getLooper().getThread().isAlive()) {
            sendMessage(obtainMessage(2));
        }
    }
}
