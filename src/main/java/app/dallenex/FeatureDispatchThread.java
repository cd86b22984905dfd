package app.dallenex;

import dongle.ecg.DataChunk;
import dongle.ecg.Lead;

import app.ecg.RecordingSession;
import app.logging.Logger;
import app.selection.ProviderSelector;
import app.util.Resource;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Thread that picks the lead to analyze. With a single lead it reports that lead
 * at once; otherwise it feeds queued chunks to a {@link ProviderSelector} until the
 * selector returns a lead, and reports it on the main thread.
 */
public class FeatureDispatchThread extends Thread {
    BlockingQueue queue = new LinkedBlockingQueue(500);
    int processed = 0;
    private static volatile int threadCount = 0;
    private final Lead[] leads;
    private final RecordingSession source;
    private final Callback callback;
    private volatile boolean running = true;
    private volatile Lead result = null;

    /** Notified with the selected lead. Called on UI thread. */
    public interface Callback {
        void onResult(Lead lead);
    }

    public FeatureDispatchThread(RecordingSession source, Lead[] leads, Callback callback) {
        super("feature detector thread" + ++threadCount);
        this.source = source;
        this.leads = leads;
        this.callback = callback;
        if (leads.length == 1) {
            result = leads[0];
        }
    }

    private void notifyResult(Lead lead) {
        if (callback != null) {
            callback.onResult(lead);
        }
    }

    private void finish(Lead lead) {
        running = false;
        result = lead;
        // Chunks still queued are released, because no more selection will run.
        drainQueue();
        // The callback is posted so that it runs on the main thread, as the Callback interface
        // promises.
        new Handler(Looper.getMainLooper()).post(() -> notifyResult(lead));
    }

    private void drainQueue() {
        DataChunk chunk;
        while ((chunk = (DataChunk) queue.poll()) != null) {
            if (chunk instanceof Resource) {
                ((Resource) chunk).release();
            }
        }
    }

    /**
     * Queue a chunk for lead selection while the thread is running,
     * dropping the oldest queued chunk when the queue is full.
     */
    public void submit(DataChunk chunk) {
        if (isAlive() && running) {
            boolean isResource = chunk instanceof Resource;
            if (isResource) {
                ((Resource) chunk).reset();
            }

            if (queue.remainingCapacity() == 0) {
                // When the queue is full the oldest chunk is dropped and released, so
                // new data takes priority.
                DataChunk dropped = (DataChunk) queue.poll();
                if (dropped instanceof Resource) {
                    ((Resource) dropped).release();
                }
            }

            try {
                queue.put(chunk);
            } catch (InterruptedException ignored) {
                // A chunk that was not queued because of the interrupt is released here so it does
                // not leak.
                if (isResource) {
                    ((Resource) chunk).release();
                }
            }

        }
    }

    public void stopProcessing() {
        running = false;
    }

    @Override
    public void run() {
        if (leads.length == 1) {
            finish(leads[0]);
            return;
        }

        // Multi-lead: the selector picks a lead from the incoming chunks
        ProviderSelector manager = new ProviderSelector(source, leads);
        while (running) {
            DataChunk frame;
            try {
                // The timed poll lets the loop notice that running has become false within about a
                // second.
                frame = (DataChunk) queue.poll(1000L, TimeUnit.MILLISECONDS);
                if (frame == null) {
                    continue;
                }
                ++processed;
            } catch (InterruptedException e) {
                continue;
            }

            try {
                manager.select(frame);
            } catch (Exception ex) {
                // When the selector fails, selection stops without a result, and the callback is
                // never called.
                Logger.logException(ex);
                running = false;
            } finally {
                // Each chunk is released as soon as the selector has seen it, whether or not
                // selection succeeded.
                if (frame instanceof Resource) {
                    ((Resource) frame).release();
                }
            }

            Lead lead = manager.getSelected();
            if (lead != null) {
                finish(lead);
            }
        }
        drainQueue();

    }
}
