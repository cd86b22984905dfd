/*
 * Binder given to each client. It forwards connect and stop requests to the service, exposes the
 * service's session, and passes device and session updates to the client's callbacks by posting
 * them to a Handler. A client must call bind() to be registered for updates and unbind() to leave;
 * callbacks can be set at any time.
 */
package ru.ixrevia.ecgdongle.service;

import android.os.Binder;
import android.os.Handler;

import androidx.annotation.NonNull;

import client.DeviceCallback;
import client.DeviceRequest;
import client.JobCallback;

import ru.ixrevia.ecgdongle.model.ResearchRecord;
import ru.ixrevia.ecgdongle.model.ResearchSession;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.exception.AlreadyDisconnectedException;
import ru.ixrevia.transport.exception.ShouldReconnectDeviceException;

public class ServiceBinder extends Binder implements JobCallback
{
    private final DongleResearchService service;
    /**
     * Bound to the thread that constructs the binder, which is where posted callbacks run.
     */
    private final Handler handler = new Handler();
    private DeviceCallback stateCallback;
    private JobCallback jobCallback;

    public ServiceBinder(DongleResearchService service)
    {
        this.service = service;
    }

    /**
     * The callback is passed in, so a posted update uses the callback captured when it was posted.
     */
    private static void notifyDevice(DeviceCallback callback, IDevice device)
    {
        callback.onDeviceChanged(device);
    }

    private static void notifyJob(JobCallback callback, ResearchSession job)
    {
        callback.onJobStateChanged(job);
    }

    /**
     * Only the job callback is cleared. Removal then schedules the service's one-second
     * abandonment check.
     */
    public void unbind()
    {
        this.jobCallback = null;
        service.removeBinder(this);
    }

    public ResearchSession getJob()
    {
        return service.job;
    }

    @Override
    public void onJobStateChanged(ResearchSession job)
    {
        // The callback is read once. Setting it later does not affect an update already posted,
        // and a null callback drops the update.
        JobCallback cb = this.jobCallback;
        if (cb != null)
            handler.post(() -> ServiceBinder.notifyJob(cb, job));
    }

    public void bind()
    {
        service.addBinder(this);
    }

    public void notifyDeviceChanged(IDevice device)
    {
        DeviceCallback cb = this.stateCallback;

        if (cb != null)
            handler.post(() -> ServiceBinder.notifyDevice(cb, device));
    }

    public void connect(@NonNull DeviceRequest request)
            throws AlreadyDisconnectedException, ShouldReconnectDeviceException
    {
        service.connectDevice(request);
    }

    public void setDeviceCallback(DeviceCallback callback)
    {
        this.stateCallback = callback;
    }

    public void setJobCallback(JobCallback callback)
    {
        this.jobCallback = callback;
    }

    /**
     * Aborts the service's session whatever record is passed, and clears currentJob only if it is
     * this same record by reference.
     */
    public void stopJob(ResearchRecord record)
    {
        service.abortJob();
        if (DongleResearchService.currentJob == record)
            DongleResearchService.currentJob = null;
    }
}
