/*
 * Runs the screen for an ongoing research. onCreate reads the Page from the arguments, builds the
 * model and binds the service connection to it; onViewCreated builds the view holder and wires it
 * into the route; onStop releases the views, unbinds and detaches from the session. Session events
 * reach onResearchEvent and onResearchStateChanged, which cast the sender and pass it to
 * handleSessionEvent or handleSessionPhase; these drive tooltips, dialogs, menu refreshes and
 * navigation. The session field is set only by bindSession and cleared in onStop, and the dialog
 * field tracks the one alert that may later need cancelling.
 */
package ru.ixrevia.ecgdongle.fragment.research;

import device.ResearchEvent;
import device.ResearchObserver;
import device.ResearchStatus;
import device.SerializableMarker;

import app.ecg.RecordingSession;
import app.ecg.RecordingState;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;

import app.onboarding.BackHandler;
import app.onboarding.CardCallback;
import app.onboarding.CardListener;
import app.onboarding.ResearchDialogs;
import app.onboarding.RoutedFragment;

import app.research.DongleResearchController;

import app.ui3.AppDependencies;

import billing.dongle.BillingManager;

import java.util.List;

import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.TheApplicationEcgDongle;
import ru.ixrevia.ecgdongle.flavorconfig.CompatibilityStatus;
import ru.ixrevia.ecgdongle.flavorconfig.FlavorConfig;
import ru.ixrevia.ecgdongle.model.FilterCallback;
import ru.ixrevia.ecgdongle.model.ResearchSession;
import ru.ixrevia.ecgdongle.router.FragmentHost;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.ecgdongle.router.RouterMarker;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.filter.TransportFilter;
import ru.ixrevia.transport.services.ServiceLocator;

public class ResearchFragment extends RoutedFragment implements FragmentHost,
		ResearchObserver, FilterCallback, CardListener, CardCallback, BackHandler {
	/**
	 * Key under which onSaveInstanceState stores the record id of the current research.
	 */
	private final String researchIdKey = "researchId";

	/**
	 * Argument key for the Parcelable Page, written by newInstance and read back in onCreate.
	 */
	private static final String PAGE_KEY = "drfb.page";

	protected RouterMarker listener;

	protected SerializableMarker controller;

	/**
	 * Status object taken from bindSession; it is null before binding and after onStop, so every
	 * use checks it first.
	 */
	protected DongleResearchController session;

	protected OngoingResearchViewHolder v;

	protected OngoingResearchModel m;

	/**
	 * Alert that may still need cancelling, or null; the OK and cancel callbacks clear it so that
	 * later code does not cancel a closed dialog.
	 */
	private AlertDialog dialog;

	/**
	 * Runnables posted here are not tied to the view lifecycle, so the delayed checks re-test the
	 * lifecycle state when they run.
	 */
	protected final Handler handler = new Handler();

	private Page page;

	/**
	 * Created in the constructor with this fragment, so it already exists when onCreate binds it
	 * to the model.
	 */
	protected final ResearchServiceConnection serviceConnection;

	/**
	 * Set on the first disconnect so that repeated disconnect events in one scanning run are
	 * handled once; DongleStartedScanning clears it.
	 */
	private boolean disconnectHandled;

	public ResearchFragment() {
		// A retained instance keeps the model and the session across activity recreation; the
		// options-menu flag enables onCreateOptionsMenu.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		serviceConnection = new ResearchServiceConnection(this);
	}

	/**
	 * Runs 30 seconds after onStart. It returns early when contact is already good or the fragment
	 * is not resumed, and it shows tooltip 1 only while the research has not started.
	 */
	private void startScanIfNeeded() {
		if (m.getDataStore().isContactOk()) {
			return;
		}
		if (getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
			return;
		}
		if (!m.isResearchStarted()) {
			m.showTooltip(1);
		}
	}

	/**
	 * Runs 10 seconds after the view is created. A null model or session counts as idle, so the
	 * report button is then shown whenever the fragment is resumed.
	 */
	private void refreshIfIdle() {
		if (getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
			return;
		}
		if (m != null && m.session != null && m.session.getStatus().isBusy()) {
			return;
		}
		if (v != null) {
			v.showReportButton();
		}
	}

	/**
	 * Clears the field before dismissing the dialog, then tells the navigator that the host
	 * changed.
	 */
	private void onDialogOkClicked(final DialogInterface dialog,
			final int buttonId) {
		ResearchFragment.this.dialog = null;
		dialog.dismiss();
		AppDependencies.instance.getNavigator().onHostChanged(ResearchFragment.this);
	}

	private static void dismissDialog(final DialogInterface dialog,
			final int buttonId) {
		dialog.dismiss();
	}

	private void onDialogCancelled(final DialogInterface dialog) {
		ResearchFragment.this.dialog = null;
	}

	/**
	 * The parent route goes into the same bundle through putParentRoute; the page is read back in
	 * onCreate.
	 */
	public static ResearchFragment newInstance(final Page page, final List route) {
		ResearchFragment fragment = new ResearchFragment();
		Bundle args = new Bundle();
		args.putParcelable(PAGE_KEY, page);
		RoutedFragment.putParentRoute(args, route);
		fragment.setArguments(args);
		return fragment;
	}

	private void showBadDataDialog() {
		// Cancels any earlier dialog first, so at most one is tracked; exceptions from cancel and
		// show are swallowed.
		if (dialog != null) {
			try {
				dialog.cancel();
			} catch (Exception ex) {

			}
			dialog = null;
		}
		// replaceAll takes "_DEVICE_" as a regex with no special characters, so every literal
		// occurrence is replaced with the welcome text.
		String text =
				requireHostContext().getString(R.string.str_stick_introduction_research).replaceAll(
						"_DEVICE_", AppDependencies.instance.getWelcomeText(requireHostContext()));
		AlertDialog.Builder builder =
				new AlertDialog.Builder(getActivity())
						.setTitle(2131886269)
						.setMessage(text)
						.setPositiveButton(android.R.string.ok,
								this::onDialogOkClicked);
		try {
			dialog = builder.show();
		} catch (Exception ex) {

		}
	}

	/**
	 * Overridable factory; the model gets the page's scan configuration and the shared service
	 * connection.
	 */
	protected OngoingResearchModel createModel(Page page) {
		return new OngoingResearchModel(this, page.startScanningConfig,
				serviceConnection);
	}

	protected OngoingResearchViewHolder createViewHolder(final ViewGroup root,
			final Bundle savedInstanceState) {
		return new OngoingResearchViewHolder(root, m, getActivity(), this::getChildFragmentManager);
	}

	void refreshOptionsMenu() {
		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
		}
	}

	public boolean hasActiveResearch() {
		return m.isVirtualDevice();
	}

	/**
	 * True only when a session is bound and reports ready.
	 */
	public boolean isSessionActive() {
		return session != null && session.isReady();
	}

	/**
	 * Stores the status object and registers this fragment as its observer, so events start
	 * reaching onResearchEvent; onStop undoes both.
	 */
	public void bindSession(ResearchSession session) {
		this.session = session.getStatus();
		this.session.addObserver(this);
	}

	public void onDisconnected() {
		if (disconnectHandled) {
			return;
		}
		disconnectHandled = true;
		// A ready session that reached its minimum duration is finished; in every other case the
		// navigator is told that the host changed.
		if (session != null && session.isReady()
				&& session.getMinDurationReached()) {
			session.finish(false);
		} else {
			AppDependencies.instance.getNavigator().onHostChanged(this);
		}
	}

	/**
	 * Shows a short toast, then passes navigation back through the navigator.
	 */
	void showConnectFailure() {
		Toast.makeText(requireHostContext(), R.string.mr_cast_haptics_keepalive_failure,
				Toast.LENGTH_SHORT).show();
		AppDependencies.instance.getNavigator().onHostChanged(this);
	}

	public void handleSessionEvent(DongleResearchController sender,
								   ResearchEvent evt) {
		switch (evt) {
			case DongleStartedScanning:
				// A new scanning run re-arms onDisconnected.
				disconnectHandled = false;
				m.onResearchStarted();
				refreshOptionsMenu();
				break;
			case GotMinDuration:
				m.showTooltip(2);
				refreshOptionsMenu();
				break;
			case DisconnectedBroadcast:
				onDisconnected();
				break;
			case ResetResearch:
				refreshOptionsMenu();
				break;
			case DongleStoppedScanning:
				// The controller's stop reason picks the response. Bad data shows the dialog only
				// while the device is still available, and otherwise leaves the screen.
				switch (sender.getController().getReason()) {
					case BadData:
						if (m.isDeviceAvailable()) {
							showBadDataDialog();
						} else {
							AppDependencies.instance.getNavigator().onHostChanged(this);
						}
						break;
					case ShouldReconnectDevice:
						showReconnectDialog();
						break;
					case DisconnectedWhileCommunicating:
						onDisconnected();
						break;
					default:
						break;
				}
				break;
			// Takes the same steps as the compatibility check in onCreate.
			case IncompatibleDevice:
				FlavorConfig flavorConfig = AppDependencies.instance;
				flavorConfig.getNavigator().notifyDevice(6, m.getDevice());
				flavorConfig.getNavigator().showPage(Page.waitForUsbStick());
				break;
			default:
				break;
		}
	}

	@Override
	public void onResearchEvent(ResearchStatus status, ResearchEvent reason) {
		// The cast holds because bindSession registers on a DongleResearchController.
		handleSessionEvent((DongleResearchController) status, reason);
	}

	public void handleSessionPhase(DongleResearchController sender,
								   RecordingState prevState, RecordingState state) {
		// Only entering Finishing matters here; it refreshes the menu.
		switch (state) {
			case Finishing:
				refreshOptionsMenu();
				break;
			default:
				break;
		}
	}

	void scheduleRefreshCheck() {
		handler.postDelayed(() -> refreshIfIdle(), 10000L);
	}

	/**
	 * Used by code that may run while detached, such as the dialog builders posted to the handler.
	 */
	protected Context requireHostContext() {
		Activity activity = getActivity();
		if (activity != null) {
			return activity;
		}
		// without an activity use the view holder's context, then the application
		if (v != null) {
			return v.getContext();
		}
		return TheApplicationEcgDongle.getAppContext();
	}

	@Override
	public void onPageChanged(Page page) {
	}

	void showReconnectDialog() {
		// The tooltip is marked before the availability check, so it is marked even when no dialog
		// is shown.
		m.markTooltipShown(-1);
		Context context = getActivity();
		if (context == null) {
			context = requireHostContext();
		}
		if (!m.isDeviceAvailable()) {
			return;
		}
		final String dialogText =
				context.getString(R.string.str_device_selection_dialog_warning_body_new)
						.replaceAll("_DEVICE_", AppDependencies.instance.getWelcomeText(context));
		// Here OK only dismisses the dialog; the cancel listener is what clears the field.
		dialog = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
				.setTitle(R.string.str_device_decided_to_reconnect).setMessage(dialogText)
				.setPositiveButton(android.R.string.ok,
						ResearchFragment::dismissDialog)
				.setOnCancelListener(this::onDialogCancelled).show();
	}

	@Override
	public FragmentKind getFragmentKind() {
		return FragmentKind.StickResearchFragment;
	}

	void showInfoDialog() {
		// Posted so that the dialog is built after the current call returns, with a context from
		// requireHostContext.
		handler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder =
						new AlertDialog.Builder(requireHostContext(), R.style.MyAlertDialogStyle)
								.setTitle(2131886139)
								.setMessage(R.string.message_enable_bluetooth_description);
				builder.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog,
										final int buttonId) {
										dialog.dismiss();
									}
								});
				builder.show();
			}
		});
	}

	public void disconnectService() {
		serviceConnection.reapplyConfig();
	}

	@Override
	public boolean isFlagged() {
		return true;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The hosting activity must implement RouterMarker, or attaching fails with a
		// ClassCastException.
		try {
			listener = (RouterMarker) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}

		// With a retained instance the model survives recreation and is given the new activity
		// here.
		if (m != null) {
			m.setActivity(activity);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (ServiceLocator.instance.getServicesAvailability().isServiceEnabled()) {
			BillingManager.getInstance(getActivity()).onResume();
		}

		if (getArguments() != null) {
			page = getArguments().getParcelable(PAGE_KEY);
		}

		// Without a page no model is created, and later callbacks that use the model without
		// checking rely on a page having been supplied.
		if (page == null) {
			return;
		}

		IDevice device = page.startScanningConfig.device;

		// The fragment tag takes priority over the page's tag name for the route.
		initRoute(getTag() != null ? getTag() : page.getTagName());

		// The model must exist before the service connection is bound to it.
		m = createModel(page);
		serviceConnection.bind(m);

		m.setActivity(getActivity());

		FlavorConfig flavorConfig = AppDependencies.instance;
		// A device reported as NonCompatible sends the user to the USB-stick waiting page at once.
		if (flavorConfig.checkCompatibility(device) == CompatibilityStatus.NonCompatible) {
			flavorConfig.getNavigator().notifyDevice(6, device);
			flavorConfig.getNavigator().showPage(Page.waitForUsbStick());
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.research, menu);
		// The proposal item stays in the menu only when the flavor is skippable.
		if (!AppDependencies.instance.isSkippable()) {
			menu.removeItem(R.id.request_proposal);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
										final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_ongoing_research, container, false);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the dialog only if it is still showing; failures are ignored.
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.cancel();
			} catch (Exception ex) {

			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Without a model session no item is handled, and false lets other handlers act.
		ResearchSession s = m == null ? null : m.session;
		if (s == null) {
			return false;
		}
		switch (item.getItemId()) {
			case R.id.show_device_info:
				RecordingSession r = s.getRecordingSession();
				if (r != null) {
					ResearchDialogs.show2(getFragmentManager(), r.getDevice().getIdentity(),
							r.getDeviceSpec());
				}
				return true;
			case R.id.request_proposal:
				if (s.getRecordingSession() != null) {
					// Toggles the card container, and only once a recording session exists.
					v.setCardVisible(!v.isCardContainerVisible());
				}
				return true;
			default:
				return false;
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (m == null) {
			return;
		}
		// A record id is saved only when the model has a research.
		Research r = m.getResearch();
		if (r != null) {
			outState.putInt(researchIdKey, r.getRecordId());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		handler.postDelayed(() -> startScanIfNeeded(), 30000L);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Releases the view holder and unbinds; then it detaches the observer before posting
		// ResearchFragmentStopped, and drops the session.
		if (v != null) {
			v.release();
		}
		serviceConnection.unbind();
		if (session != null) {
			session.removeObserver(this);
			session.postEvent(ResearchEvent.ResearchFragmentStopped);
			session = null;
		}
		if (m != null) {
			m.setSession(null);
		}
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		// Assumes onCreate built the model, which happens only when a page argument was present.
		m.bindLifecycle(getViewLifecycleOwner());
		serviceConnection.attach();
		v = createViewHolder((ViewGroup) view, savedInstanceState);
		m.attachView(v);
		// Replaces the route children with the one registered by the new view holder, so recreated
		// views do not pile up children.
		this.route.clearChildren();
		this.route.addChild(v.registerReceiver(this.route));
		scheduleRefreshCheck();
		if (m.getDevice().isUsable()) {
			showInfoDialog();
		}
	}

	@Override
	public boolean isAvailable() {
		// Back handling: hiding an open card consumes the press, and true is returned; otherwise
		// the session is terminated, the overlay is shown and false is returned.
		if (v.hideCard()) {
			return true;
		}
		if (session != null) {
			session.terminate();
		}
		if (v != null) {
			v.showOverlay();
		}
		return false;
	}

	@Override
	public Page getPage() {
		return page;
	}

	@Override
	public void onResearchStateChanged(ResearchStatus sender,
			RecordingState prevState, RecordingState state) {
		handleSessionPhase((DongleResearchController) sender, prevState, state);
	}

	@Override
	public void accept(TransportFilter s) {
		// A filter that arrives while no session is bound is dropped.
		if (session != null) {
			session.applyTransportFilter(s);
		}
	}
}
