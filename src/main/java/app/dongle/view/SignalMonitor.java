/*
 * Runs a short background contact and signal check and holds its result, and forwards heart-rate
 * samples to the SignalLevelView that registered itself. start launches a ResearchDataTask on
 * AsyncTask's thread pool, and the task reports back through onResult. The fields are volatile so
 * that values written on other threads are seen by readers.
 */
package app.dongle.view;

import heartrate.HeartRateReading;

import android.content.Context;
import android.os.AsyncTask;

import ru.ixrevia.common.model.UserProfile;
import ru.ixrevia.ecgdongle.model.ResearchDataTask;

public class SignalMonitor
{
    private volatile SignalLevelView signalView;
    private volatile boolean signalOk = false;
    private volatile boolean contactOk = false;
    /**
     * Until the first onResult, both flags read false and hasData returns false.
     */
    private volatile boolean hasResult = false;

    public boolean isContactOk()
    {
        return contactOk;
    }

    public boolean isSignalOk()
    {
        return signalOk;
    }

    public boolean hasData()
    {
        return hasResult;
    }

    public void start(Context context, UserProfile user)
    {
        final int signalTestSeconds = 3;

        final int noiseThreshold = 250;
        ResearchDataTask checkTask = new ResearchDataTask(
                context,
                user,
                signalTestSeconds,
                noiseThreshold,
                false,
                this::onResult);
        checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void onResult(boolean contactOk, boolean signalOk)
    {
        this.contactOk = contactOk;
        this.signalOk = signalOk;
        // Set after the two flags, so a reader that sees true through the volatile read also sees
        // the flags written with it.
        hasResult = true;
    }

    public void onSample(HeartRateReading reading)
    {
        // A local copy keeps the null check and the call on the same view even if setSignalView
        // runs at the same time.
        SignalLevelView signalView = this.signalView;
        if (signalView != null)
            signalView.onSample(reading);
    }

    public void setSignalView(SignalLevelView signalView)
    {
        this.signalView = signalView;
    }
}
