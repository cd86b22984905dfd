/*
 * Keeps analytics for the current session on behalf of DongleResearchService. The service calls
 * onRecordAdded and onRecordRemoved, which add this object to and remove it from the session
 * status's observers. The events and state changes it receives then drive a once-per-second
 * elapsed-time timer, a one-time data-present report per session and a finished report.
 */
package ru.ixrevia.ecgdongle.service;

import device.ResearchEvent;
import device.ResearchObserver;
import device.ResearchStatus;

import app.ecg.RecordingState;
import app.research.DongleResearchController;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Timer;
import java.util.TimerTask;

import analytics.AnalyticsTracker;

import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.model.ResearchListener;
import ru.ixrevia.ecgdongle.model.ResearchRecord;

public class ResearchRecorder implements ResearchObserver, ResearchListener
{
    private final Context context;
    /**
     * Created on StartedSaving and cancelled when the state leaves saving.
     */
    private Timer timer;
    private final DongleResearchService service;
    /**
     * Keeps trackDataPresent to one report per session; onRecordAdded resets it.
     */
    private boolean saveStarted;

    public ResearchRecorder(DongleResearchService service)
    {
        this.context = service.getApplicationContext();
        this.service = service;
    }

    /**
     * Reports only when the session model already holds research data.
     */
    private void saveIfDataPresent(@NonNull DongleResearchController status)
    {
        if (status.getModel().getResearch() != null && !saveStarted)
        {
            AnalyticsTracker.getInstance(context).trackDataPresent();
            saveStarted = true;
        }
    }

    @Override
    public void onRecordAdded(ResearchRecord record)
    {
        record.getStatus().addObserver(this);
        AnalyticsTracker.getInstance(context).reset();
        saveStarted = false;
    }

    @Override
    public void onRecordRemoved(ResearchRecord record)
    {
        if (record != null)
            record.getStatus().removeObserver(this);
    }

    /**
     * StartedSaving resets elapsed time to 0 and starts a timer whose first tick comes after 1 s,
     * then one every 1 s. A repeated StartedSaving while the timer runs only resets the count.
     * Data presence is reported on a disconnect, or on a stop of scanning whose reason is
     * DisconnectedWhileCommunicating or BadData; any other reason is ignored.
     */
    public void handleJobStateEvent(@NonNull DongleResearchController status, ResearchEvent event)
    {
        switch (event)
        {
            case StartedSaving:
                AnalyticsTracker.getInstance(context).setElapsedSeconds(0);

                if (this.timer == null)
                {
                    this.timer = new Timer();
                    this.timer.scheduleAtFixedRate(new ElapsedTimeTask(), 1000, 1000);
                }
                break;

            case DisconnectedBroadcast:
                saveIfDataPresent(status);
                break;

            case DongleStoppedScanning:
                switch (status.getController().getReason())
                {
                    case DisconnectedWhileCommunicating:
                    case BadData:
                        saveIfDataPresent(status);

                }
                break;
        }
    }

    @Override
    public void onResearchEvent(ResearchStatus status, ResearchEvent event)
    {
        handleJobStateEvent((DongleResearchController) status, event);
    }

    /**
     * Stops the timer on leaving a saving state. On Finished with no stop requested, it tracks the
     * research with the options of the service's pendingRequest.
     */
    public void handleStateChange(@NonNull DongleResearchController status, RecordingState oldState, RecordingState newState)
    {
        ResearchRecord job = status.getModel();

        if (oldState.isSaving() && !newState.isSaving() && timer != null)
        {
            timer.cancel();
            timer = null;
        }

        switch (newState)
        {
            case Finished:
                if (!job.getStatus().getStopRequested())
                    AnalyticsTracker.getInstance(context).trackFinished(job.getResearch(), service.pendingRequest.getOptions());
                break;
        }
    }

    @Override
    public void onResearchStateChanged(ResearchStatus status, RecordingState oldState, RecordingState newState)
    {
        handleStateChange((DongleResearchController) status, oldState, newState);
    }

    /**
     * Runs on the Timer's own thread and reads the service's active job on each tick. While
     * saving, it reports the duration in whole seconds by truncating division: 61500 becomes 61.
     */
    private class ElapsedTimeTask extends TimerTask
    {
        @Override
        public void run()
        {
            ResearchRecord job = service.getActiveJob();

            if (job == null)
                return;

            Research research = job.getResearch();

            if (research != null && job.getStatus().getState().isSaving())
            {
                int duration = (int) (research.getDuration() / 1000);
                AnalyticsTracker.getInstance(context).setElapsedSeconds(duration);
            }
        }
    }
}
