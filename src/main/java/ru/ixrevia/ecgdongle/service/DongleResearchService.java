/*
 * An Android service that holds one device connection (deviceLink) and at most one research
 * session (job) at a time, and stays in the foreground while either of them needs it. Clients
 * reach it through ServiceBinder: connectDevice starts a new session, replaces a session that has
 * ended, or reports the existing session back. startJob builds the connection, the session and its
 * observers, and abortJob, tearDownJob and releaseConnection undo them. Device state changes,
 * session events and charger changes arrive through the listener interfaces and lead to releasing
 * the link, stopping the service or posting events into the session. The static currentJob copies
 * the session for callers that have no service instance.
 */
package ru.ixrevia.ecgdongle.service;

import dongle.api.Device;
import dongle.api.StreamDevice;

import device.DeviceEvent;
import device.DeviceEventListener;
import device.DeviceState;
import device.DeviceStateListener;
import device.DeviceStatus;
import device.ResearchEvent;
import device.ResearchObserver;
import device.ResearchStatus;
import device.SerializableMarker;

import dongle.transport.DeviceTransport;

import adapter.DeviceAdapter;
import app.core.DeviceConnectionManager;
import app.device.source.DeviceListener;
import app.ecg.RecordingState;
import notification.ForegroundNotification;
import app.research.DongleResearchController;
import app.ui3.AppDependencies;

import analytics.AnalyticsTracker;

import client.DeviceRequest;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.flavorconfig.FlavorConfig;
import ru.ixrevia.ecgdongle.manager.BatteryChargingManager;
import ru.ixrevia.ecgdongle.model.ResearchListener;
import ru.ixrevia.ecgdongle.model.ResearchRecord;
import ru.ixrevia.ecgdongle.model.ResearchSession;
import ru.ixrevia.ecgdongle.model.StartScanningConfig;
import ru.ixrevia.ecgdongle.model.WeakList;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.transport.demo.FakeDongle;
import ru.ixrevia.transport.demo.IFakeDevice;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.exception.AlreadyDisconnectedException;
import ru.ixrevia.transport.exception.ShouldReconnectDeviceException;

public class DongleResearchService extends Service implements ResearchObserver, DeviceStateListener, DeviceEventListener, BatteryChargingManager.ChargeListener
{
    /**
     * Static copy of the session, read by getResearch and getScanningConfig. startJob and
     * onStartCommand (when the intent is non-null) set it; it is cleared when a session ends, or
     * by ServiceBinder.stopJob when the record matches.
     */
    @Nullable
    static ResearchSession currentJob;
    /**
     * Cleared weak entries still count toward size, so every size check calls removeCleared first.
     */
    private final WeakList<ServiceBinder> binders = new WeakList<>();
    /**
     * Created on the thread that constructs the service; it runs abandonIfUnused one second after
     * a binder is removed.
     */
    private final Handler handler = new Handler();
    @Nullable
    ResearchSession job;
    /**
     * Current stream connection; the device listener copies it under the service lock.
     */
    @Nullable
    StreamDevice deviceLink;
    /**
     * Assigned in onCreate and told about every session that is added or removed.
     */
    @NonNull
    ResearchListener recorder;
    /**
     * The last request passed to startJob; ResearchRecorder reads its options when a session
     * finishes.
     */
    @Nullable
    protected DeviceRequest pendingRequest;
    /**
     * Whether this is null records whether startForegroundNotification has run, which makes
     * repeated start and stop calls no-ops.
     */
    @Nullable
    private ForegroundNotification foregroundNotification;

    // region Device Listener

    private final DeviceListener deviceListener = new DeviceListener()
    {
        @Override
        public void onDeviceUpdated(IDevice device, boolean immediate)
        {
            // don't care
        }

        @Override
        public void onDeviceAvailable(IDevice device, boolean immediate)
        {
            Device usbConnection;

            synchronized (DongleResearchService.this)
            {
                usbConnection = deviceLink;
            }

            // An availability callback for the device that is already linked is handled as that
            // device detaching; with no link, bound clients are told about the device. A link to a
            // different device leads to nothing.
            if (usbConnection != null && usbConnection.getDevice().equals(device))
            {
                handleUsbDetached(device);
            }
            else if (usbConnection == null)
            {
                for (ServiceBinder binder : binders)
                    binder.notifyDeviceChanged(device);
            }
        }
    };

    /**
     * Does nothing if a notification already exists. Otherwise it resets analytics, drops the
     * DeviceConnectionManager connection and promotes the service with notification id 1, passing
     * the fake flag to the notification.
     */
    private void startForegroundNotification(boolean fake)
    {
        if (foregroundNotification != null)
            return;

        AnalyticsTracker.getInstance(this).reset();
        foregroundNotification = new ForegroundNotification(this, fake);
        DeviceConnectionManager.getInstance(this).disconnect();
        startForeground(1, foregroundNotification.build());
    }

    /**
     * Leaves the foreground and removes the notification, then asks DeviceConnectionManager to
     * connect the first available device again. Analytics is marked disconnected only for a
     * non-null device that is not fake, so a null argument skips that step.
     */
    private void stopForegroundNotification(@Nullable IDevice device)
    {
        if (foregroundNotification != null)
        {
            stopForeground(true);
            if (device != null && !(device instanceof IFakeDevice))
                AnalyticsTracker.getInstance(this).setDeviceConnected(false, false);
            foregroundNotification.hide();
            DeviceConnectionManager.getInstance(this).connectFirstAvailable();
            foregroundNotification = null;
        }
    }

    // endregion

    @Nullable
    public static Research getResearch()
    {
        // The static field is read once into a local, so a clear between the null check and the
        // call cannot lead to a null dereference.
        ResearchSession session = currentJob;
        return session == null ? null : session.getResearch();
    }

    @Nullable
    public static StartScanningConfig getScanningConfig()
    {
        ResearchSession session = currentJob;
        return session == null ? null : session.getStorage().getConfig();
    }

    private boolean isRunningInForeground()
    {
        return isServiceForeground(this, getClass());
    }

    /**
     * Scans the running services for one whose class name matches cls and returns its foreground
     * flag, or false if none is listed. Integer.MAX_VALUE places no limit on the list.
     */
    public static boolean isServiceForeground(Context context, Class<?> cls)
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (cls.getName().equals(service.service.getClassName()))
                return service.foreground;
        }

        return false;
    }

    /**
     * Runs one second after a binder leaves. If no clients are left by then and the session's
     * device is still connected, it posts ResearchServiceAbandoned into the session.
     */
    private void abandonIfUnused()
    {
        if (!hasBoundClients())
        {
            ResearchSession session = job;

            if (session != null && session.getDeviceManager() != null && session.getDeviceManager().getDevice().isDeviceConnected(this))
                session.getStatus().postEvent(ResearchEvent.ResearchServiceAbandoned);
        }
    }

    /**
     * Analytics records a connected device (fake flag plus current foreground status) only when
     * the device is both attached and connected; otherwise analytics is reset.
     */
    private void updateRecordingState(@NonNull IDevice device)
    {
        if (device.isAttached() && device.isDeviceConnected(this.getApplicationContext()))
            AnalyticsTracker.getInstance(this).setDeviceConnected(device instanceof IFakeDevice, isRunningInForeground());
        else
            AnalyticsTracker.getInstance(this).reset();
    }

    /**
     * Undoes the session part of startJob and keeps the connection. job is cleared before
     * updateForegroundState so that the ended session no longer keeps the service in the
     * foreground. currentJob is left for callers to clear.
     */
    void tearDownJob()
    {
        recorder.onRecordRemoved(job);
        job = null;
        BatteryChargingManager.getInstance().removeListener(this);
        FlavorConfig dependencies = AppDependencies.instance;

        dependencies.getClient().setSuspended(false);
        updateForegroundState();
        dependencies.getClient().detachListener(null, deviceListener);
    }

    /**
     * Enters the foreground before checking the device. A disconnected device raises
     * AlreadyDisconnectedException, and the notification is removed only if this call created it.
     * With no session, a new one starts. A session in an ending state is replaced if its device is
     * still connected. Initialising for longer than 3000 ms since getHandle() aborts it: for
     * example, a handle at t with now t+3500 gives 3500 > 3000. Any other case returns the
     * existing session to the binders.
     */
    public void connectDevice(@NonNull DeviceRequest request)
            throws AlreadyDisconnectedException, ShouldReconnectDeviceException
    {
        boolean hadNotification = foregroundNotification != null;
        startForegroundNotification(request.getDevice() instanceof IFakeDevice);
        if (!request.getDevice().isDeviceConnected(this))
        {
            if (!hadNotification)
                stopForegroundNotification(null);
            throw new AlreadyDisconnectedException();
        }

        ResearchSession session = job;

        if (session == null)
        {
            startJob(request);
            return;
        }

        Log.d("usbService", "job exists in status " + session.getStatus().getState().toString());
        switch (session.getStatus().getState())
        {
            case Finished:
            case Terminated:
            case Terminating:
            case Finishing:
                // The old session's device is gone, so the caller must reconnect before a new
                // session can start.
                if (!session.getDeviceManager().getDevice().isDeviceConnected(this))
                    throw new ShouldReconnectDeviceException();
                abortJob();
                startJob(request);
                return;

            case Initialising:
                // getHandle() is used here as a millisecond timestamp of when initialising began.
                if (System.currentTimeMillis() - session.getDeviceManager().getHandle() > 3000)
                {
                    abortJob();
                    throw new ShouldReconnectDeviceException();
                }
        }

        for (ServiceBinder binder : binders)
            binder.onJobStateChanged(session);
    }

    /**
     * Keeps deviceLink if it belongs to the requested device; otherwise it terminates the old link
     * and builds a new one. Then it creates the session, registers the observers and publishes the
     * session to the binders.
     */
    void startJob(@NonNull DeviceRequest request)
    {
        pendingRequest = request;
        if (deviceLink == null)
            attachConnection(createConnection(request));
        else if (!deviceLink.getDevice().equals(request.getDevice()))
        {
            deviceLink.setActive(true);
            releaseConnection(deviceLink.getDevice());
            attachConnection(createConnection(request));
        }
        // Checked again after the branches because attachConnection ignores a null connection.
        if (deviceLink == null)
        {
            stopForegroundNotification(null);
            Log.e("usbService", "startJob: ", new IllegalStateException("device is not connected"));
            return;
        }

        // job must be assigned before updateForegroundState so that the new session's availability
        // is counted.
        job = new ResearchSession(this, deviceLink, request);
        job.getStatus().addObserver(this);
        recorder.onRecordAdded(job);
        job.markInitialising();
        currentJob = job;
        updateForegroundState();
        FlavorConfig dependencies = AppDependencies.instance;
        dependencies.getClient().attachListener(request.getDevice(), deviceListener, false);
        // The client stays suspended while a session runs; tearDownJob lifts this.
        dependencies.getClient().setSuspended(true);
        if (request.getDevice().isPaired())
            BatteryChargingManager.getInstance().addListener(this);

        for (ServiceBinder binder : binders)
            binder.onJobStateChanged(job);
    }

    /**
     * Expects a session to exist. The device is read first because tearDownJob clears job.
     * Removing the service as observer before activate and teardown means those steps no longer
     * reach handleResearchStateChanged.
     */
    void abortJob()
    {
        IDevice device = job.getStatus().getController().getDevice();

        job.getStatus().removeObserver(this);
        job.activate();
        tearDownJob();
        releaseConnection(device);
    }

    /**
     * Stores the connection and registers the service for its state and event callbacks; null
     * leaves deviceLink as it was.
     */
    void attachConnection(@Nullable StreamDevice connection)
    {
        if (connection != null)
        {
            deviceLink = connection;
            connection.getInfo()
                    .addStateListener(this)
                    .addEventListener(this);
        }
    }

    /**
     * Fake devices get a FakeDongle; real devices get a DeviceTransport wrapped in a
     * DeviceAdapter. A timeout of 0 in the options means setTimeout is not called.
     */
    public StreamDevice createConnection(@NonNull DeviceRequest request)
    {
        IDevice device = request.getDevice();
        SerializableMarker marker = request.getMarker();

        if (device instanceof IFakeDevice)
            return new FakeDongle(this, (IFakeDevice) device);

        DeviceTransport transport = new DeviceTransport(this, device, marker);

        if (request.getOptions().getTimeout() != 0)
            transport.setTimeout(request.getOptions().getTimeout());
        return new DeviceAdapter(transport);
    }

    /**
     * If a link exists, it stops listening, terminates it, clears deviceLink and leaves the
     * foreground, reporting the device to analytics. Later calls with no link only remove the
     * charger listener again.
     */
    void releaseConnection(@Nullable IDevice device)
    {
        if (deviceLink != null)
        {
            deviceLink.getInfo().removeListener(this);
            deviceLink.getInfo().terminate();
            deviceLink = null;
            stopForegroundNotification(device);
        }
        BatteryChargingManager.getInstance().removeListener(this);
    }

    // region Observers

    @Override
    public void onResearchEvent(ResearchStatus status, ResearchEvent event)
    {
        // Assumes every status this service observes is a DongleResearchController.
        handleJobEvent((DongleResearchController) status, event);
    }

    @Override
    public void onDeviceEvent(DeviceStatus status, DeviceEvent event)
    {
        // don't care
    }

    @Override
    public void onDeviceStateChanged(DeviceStatus status, DeviceState oldState, DeviceState newState)
    {
        // Only Stopped is handled: the link is released, the foreground state is recomputed, a
        // stop is requested and analytics is refreshed from the device.
        switch (newState)
        {
            case Stopped:
                releaseConnection(status.getDevice());
                updateForegroundState();
                stopSelf();

                updateRecordingState(status.getDevice());

                status.getReason().ordinal();
        }
    }

    // endregion

    @Nullable
    public ResearchRecord getActiveJob()
    {
        return job;
    }

    /**
     * The foreground is needed if a link exists with a bound client, if the session reports
     * available, or if a link to a real device can reconnect. The method then stops, starts, or
     * (when already in the foreground with a session) swaps the notification if its fake flag
     * differs from the session's: a fake notification with a session on a real device gets a new
     * one.
     */
    public void updateForegroundState()
    {
        binders.removeCleared();
        boolean shouldBeForeground = (deviceLink != null && binders.size() > 0)
                || (job != null && job.getStatus().isAvailable(this))
                || (deviceLink != null && !(deviceLink.getDevice() instanceof IFakeDevice) && deviceLink.getInfo().canReconnect(this));

        if (!shouldBeForeground && foregroundNotification != null)
            stopForegroundNotification(job != null ? job.getStatus().getController().getDevice() : (deviceLink != null ? deviceLink.getDevice() : null));
        else if (shouldBeForeground && foregroundNotification == null)
            startForegroundNotification(job != null ? job.isFakeDevice() : deviceLink.getDevice() instanceof IFakeDevice);
        else if (shouldBeForeground && job != null)
        {
            if (foregroundNotification.isFake() != job.isFakeDevice())
            {
                foregroundNotification = new ForegroundNotification(this, job.isFakeDevice());
                foregroundNotification.show();
            }
        }
    }

    public boolean hasBoundClients()
    {
        binders.removeCleared();
        return binders.size() > 0;
    }

    // region Service lifecycle

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder; it joins binders only when its bind() is called.
        return new ServiceBinder(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The recorder needs the service instance, so it is created here and not at field
        // initialisation.
        recorder = new ResearchRecorder(this);
    }

    @Override
    public void onDestroy()
    {
        // A session still saving when the service is destroyed is told to stop recording.
        if (job != null && job.isSaving())
            job.stopRecording();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Any start with an intent copies the instance session to currentJob, which may set it to
        // null.
        if (intent != null)
            currentJob = job;
        return super.onStartCommand(intent, flags, startId);
    }

    // endregion

    // region Binding

    public void addBinder(ServiceBinder binder)
    {
        // The contains check keeps one entry per binder.
        if (!binders.contains(binder))
            binders.add(binder);
    }

    public void removeBinder(ServiceBinder binder)
    {
        binders.remove(binder);
        // Because the check is deferred by one second, a client that binds again within that time
        // stops the session from being marked abandoned.
        handler.postDelayed(this::abandonIfUnused, 1000);
    }

    // endregion

    void handleUsbDetached(@NonNull IDevice device)
    {
        ResearchSession session = job;
        if (session != null)
        {
            session.getStatus().postEvent(ResearchEvent.DisconnectedBroadcast);
            return;
        }

        try
        {
            Intent intent = new Intent(this, MainActivityEcgStick.class);
            intent.setAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        catch (Exception ignored){}

        releaseConnection(device);
        stopSelf();
    }

    /**
     * DisconnectedBroadcast releases the link, recomputes the foreground state and stops the
     * service. DongleStoppedScanning only releases the link and leaves the service running. Other
     * events are ignored.
     */
    public void handleJobEvent(@NonNull DongleResearchController status, ResearchEvent event)
    {
        IDevice device = status.getController().getDevice();
        switch (event)
        {
            case DisconnectedBroadcast:
            {
                releaseConnection(device);
                updateForegroundState();
                stopSelf();
                break;
            }
            case DongleStoppedScanning:
                releaseConnection(device);
        }
    }

    /**
     * Registered in startJob only for paired devices. While a session exists, plugging in a
     * charger notifies the navigator about the device, shows the wait page and posts
     * ChargerPluggedIn into the session; unplugging is ignored.
     */
    @Override
    public void onChargingChanged(boolean isCharging)
    {
        if (isCharging && job != null)
        {
            IDevice device = job.getDeviceManager().getDevice();
            FlavorConfig config = AppDependencies.instance;
            config.getNavigator().notifyDevice(5, device);
            config.getNavigator().showPage(Page.waitForUsbStick());
            job.getStatus().postEvent(ResearchEvent.ChargerPluggedIn);
        }
    }

    /**
     * Terminated or Finished ends the service's part in the session: it stops observing, runs
     * tearDownJob with the connection kept, clears currentJob and refreshes analytics. Any other
     * change refreshes analytics only when it goes from a saving state to one that is neither
     * saving nor ending.
     */
    public void handleResearchStateChanged(@NonNull DongleResearchController status, RecordingState oldState, RecordingState state)
    {
        switch (state)
        {
            case Terminated:
            case Finished:
                status.removeObserver(this);
                tearDownJob();
                currentJob = null;
                updateRecordingState(status.getController().getDevice());
                break;

            default:
                if (oldState.isSaving() && !state.isSaving() && !state.isEnding())
                    updateRecordingState(status.getController().getDevice());
                break;
        }
    }

    @Override
    public void onResearchStateChanged(ResearchStatus status, RecordingState oldState, RecordingState newState)
    {
        handleResearchStateChanged((DongleResearchController) status, oldState, newState);
    }
}
