package app.stream;

import app.util.ListenerRegistry;

import java.util.EventListener;

public class CopyProgressBroadcaster implements CopyProgressListener {
    private final ListenerRegistry listeners = new ListenerRegistry();

    @Override
    public void onCopyProgress(long totalBytesTransferred, int bytesTransferred, long streamSize) {
        // The cast holds because addListener, the only way into this private registry, accepts
        // only CopyProgressListener.
        for (EventListener listener : listeners) {
            ((CopyProgressListener) listener).onCopyProgress(totalBytesTransferred, bytesTransferred, streamSize);
        }
    }

    public void addListener(CopyProgressListener listener) {
        this.listeners.addListener(listener);
    }
}
