/*
 * Screen fragment that waits for a dongle device and decides how to start scanning once one is
 * found. Each entry point (the automatic start in onViewCreated, onPageChanged, and the start and
 * FakeDevice clicks) fetches a device and passes it to detectStartStep. detectStartStep turns
 * connection, compatibility, charging, permission and air-mode checks into one StartStep, which
 * runStartStep then acts on: it asks for device info or permission, notifies the navigator, shows
 * the no-dongle error, or launches a StartResearchTask. showConnectionError and hideError keep
 * errorState in step with the visible error layout. doneTryStart stops the automatic start from
 * repeating, including across saved state.
 */
package ru.ixrevia.ecgdongle.fragment.detection;

import app.binding.SpinnerCardBinding;

import app.device.source.DeviceListener;

import app.dongle.view.DongleReportView;

import app.ui3.AppDependencies;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.onboarding.ActivityHelper;
import app.onboarding.BackHandler;
import app.onboarding.CardCallback;

import dongle.api.ConnectionType;

import java.util.Locale;

import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.flavorconfig.CompatibilityStatus;
import ru.ixrevia.ecgdongle.flavorconfig.FlavorConfig;
import ru.ixrevia.ecgdongle.manager.BatteryChargingManager;
import ru.ixrevia.ecgdongle.model.StartScanningConfig;
import ru.ixrevia.ecgdongle.model.ConnectionError;
import ru.ixrevia.ecgdongle.router.FragmentHost;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.ecgdongle.router.RouterMarker;
import ru.ixrevia.transport.demo.FakeDevice;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.writeable.DocumentIntentLauncher;

/**
 * The charging and device-client listener roles are registered in onResume and removed in onPause,
 * so their callbacks only arrive while the fragment is resumed.
 */
public class DongleDetectionFragment extends Fragment implements View.OnClickListener, FragmentHost, CardCallback,
        BatteryChargingManager.ChargeListener, DeviceListener, BackHandler, StartResearchTask.Host {

    protected static final String TAG = DongleDetectionFragment.class.getSimpleName();

    /**
     * Set from the host activity in onAttach and cleared in onDetach; an activity that is not a
     * RouterMarker makes onAttach throw.
     */
    protected RouterMarker listener;
    /**
     * The error currently shown, or null once hideError runs; onDebugLongClick reports it, and
     * onClick uses it to keep a NoOtgSupport error visible.
     */
    ConnectionError errorState;
    /**
     * Created on the first attach and only given the new activity on later attaches, so one
     * instance is shared by every StartResearchTask this fragment starts.
     */
    ActivityHelper airModeManager;
    /**
     * Taken from the arguments on a fresh create and reset to false at the end of each onResume.
     */
    boolean initialStart;
    /**
     * True only while the listeners are being added in onResume.
     */
    boolean resuming;
    private DongleReportView popupHelper;
    private Page page;
    private StartResearchTask startTask;
    private SpinnerCardBinding binding;
    private EmailRequester emailRequester;
    /**
     * Becomes true once an automatic start has been tried; onSaveInstanceState and onViewCreated
     * carry it over a restore.
     */
    private boolean doneTryStart = false;

    /**
     * Writes the page and its initialStart flag under the keys that onCreate reads back.
     */
    protected static Bundle createArguments(Page state) {
        Bundle args = new Bundle();
        args.putBoolean("initialStart", state.isInitialStart());
        args.putParcelable("page", state);
        return args;
    }

    /**
     * Outcomes of detectStartStep, each handled by one branch of runStartStep.
     */
    protected enum StartStep {
        CanStart, NoDevice, AirModeRequested, Plugged, NeedPermissions, NonCompatibleDevice, NeedToGetDeviceInfo
    }

    /**
     * Dismisses any open report first so it does not stay over the next screen. doAirPlane only
     * matters for NoDevice: when it is false, a missing device leaves the screen unchanged.
     */
    private void runStartStep(StartStep step, final IDevice device, boolean doAirPlane) {
        if (popupHelper != null)
            popupHelper.dismiss();
        switch (step) {
            case NeedToGetDeviceInfo:
                // Device compatibility unknown, ask for info first.
                device.connect(binding.getRoot().getContext(), false, this::onDeviceInfoReceived);
                break;
            case NeedPermissions:
                // Once permission is granted, onPermissionsGranted runs detection again, so the
                // device can move on to a later step.
                device.requestPermission(binding.getRoot().getContext(), this::onPermissionsGranted);
                break;
            case AirModeRequested:
            case CanStart:
                hideError();

                // AirModeRequested and CanStart differ only in this flag, which the task uses as
                // airModeAllowed to decide whether it may show the air-mode dialog.
                final boolean wasAirRequested = step == StartStep.AirModeRequested;
                // Held in startTask until the task calls onTaskFinished. needsMainActivity is true
                // here, so the task goes through the main activity's location-permission request.
                startTask = new StartResearchTask(airModeManager, this, wasAirRequested, true,
                        new StartScanningConfig(device, AppDependencies.instance.getDefaultDuration()));
                startTask.run();
                break;
            case NonCompatibleDevice:
                AppDependencies.instance.getNavigator().notifyDevice(6, device);
                break;
            case NoDevice:
                if (doAirPlane)
                    showNoDongle();
                break;
            case Plugged:
                AppDependencies.instance.getNavigator().notifyDevice(5, null);
                break;
        }
    }

    /**
     * Exceptions from the second detection pass are logged and swallowed, so a failing permission
     * callback does not propagate.
     */
    private void onPermissionsGranted(IDevice device) {
        try {
            runStartStep(detectStartStep(device), device, true);
        } catch (Exception e) {
            Log.e(TAG, "doStartResearchStatus:onGotPermissions: ", e);
        }
    }

    /**
     * The error argument is ignored; the device is forwarded either way.
     */
    private void onDeviceInfoReceived(IDevice connectedDevice, Exception error) {
        onDeviceUpdated(connectedDevice, false);
    }

    /**
     * Opens the URL from getDescription in a VIEW intent with FLAG_ACTIVITY_NEW_TASK, launched
     * through DocumentIntentLauncher with the clicked view's context.
     */
    private static void openLink(View v) {
        Uri flurry = Uri.parse(AppDependencies.instance.getDescription());
        Intent tmp = new Intent(Intent.ACTION_VIEW, flurry);
        tmp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        DocumentIntentLauncher.instance.launchIntent(v.getContext(), tmp);
    }

    private static void openHelpPage(View v) {
        AppDependencies.instance.getNavigator().showPage(Page.info());
    }

    public static DongleDetectionFragment newInstance(Page state) {
        DongleDetectionFragment fragment = new DongleDetectionFragment();
        fragment.setArguments(createArguments(state));
        return fragment;
    }

    /**
     * Creates the report view on first use and shows the report for errorState before hideError
     * clears it, so this order must be kept. Returns false without a view, leaving the long click
     * unconsumed.
     */
    private boolean onDebugLongClick(final View v) {
        if (binding == null) return false;
        if (popupHelper == null)
            popupHelper = new DongleReportView(binding.getRoot());
        popupHelper.attachTo(binding.getRoot()).showReport(errorState);
        hideError();
        return true;
    }

    /**
     * Returns early when the fragment has no context. Only NoOtgSupport and NoDongleConnected set
     * new text, and "_DEVICE_" in it is replaced by the welcome text. Any other type keeps the old
     * text but still shows the layout and records errorType.
     */
    private void showConnectionError(ConnectionError errorType) {
        final Context context = getContext();
        if (context == null) return;
        String text = null;
        switch (errorType) {
            case NoOtgSupport:
                text = context.getString(R.string.device_no_hdw_support);
                break;
            case NoDongleConnected:
                text = context.getString(R.string.connect_dongle);
                break;
        }

        if (text != null) {
            final String welcome = AppDependencies.instance.getWelcomeText(context);
            text = text.replaceAll("_DEVICE_", welcome);
            binding.textG.setText(text);
        }

        binding.layout.setVisibility(View.VISIBLE);
        errorState = errorType;
    }

    /**
     * Checks run in a fixed order, and the first match wins. A missing binding or device, or a
     * device that is not connected, gives NoDevice. Unknown compatibility gives
     * NeedToGetDeviceInfo only when the device is available; otherwise it falls through. A paired
     * device while charging gives Plugged before permissions are checked. Example: connected,
     * compatible, unpaired, supported, with no dialog needed, gives CanStart.
     */
    protected StartStep detectStartStep(IDevice device) {
        if (binding == null || device == null || !device.isDeviceConnected(binding.getRoot().getContext()))
            return StartStep.NoDevice;
        final Context context = binding.getRoot().getContext();
        final CompatibilityStatus compatibilityStatus = AppDependencies.instance.checkCompatibility(device);
        if (compatibilityStatus == CompatibilityStatus.Unknown) {
            if (device.isAvailable(context))
                return StartStep.NeedToGetDeviceInfo;
        } else if (compatibilityStatus == CompatibilityStatus.NonCompatible)
            return StartStep.NonCompatibleDevice;

        boolean approvedDevice = device.isPaired() && BatteryChargingManager.getInstance().isCharging();
        if (approvedDevice)
            return StartStep.Plugged;

        if (!device.isSupported(context))
            return StartStep.NeedPermissions;

        if (airModeManager.shouldShowAirModeDialog(device))
            return StartStep.AirModeRequested;

        return StartStep.CanStart;
    }

    /**
     * Requires binding to be set, so it must run after onCreateView; only the layout itself is
     * null-checked.
     */
    protected void hideError() {
        if (binding.layout != null)
            binding.layout.setVisibility(View.GONE);
        errorState = null;
    }

    public void showNoDongle() {
        showConnectionError(ConnectionError.NoDongleConnected);
    }

    public void onNothing() {
    }

    public void setInitialStart() {
        initialStart = true;
    }

    @Override
    public void onTaskFinished() {
        startTask = null;
    }

    /**
     * Only full-screen pages trigger a start, and setting doneTryStart keeps onViewCreated from
     * starting again.
     */
    @Override
    public void onPageChanged(Page page) {
        if (page.isFullScreen()) {
            doneTryStart = true;
            final IDevice device = AppDependencies.instance.getClient().findDevice(null, true);
            runStartStep(detectStartStep(device), device, true);
        }
    }

    @Override
    public FragmentKind getFragmentKind() {
        return FragmentKind.DongleDetectionFragment;
    }

    @Override
    public void onDeviceAvailable(final IDevice device, final boolean immediate) {
        if (airModeManager != null)
            airModeManager.dismiss();
        binding.viewB.setVisibility(View.GONE);
    }

    @Override
    public boolean isFlagged() {
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (RouterMarker) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }

        if (airModeManager == null)
            airModeManager = new ActivityHelper(activity);
        else
            airModeManager.updateContext(activity);
    }

    /**
     * One handler serves every view that onCreateView wires to this fragment, dispatching on the
     * view id.
     */
    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.line2:
                view.setVisibility(View.GONE);
                break;
            case R.id.write_file:
                IDevice device = AppDependencies.instance.getClient().findDevice(null, true);
                runStartStep(detectStartStep(device), device, true);
                break;
            case R.id.third_line:
                // A NoOtgSupport error stays visible here because it is set once, in onCreateView,
                // when USB is not supported.
                if (errorState != ConnectionError.NoOtgSupport)
                    hideError();
                if (popupHelper != null)
                    popupHelper.dismiss();
                AppDependencies.instance.getNavigator().showPage(new Page(24));
                break;
            case R.id.write_file_header:
                if (errorState != ConnectionError.NoOtgSupport)
                    hideError();
                break;
            case R.id.write_command:
                AppDependencies.instance.getNavigator().showPage(new Page(23));
                break;
            case R.id.warning_title:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.forums_address))));
                break;
            case R.id.warning_top_line:
                // Runs the normal detection and start path with a FakeDevice in place of a found
                // device.
                IDevice fake = new FakeDevice(2);
                runStartStep(detectStartStep(fake), fake, true);
                break;
        }
    }

    /**
     * The arguments are read only on a fresh create. On a restore, a new instance keeps page null
     * and initialStart false, so onViewCreated does not start automatically.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null && savedInstanceState == null) {
            initialStart = args.getBoolean("initialStart", false);
            page = args.getParcelable("page");
            doneTryStart = false;
        }

        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // EmailRequester observes this fragment's lifecycle and calls requestEmail on each
            // ON_START.
            emailRequester = new EmailRequester(activity, this);
            getLifecycle().addObserver(emailRequester);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = SpinnerCardBinding.inflate(inflater, container, false);
        binding.viewC.setOnClickListener(this);
        binding.viewD.setOnClickListener(this);
        binding.viewE.setOnClickListener(this);
        binding.layout.setOnLongClickListener(this::onDebugLongClick);

        // From API 17 on, BLE4 connections are enabled on the client and viewA is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            AppDependencies.instance.getClient().enableConnectionType(ConnectionType.BLE4);
            binding.viewA.setVisibility(View.GONE);
        }

        final FlavorConfig inProgress = AppDependencies.instance;
        // buttonA is wired only when anonymous use is allowed; otherwise it is hidden.
        if (inProgress.isAnonymousAllowed()) {
            binding.buttonA.setOnClickListener(this);
        } else
            binding.buttonA.setVisibility(View.GONE);

        // A client without USB support shows the NoOtgSupport error as soon as the view is built.
        if (!inProgress.getClient().supports(ConnectionType.USB))
            showConnectionError(ConnectionError.NoOtgSupport);
        binding.layout.setOnClickListener(this);
        binding.buttonC.setOnClickListener(this);

        View viewById = binding.getRoot().findViewById(R.id.buttonAbout);
        if (viewById != null) {
            viewById.setOnClickListener(DongleDetectionFragment::openLink);
        }

        // Locale.ROOT keeps the digits unlocalized, giving the text "1.44-se (98)".
        String versionName = String.format(Locale.ROOT, "%s (%d)", "1.44-se", 98);
        binding.textA.setText(versionName);

        viewById = binding.getRoot().findViewById(R.id.btnHelp);
        if (viewById != null) {
            viewById.setOnClickListener(DongleDetectionFragment::openHelpPage);
        }

        return binding.getRoot();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        BatteryChargingManager.getInstance().removeListener(this);
        AppDependencies.instance.getClient().removeListener(this);
    }

    /**
     * addListener is called with true while resuming is set. initialStart is cleared afterwards,
     * so it only holds up to the first resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        resuming = true;
        BatteryChargingManager.getInstance().addListener(this);
        AppDependencies.instance.getClient().addListener(this, true);
        resuming = false;
        initialStart = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only true is written, and a missing key leaves the field at its current value in
        // onViewCreated.
        if (doneTryStart)
            outState.putBoolean("doneTryStart", true);
    }

    /**
     * The restored flag is applied before the check, so a start already tried before a restore is
     * not repeated.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey("doneTryStart"))
            doneTryStart = savedInstanceState.getBoolean("doneTryStart");

        if (!doneTryStart && page != null && page.isFullScreen()) {
            doneTryStart = true;
            final IDevice device = AppDependencies.instance.getClient().findDevice(null, true);
            runStartStep(detectStartStep(device), device, true);
        }
    }

    /**
     * Always returns the waitForUsbStick page, independent of the page field.
     */
    @Override
    public Page getPage() {
        return Page.waitForUsbStick();
    }

    @Override
    public void onDeviceUpdated(final IDevice device, final boolean immediate) {

    }

    @Override
    public void onChargingChanged(boolean isCharging) {

    }
}
