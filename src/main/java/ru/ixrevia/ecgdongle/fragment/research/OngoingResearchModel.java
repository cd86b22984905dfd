/*
 * Drives an ongoing ECG research screen. It receives the research session through the JobCallback,
 * stores the session and its controller, and passes them on to the fragment host, the view holder
 * and a presenter. It tracks one-time tooltips in two ways: shown flags kept in memory for each
 * id, and "don't show again" flags kept in the default shared preferences. Whenever a session or
 * the settings appear, the demo flag disables the session's feature object. startSession toggles
 * saving: it requests a save, or it finishes or resets a save that is already running.
 */
package ru.ixrevia.ecgdongle.fragment.research;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import app.dongle.view.ConfirmPopup;
import app.dongle.view.SignalMonitor;
import app.ecg.RecordingSession;
import app.research.DongleResearchController;
import app.research.presenter.OngoingResearchPresenter;

import java.util.Arrays;

import dongle.api.ConnectionType;
import app.ui3.AppDependencies;
import device.ResearchEvent;

import ecg.chunksaver.ResearchFeatures;

import client.DeviceRequest;
import client.JobCallback;

import profile.ProfileManager;

import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.model.UserProfile;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.model.LanlavikSettingsManager;
import ru.ixrevia.ecgdongle.model.ResearchSession;
import ru.ixrevia.ecgdongle.model.StartScanningConfig;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.filter.TransportFilter;

/**
 * Functional model for {@link ResearchFragment}.
 * Is responsible for measurement logic and external logic.
 *
 * View uses {@link OngoingResearchViewHolder}
 */
public class OngoingResearchModel implements LifecycleObserver, JobCallback {
    /**
     * Set from session.getStatus() in setSession and null until a session arrives, which is why
     * applyFilter and releaseResearch check it.
     */
    protected DongleResearchController recording;

    /**
     * Started in the constructor with the loaded user profile and exposed through getDataStore.
     */
    private final SignalMonitor dataStore = new SignalMonitor();

    /**
     * The presenter's getView() can be null, so every use checks it first.
     */
    private final OngoingResearchPresenter sessionHolder = new OngoingResearchPresenter(this);

    /**
     * Creates settings lazily when the constructor had no context, and at that point applies the
     * demo flag: the session features are enabled only when demo is off.
     */
    public LanlavikSettingsManager getSettings(Context context) {
        if (settings == null) {
            settings = new LanlavikSettingsManager(context);
            if(session!=null) {
                ResearchFeatures session = this.session.getSession();
                if(session!=null) {
                    session.setEnabled(!settings.isDemo());
                }
            }
        }
        return settings;
    }

    /**
     * Stays null until a context is available, either in the constructor or in getSettings; steps
     * that use settings are skipped while it is null.
     */
    private LanlavikSettingsManager settings;

    private final ResearchServiceConnection serviceConnection;

    /**
     * View holder reference.
     */
    @Nullable
    protected OngoingResearchViewHolder view;
    protected ResearchSession session;

    /**
     * Indexed directly by tooltip id; tooltipFor uses ids 1 to 5, and markTooltipShown(-1) sets
     * all six entries.
     */
    boolean[] shownTooltips = new boolean[6];

    protected final ResearchFragment host;
    protected LifecycleOwner lifecycleOwner;
    private Activity activity;
    private Context context;

    protected final StartScanningConfig scanConfig;

    /**
     * Whether the configured device is virtual.
     */
    private final boolean virtualDevice;

    /**
     * Keeps the application context when the host already has one; otherwise context stays null
     * and shouldShowTooltip resolves it later.
     */
    public OngoingResearchModel(ResearchFragment host, StartScanningConfig config, ResearchServiceConnection connection) {
        this.host = host;
        context = host.getContext();
        this.scanConfig = config;
        if(context!=null) {
            context=host.getContext().getApplicationContext();
            settings = new LanlavikSettingsManager(context);
        }

        serviceConnection = connection;

        // Marking every id as shown here means showTooltip never displays anything for a device
        // that is already usable.
        if (config.device != null) {
            if (config.device.isUsable()) {
                /*
                 * Device is already usable, so no tooltip is shown
                 */
                markTooltipShown(-1);
            }

            // The virtual flag is fixed at construction from the device's connection type.
            this.virtualDevice = config.device.getConfig() == ConnectionType.Virtual;
        } else {
            this.virtualDevice = false;
        }

        UserProfile user = ProfileManager.getInstance(context).loadProfile();
        dataStore.start(context, user);
    }

    /**
     * Runs on each ON_START after bindLifecycle. It refreshes the layout only when both the
     * presenter view and the view holder exist.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onFragmentStart() {
        if (sessionHolder.getView() != null
                && view != null) {
            view.updateLayout();
        }
    }

    /**
     * Bind this model to a lifecycle owner
     *
     * @param owner lifecycle owner to bind
     */
    public void bindLifecycle(LifecycleOwner owner) {
        lifecycleOwner = owner;
        owner.getLifecycle().addObserver(this);
    }

    /**
     * Apply current selected view.
     *
     * @param handle view holder to apply
     */
    public void attachView(@NonNull OngoingResearchViewHolder handle) {
        view = handle;
        // Without a device the action stays disabled, as startSession would ignore it.
        view.setActionEnabled(scanConfig.device != null && !scanConfig.device.isUsable());

        // When a session started before this holder was attached, the presenter already has a
        // view, so its source and processor are applied to the new holder.
        if (sessionHolder.getView() != null) {
            if(settings !=null) {
                settings.setResearch(sessionHolder.getView().getSource());
            }
            view.setProcessor(sessionHolder.getView());
        }
    }

    /**
     * The early return skips marking, so a tooltip suppressed by an idle view can still appear
     * later. Otherwise the id is marked even when it is not shown, so each id is considered only
     * once.
     */
    public void showTooltip(int id) {
        if (view == null
                || view.isIdle()
                || !AppDependencies.instance.isTooltipEnabled()) {
            return;
        }

        if (shouldShowTooltip(id)) {
            view.applyStatus(tooltipFor(id));
        }

        markTooltipShown(id);
    }

    /**
     * Maps ids 1 to 5 to content. Ids 3 and 4 use style type 1, the others type 0. Only id 5 is
     * built with attachDown false; any other id gives null.
     */
    public ConfirmPopup.PopupContent tooltipFor(int id) {
        switch (id) {
            case 1:
                return buildTooltip(0, id, R.string.signalReachedText, true);
            case 2:
                return buildTooltip(0, id, R.string.padConfigTooltipHint, true);
            case 3:
                return buildTooltip(1, id, R.string.lazyWellTextHint, true);
            case 4:
                return buildTooltip(1, id, R.string.pressToStartResearchHint, true);
            case 5:
                return buildTooltip(0, id, R.string.signalSaveSwitchHint, false);
            default:
                return null;
        }
    }

    /**
     * The type selects one of two fixed resource pairs and flags. The kind is stored so that
     * dismissTooltip can map a dismissed popup back to its preference key.
     */
    private ConfirmPopup.PopupContent buildTooltip(int type, int kind,
                                                   @StringRes int text,
                                                   boolean attachDown) {
        switch (type) {
            case 0: {
                return new ConfirmPopup.PopupContent(kind,
                        text,
                        2131100214,
                        2131230867,
                        true,
                        attachDown);
            }
            case 1: {
                return new ConfirmPopup.PopupContent(kind,
                        text,
                        2131099677,
                        2131230869,
                        false,
                        attachDown);
            }
            default:
                return null;
        }
    }

    /**
     * A negative id marks every tooltip as shown.
     */
    public void markTooltipShown(int id) {
        if (id < 0) {
            Arrays.fill(shownTooltips, true);
        } else {
            // Requires an id from 0 to 5, the size of shownTooltips.
            shownTooltips[id] = true;
        }
    }

    /**
     * setSession runs first so that recording is set before the check below. The view holder must
     * already be attached. If the controller already has a scan session, the start path is
     * replayed immediately.
     */
    @Override
    public void onJobStateChanged(ResearchSession sessionProxy) {
        setSession(sessionProxy);
        host.bindSession(sessionProxy);
        sessionProxy.setStorageMode(sessionHolder);
        view.bindResearch(sessionProxy);

        if(recording.getScanSession()!=null) {
            onResearchStarted();
        }
    }

    public IDevice getDevice() {
        return scanConfig.device;
    }

    /**
     * Returns the research only while the session is saving; in every other case it returns null.
     */
    public Research getResearch() {
        if (session == null) {
            return null;
        }

        if (session.isSaving()) {
            return session.getResearch();
        }

        return null;
    }

    public SignalMonitor getDataStore() {
        return dataStore;
    }

    public boolean isVirtualDevice() {
        return virtualDevice;
    }

    public boolean isDeviceAvailable() {
        return context != null
                && scanConfig.device != null
                && scanConfig.device.isDeviceConnected(context);
    }

    public boolean isResearchStarted() {
        return session != null
                && session.isSaving();
    }

    /**
     * The in-memory flag is checked first, then the context is resolved, then the stored
     * preference. Only ids 1, 2 and 5 have a persistent flag. For example, id 2 returns false once
     * "dongle.dontShowTooltip2" is true, while ids 3 and 4 depend only on the in-memory flag.
     */
    protected boolean shouldShowTooltip(int id) {
        if (shownTooltips[id]) {
            return false;
        }

        if (context == null) {
            context = host.getContext();

            if (context == null) {
                return false;
            }

            context = context.getApplicationContext();
        }

        switch (id) {
            case 1:
                return !PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean("dongle.dontShowTooltip1", false);
            case 2:
                return !PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean("dongle.dontShowTooltip2", false);
            case 5:
                return !PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean("dongle.dontShowTooltipPreview", false);
            default:
                return true;
        }
    }

    /**
     * Called from the service connection's unbind to detach the view holder from the controller.
     */
    public void releaseResearch() {
        if (recording != null) {
            view.unbind(recording);
        }
    }

    /**
     * Registered as the service's device callback. Events for any device other than the configured
     * one are ignored; an event for the configured device is reported to the host as a
     * disconnection.
     */
    public void onDeviceChanged(IDevice forDevice) {
        if (forDevice == null
                || !forDevice.equals(scanConfig.device)) {
            return;
        }

        host.onDisconnected();
    }

    public void applyFilter(TransportFilter filterProxy) {
        if(recording!=null) {
            recording.applyTransportFilter(filterProxy);
        }
    }

    public void onResearchStarted() {
        Log.d("ecgDongleX","on research started");
        // The presenter is bound to the controller before view.bindData, so the view holder
        // receives the presenter's view.
        sessionHolder.bindData(recording);
        // Skipped while settings does not exist yet.
        if (settings != null) {
            settings.setResearch(recording.getScanSession());
        }
        view.bindData(recording, sessionHolder.getView());
        if (settings != null
                && session != null) {
            RecordingSession scanSession = session.getStatus().getScanSession();
            settings.setResearch(scanSession);
            ResearchFeatures session1 = this.session.getSession();
            if (session1 != null) {
                session1.setEnabled(!this.settings.isDemo());
            }
        }

        // Passes the lead selected in the session features to the presenter view through
        // setLatency.
        if(session!=null&&session.getSession()!=null) {
            if(sessionHolder.getView()!=null) {
                int selectedLead = session.getSession().getSelectedLead();
                sessionHolder.getView().setLatency(selectedLead);
            }
        }
    }

    /**
     * A null session clears recording as well. When settings exist, the demo flag is applied to
     * the new session's features.
     */
    public void setSession(ResearchSession session) {
        this.session = session;
        this.recording = session == null ? null : session.getStatus();
        if (settings != null
                && session != null) {
            ResearchFeatures session1 = session.getSession();
            if (session1 != null) {
                session1.setEnabled(!this.settings.isDemo());
            }
        }
    }

    /**
     * The parameter is the demo flag, so data is enabled only outside demo mode. Demo mode also
     * posts an event telling the controller to expect delayed presentation data.
     */
    public void setDataEnabled(boolean isDemo) {
        boolean enabled = !isDemo;
        if(this.session!=null&&this.session.getSession()!=null){
            this.session.getSession().setEnabled(enabled);
        }
        if(isDemo&&recording!=null){
            recording.postEvent(ResearchEvent.ExpectPresentationDataDelay);
        }
    }

    /**
     * Uses the same guard as the action enabled in attachView. Once the user starts, tooltip 1 is
     * marked so it no longer appears.
     */
    public void startSession() {
        if (session == null
                || scanConfig.device == null
                || scanConfig.device.isUsable()) {
            return;
        }

        markTooltipShown(1);

        // A second press while saving either finishes the research, once the minimum duration is
        // reached, and shows the overlay, or posts a reset event.
        if (session.isSaving()) {
            if (session.isMinDurationReached()) {
                recording.finish(true);
                view.showOverlay();
            } else {
                recording.postEvent(ResearchEvent.ResetResearch);
            }

            return;
        }

        session.requestSave();
        view.updateDurations();
    }

    /**
     * Persists "don't show again" only for kinds 1, 2 and 5, the ones shouldShowTooltip reads.
     * Nothing is stored when the context is still null.
     */
    public void dismissTooltip(ConfirmPopup.PopupContent tag, boolean dontShowAgain) {
        if (context == null) {
            return;
        }

        if (dontShowAgain) {
            switch (tag.kind) {
                case 1:
                    PreferenceManager.getDefaultSharedPreferences(context)
                            .edit()
                            .putBoolean("dongle.dontShowTooltip1", true)
                            .apply();
                    break;
                case 2:
                    PreferenceManager.getDefaultSharedPreferences(context)
                            .edit()
                            .putBoolean("dongle.dontShowTooltip2", true)
                            .apply();
                    break;
                case 5:
                    PreferenceManager.getDefaultSharedPreferences(context)
                            .edit()
                            .putBoolean("dongle.dontShowTooltipPreview", true)
                            .apply();
                    break;
            }
        }
    }

    /**
     * Builds a new request from the scan config on every call; the service connection uses it when
     * it connects.
     */
    public DeviceRequest createScanner() {
        return new DeviceRequest(scanConfig, false);
    }

    public void setActivity(Activity activity) {
        this.activity=activity;
    }
}
