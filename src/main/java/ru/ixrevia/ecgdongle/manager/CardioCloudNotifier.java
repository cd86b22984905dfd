/*
 * Tells the cloud about stored researches, one MeasurementNotifyRequest per research, on a worker
 * HandlerThread that is created on demand. postSync runs processStored on that thread; it sends
 * the latest research if that research lacks a measurement id and cloud research but has a config,
 * and otherwise asks sendNextResearch for the earliest one. Each success saves the returned
 * measurement id and moves on to the next research. pendingUploads holds in-flight requests, and
 * sendNextResearch starts nothing while it is non-empty. When nothing is left, or on errors, the
 * worker thread quits; failures schedule a retry on the main thread with a doubling delay, and
 * each return of the app to RESUMED restarts syncing with the delay reset.
 */
package ru.ixrevia.ecgdongle.manager;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.logging.Logger;
import app.util.GsonHolder;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongBinaryOperator;

import app.request.SendTask;

import app.network.MeasurementNotifyRequest;

import ru.ixrevia.common.db2.DaoProvider;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.TheApplicationEcgDongle;
import ru.ixrevia.ecgdongle.model.PatientProfile;

/**
 * <p>
 * Отвечает за отсылку сведений для запуска расчетов в облаке.
 */
public class CardioCloudNotifier
    implements
        LifecycleEventObserver
{
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static volatile CardioCloudNotifier instance;
    private volatile HandlerThread workerThread;
    private volatile Handler workerHandler;
    /**
     * Backoff for retries in milliseconds: the first retry waits 15 s, then 30 s, 60 s and so on,
     * until restartSync puts it back to 15000.
     */
    private final AtomicLong retryDelay = new AtomicLong(15000);
    private final LongBinaryOperator delayDoubler = (current, x) -> current * x;
    /**
     * Keyed by research id; putIfAbsent in upload keeps the same research from being sent twice
     * while its request is in flight.
     */
    private final Map<Integer, Research> pendingUploads = new ConcurrentSkipListMap<>();
    private ResumedRunnable retryTask = null;

    public CardioCloudNotifier() {
        // Registers for lifecycle events so that every RESUMED event restarts syncing. The
        // registry takes observers on the main thread only; ChunkSaver creates this on its thread.
        mainHandler.post(() -> ProcessLifecycleOwner.get().getLifecycle().addObserver(this));
    }

    /**
     * Delays a task but drops it if cancel was called first or the process is not RESUMED when it
     * fires; it is posted on the main handler, where the lifecycle state is read.
     */
    private static class ResumedRunnable
        implements Runnable
    {
        final Runnable task;
        private volatile boolean cancelled = false;
        private volatile boolean ran = false;

        public ResumedRunnable(Runnable task) {
            this.task = task;
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
                cancelled = true;
                return;
            }

            ran = true;

            if (!cancelled)
                task.run();
        }
    }

    /**
     * The runnable stays queued on the main handler; cancelling only turns its later run into a
     * no-op.
     */
    private void cancelRetryTask() {
        ResumedRunnable task = retryTask;
        retryTask = null;
        if (task != null)
            task.cancel();
    }

    private void processStored() {
        Research research;
        try {
            research = DaoProvider.getInstance().getResearchDao().findLatest();
            if (research != null) {
                // A research without measurement id and cloud research but with a config is sent
                // directly; otherwise, or after a database error, control falls through to the
                // earliest research.
                if (research.getMeasurementId() == null && research.getCloudResearch() == null && research.getResearchConfig() != null) {
                    upload(research);
                    return;
                }
            }
        } catch (SQLException e) {
            Log.e("EcgDongle", e.toString(), e);
            Logger.logException(e);
        }

        sendNextResearch();
    }

    /**
     * Synchronized with stopWorker so creating and quitting the thread cannot interleave; after a
     * stop, the next call starts a fresh thread.
     */
    private synchronized Handler ensureWorkerHandler() {
        if (workerHandler == null) {
            workerThread = new HandlerThread("CardioCloudNotifier");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        }

        return workerHandler;
    }

    public static CardioCloudNotifier getInstance() {
        if (instance == null) {
            synchronized (CardioCloudNotifier.class) {
                if (instance == null) {
                    instance = new CardioCloudNotifier();
                }
            }
        }

        return instance;
    }

    private void onUploadSuccess(SendTask task, String measurementId) {
        Research research = ((MeasurementNotifyRequest)task).getResearch();
        DaoProvider.getInstance().getResearchDao().updateResearch(research, (res) -> {
            research.setMeasurementId(measurementId);
        });
        // Removal must come before sendNextResearch, which returns at once while anything is
        // pending.
        pendingUploads.remove(research.getId());
        sendNextResearch();
    }

    private void onUploadFailure(SendTask task, Exception ex) {
        Research research = ((MeasurementNotifyRequest)task).getResearch();
        Log.e("EcgDongle", ex.toString(),ex);
        pendingUploads.remove(research.getId());
        // A retry is scheduled only once no other upload is in flight; the next research is not
        // tried until that retry or a resume.
        if (pendingUploads.size() == 0) {
            stopWorker();
            scheduleRetry();
        }
    }

    private void sendNextResearch() {
        if (pendingUploads.size() > 0)
            return;

        // 1. get research
        Research research;
        try {
            research = DaoProvider.getInstance().getResearchDao().findEarliest();
            // Nothing left to send: drop any scheduled retry and let the worker thread go.
            if (research == null) {
                cancelRetryTask();
                stopWorker();
                return;
            }
        } catch (SQLException e) {
            Log.e("EcgDongle", e.toString(), e);
            Logger.logException(e);
            stopWorker();
            scheduleRetry();
            return;
        }

        upload(research);
    }

    private void upload(Research research) {
        // 2. получить контекст
        Context context = TheApplicationEcgDongle.getAppContext();
        if (context == null) {
            stopWorker();
            scheduleRetry();
            return;
        }

        // 3. добавить в массив отсылаемых
        if (pendingUploads.putIfAbsent(research.getId(), research) != null)
            return;

        // 4. отслать
        cancelRetryTask();

        // Prefers the profile stored with the research as JSON; if it is absent or fails to parse,
        // the current profile from PatientProfile.load is sent.
        PatientProfile profile = null;
        if (research.getSendProfileJson() != null) {
            try {
                profile = (PatientProfile) GsonHolder.getGson().fromJson(research.getSendProfileJson(), PatientProfile.class);
            } catch (Exception ex) {
                Log.e("EcgDongle", ex.toString(), ex);
            }
        }

        if (profile == null)
            profile = PatientProfile.load(context);

        new MeasurementNotifyRequest(context, research, profile)
            .setSuccessListener((task, measurementId)
                -> onUploadSuccess(task, (String) measurementId))
            .setErrorListener((task, ex) -> onUploadFailure(task, ex))
            .setHandler(ensureWorkerHandler())
            .start();
    }

    private synchronized void stopWorker() {
        if (workerThread != null) {
            workerThread.quit();
            workerThread = null;
            workerHandler = null;
        }
    }

    /**
     * The delay is read before doubling, so this retry uses the old value: a first failure waits
     * 15 s and leaves 30 s for the next.
     */
    private void scheduleRetry() {
        cancelRetryTask();
        retryTask = new ResumedRunnable(() -> postSync());
        mainHandler.postDelayed(retryTask, retryDelay.get());
        retryDelay.accumulateAndGet(2L, delayDoubler);
    }

    private void postSync() {
        ensureWorkerHandler().post(() -> processStored());
    }

    @Override
    public void onStateChanged(LifecycleOwner s, Lifecycle.Event event) {
        // Fires on each ON_RESUME, that is, every time the process returns to the foreground.
        if (event.getTargetState() == Lifecycle.State.RESUMED) {
            restartSync();
        }
    }

    public void restartSync() {
        retryDelay.set(15000);
        cancelRetryTask();
        postSync();
    }
}
