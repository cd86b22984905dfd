/*
 * Fans each copy-progress event out to every registered listener, so one CopyProgressListener
 * handed to StreamUtils.copyStream can feed several observers.
 */
package app.stream;

import org.apache.commons.net.util.ListenerList;

import java.util.EventListener;

public class CopyProgressBroadcaster implements CopyProgressListener {
    private final ListenerList listeners = new ListenerList();

    @Override
    public void onCopyProgress(long totalBytesTransferred, int bytesTransferred, long streamSize) {
        for (EventListener listener : listeners) {
            ((CopyProgressListener) listener).onCopyProgress(totalBytesTransferred, bytesTransferred, streamSize);
        }
    }

    public void addListener(CopyProgressListener listener) {
        this.listeners.addListener(listener);
    }
}
