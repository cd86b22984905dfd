/*
 * Callback that copyStream invokes after each write, with running totals.
 */
package app.stream;

import java.util.EventListener;

public interface CopyProgressListener extends EventListener {
    void onCopyProgress(long totalBytesTransferred, int bytesTransferred, long streamSize);
}
