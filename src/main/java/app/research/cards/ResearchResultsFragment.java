/*
 * Shows the results of one recorded research as a column of cards with a bottom menu, and drives
 * sending the research to the cloud service and paying for it. State lives in an activity-scoped
 * ResearchResultsViewModel. onViewCreated observes its errors, send state, cloud record and sent
 * profile, and mirrors the last two into the fragment arguments so a later load can restore them.
 * Cards come from a ResearchCardManager that is rebuilt in each onCreateView, and they are shown
 * or hidden through the CardContainer's switch builder. The instance is retained, so its inflated
 * view, helper and any running StartResearchTask survive reattachment and are re-bound in onAttach
 * and onCreateView.
 */
package app.research.cards;

import app.ui3.AppDependencies;
import app.ui3.BuildFlags;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;

import app.onboarding.ActivityHelper;
import app.onboarding.BackHandler;
import app.onboarding.CardCallback;
import app.onboarding.CardListener;
import app.onboarding.RoutedFragment;
import app.onboarding.ResearchDialogs;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import billing.dongle.BillingManager;
import billing.dongle.ResearchListener;

import analytics.AnalyticsTracker;

import dongle.api.Calibration;
import dongle.api.DeviceIdentity;

import app.logging.Logger;

import app.ecg.RecordingSession;

import app.ui.card.ScrollCallbackHost;

import java.io.File;
import java.util.Collections;
import java.util.List;

import ru.ixrevia.common.model.CardioCloudResearch;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.fragment.detection.StartResearchTask;
import ru.ixrevia.ecgdongle.flavorconfig.FlavorConfig;
import ru.ixrevia.ecgdongle.model.StartScanningConfig;
import ru.ixrevia.ecgdongle.model.PatientProfile;
import ru.ixrevia.ecgdongle.model.ReportDestination;
import ru.ixrevia.ecgdongle.model.research.ResearchEcgDongle;
import ru.ixrevia.ecgdongle.router.FragmentHost;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.ecgdongle.router.RouterMarker;
import ru.ixrevia.ecgdongle.view.CardContainer;
import ru.ixrevia.ecgdongle.view.card.CardioCloudResearchHolder;
import ru.ixrevia.ecgdongle.view.card.PayCardioCloudResearchCard;
import ru.ixrevia.ecgdongle.view.card.ResearchResultsCard2;
import ru.ixrevia.ecgdongle.view.card.SendResearchToCardioCloudCard;
import ru.ixrevia.ecgdongle.view.card.exports.ExportCard;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.services.ServiceLocator;

public class ResearchResultsFragment extends RoutedFragment implements FragmentHost, CardioCloudResearchHolder.ActionListener, CardCallback, CardListener, BackHandler, StartResearchTask.Host {
    protected Page currentPage;
    protected ViewGroup contentContainer;
    View loadingView;
    CardContainer cardContainer;
    /**
     * Set by startSending; while it is true, onResume neither refreshes the payment card nor
     * restores saved cards.
     */
    boolean sendStarted;
    /**
     * Image file for the CardioCloud send card; onActivityResult hands it to the card on OK and
     * clears it on OK or cancel.
     */
    File imageFile;
    /**
     * Rebuilt on each onCreateView for the current route; it owns the cards and saves or restores
     * them through bundles.
     */
    ResearchCardManager cardFactory;
    BottomNavigationView bottomNavigation;
    /**
     * Created in the first onAttach and only re-pointed at the new activity afterwards; its
     * pending action is replayed once the view is built.
     */
    ActivityHelper helper;
    ResearchResultsViewModel viewModel;
    private RouterMarker listener;
    /**
     * True while selectBottomItemForView changes the selection in code, so onBottomItemSelected
     * ignores the callback that setSelectedItemId fires instead of reopening a card or starting a
     * send.
     */
    private boolean menuSuppressed;
    /**
     * Non-null from tryStartResearch until onTaskFinished; onAttach(Context) has it observe the
     * lifecycle again after reattachment.
     */
    private StartResearchTask sendTask;
    /**
     * Bundle from onViewStateRestored, consumed by the next onResume that restores cards and then
     * cleared, so cards are restored only once.
     */
    private Bundle savedState;
    /**
     * Bound to the looper of the thread that creates the fragment; it defers refreshCards until
     * after onCreateView has returned.
     */
    Handler handler = new Handler();
    /** Held here: BillingManager keeps its listeners weakly. */
    private final ResearchListener researchListener = this::onResearchChanged;

    public ResearchResultsFragment() {
        // Retained, so the same instance and its inflated contentContainer outlive configuration
        // changes, which is why onCreateView reuses the old view and detaches it.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    /**
     * Scrolls the container so the card shows with a 16dp margin above it, unless the card already
     * lies wholly inside. Example: card top 300px on screen with height 150, container top 200
     * with height 600; 300 > 200 and 450 < 800, so nothing moves.
     */
    private void scrollViewToCard(View view) {
        if (view == null) return;

        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        int cardTop = loc[1];
        cardContainer.getLocationOnScreen(loc);
        int scrollTop = loc[1];

        // Card already fully visible inside the container
        if (cardTop > scrollTop && cardTop + view.getHeight() < scrollTop + cardContainer.getHeight()) {
            return;
        }

        int topAvailable;
        // The offset is summed up to the container. For example, a card at top 40 inside a child
        // at top 500 gives 540; at density 2 the padding is 32px, so the scroll target is 508.
        topAvailable = topOffsetWithin(view, cardContainer);
        view.requestFocus();
        int scrollPadding = (int) (16 * cardContainer.getResources().getDisplayMetrics().density);
        cardContainer.smoothScrollTo(0, topAvailable - scrollPadding);
    }

    /**
     * Walks up the parent chain, adding each view's top, until the parent is the container; if a
     * non-View parent comes first, it returns the sum so far.
     */
    private int topOffsetWithin(View view, ViewGroup container) {
        int top = view.getTop();
        ViewParent parent;
        while ((parent = view.getParent()) != container) {
            if (!(parent instanceof View)) {
                break;
            }
            view = (View) parent;
            top += view.getTop();
        }
        return top;
    }

    /**
     * Runs the helper's pending action; onCreateView posts this only when such an action is set.
     */
    private void refreshCards() {
        helper.runPending();
    }

    /**
     * Clearing posts null, which showSendFailure ignores, so a recreated view does not get the
     * same failure redelivered and shown again.
     */
    private void onOkClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
        viewModel.clearError();
    }

    /**
     * Sends the failed profile's description (null when there is no profile) and the exception to
     * the logger, then clears the error as the OK button does.
     */
    private void onReportClicked(ResearchResultsViewModel.SendFailure error, DialogInterface dialog, int which) {
        Logger.sendMessage(error.profile == null ? null : error.profile.description);
        Logger.sendException(getContext(), error.error, 500);
        viewModel.clearError();
    }

    /**
     * The page is read back in onCreate; the parent route goes into the arguments through
     * RoutedFragment's own helper.
     */
    public static ResearchResultsFragment newInstance(Page researchPage, List parentRoute) {
        ResearchResultsFragment fragment = new ResearchResultsFragment();
        Bundle args = new Bundle();
        args.putParcelable("page", researchPage);
        RoutedFragment.putParentRoute(args, parentRoute);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Kept in the arguments under the key that loadResearch checks, so a later load for this
     * fragment prefers it over the stored record.
     */
    private void saveCloudResearch(CardioCloudResearch cloudResearch) {
        Bundle args = getArguments();
        if (args != null) {
            args.putSerializable("srf.cloudResearch", cloudResearch);
        }
    }

    /**
     * Null arrives after clearError and is ignored. show() can throw BadTokenException once the
     * activity window is gone, and that is only logged. The report button appears only when
     * BuildFlags.netBlame is set.
     */
    private void showSendFailure(ResearchResultsViewModel.SendFailure error) {
        if (error == null) return;
        hideLoading();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.errorSendFailed);
        builder.setMessage(R.string.errorSendFailedMessage);
        builder.setPositiveButton(android.R.string.ok, (x, y) -> onOkClicked(x, y));
        if (BuildFlags.netBlame) {
            builder.setNeutralButton(R.string.message_report, (x, y) -> onReportClicked(error, x, y));
        }
        try {
            builder.show();
        } catch (WindowManager.BadTokenException e) {
            Log.e("EcgDongle", e.getMessage(), e);
            Logger.logException(e);
        }
    }

    /**
     * Stored next to the cloud record so loadResearch can restore both together.
     */
    private void saveSentProfile(PatientProfile profile) {
        Bundle args = getArguments();
        if (args != null) {
            args.putSerializable("srf.sentProfile", profile);
        }
    }

    /**
     * Keeps the bottom menu in step with the card that became primary. Only the send card and the
     * export card have items; any other card leaves the selection as it is.
     */
    private void selectBottomItemForView(View view) {
        menuSuppressed = true;
        if (view instanceof SendResearchToCardioCloudCard) {
            bottomNavigation.setSelectedItemId(R.id.research_results_menu_cardio_cloud);
        } else if (view instanceof ExportCard)
            bottomNavigation.setSelectedItemId(R.id.research_results_menu_export);
        menuSuppressed = false;
    }

    /**
     * Billing changes are applied only while the fragment is resumed; otherwise the next onResume
     * refreshes the payment card anyway, unless a send was started.
     */
    private void onResearchChanged(CardioCloudResearch research) {
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            refreshPaymentCard();
        }
    }

    /**
     * None has no case and changes nothing. Sent relies on the cloud record having been posted
     * before it, so updatePayCard finds that record and updateBottomMenu drops the cloud items.
     */
    private void onSendStateChanged(ResearchResultsViewModel.SendState state) {
        switch (state) {
            case Failed:
                hideLoading();
                break;
            case Sending:
                // With no cloud record yet, this hides the payment card with animation.
                updatePayCard(false, false);
                showLoading();
                break;
            case Sent:
                hideLoading();
                updatePayCard(false, false);
                updateBottomMenu();
                break;
        }
    }

    /**
     * Re-reads the cloud record from the database first, then updates the cards without animation.
     */
    private void refreshPaymentCard() {
        viewModel.linkCloudResearch();
        updatePayCard(false, true);
    }

    /**
     * A sent research, or a build without the cloud service, loses both the reports item and the
     * cloud item; otherwise the reports item is removed only when the stored profile has no doctor
     * id.
     */
    private void updateBottomMenu() {
        CardioCloudResearch research = (CardioCloudResearch) viewModel.getCloudResearch().getValue();
        if (research != null || !AppDependencies.instance.isCardioCloudEnabled()) {
            bottomNavigation.getMenu().removeItem(R.id.research_results_menu_reports);
            bottomNavigation.getMenu().removeItem(R.id.research_results_menu_cardio_cloud);
        } else {
            PatientProfile profile = PatientProfile.load(bottomNavigation.getContext());
            if (profile.doctorId == null) {
                bottomNavigation.getMenu().removeItem(R.id.research_results_menu_reports);
            }
        }
        bottomNavigation.setLabelVisibilityMode(1);
    }

    /**
     * When no device is found, no task starts and the navigator is told that this fragment is the
     * host instead.
     */
    void startSending() {
        sendStarted = true;
        AnalyticsTracker.getInstance(contentContainer.getContext()).logNewResearch();
        if (!tryStartResearch()) {
            AppDependencies.instance.getNavigator().onHostChanged(this);
        }
    }

    /**
     * Scoped to the activity, so the same instance is shared with other fragments there and
     * outlives this view; init resets it when the research changes.
     */
    public ResearchResultsViewModel getViewModel() {
        ViewModelProvider provider = new ViewModelProvider(requireActivity());
        return provider.get(ResearchResultsViewModel.class);
    }

    /**
     * With program set, as from onCreateView, it only shows the payment card, and only for a cloud
     * record whose status still calls for payment; a null record does nothing. Otherwise: no
     * record hides the payment card; DoNotNeedToPayOMC hides the send card; any other status shows
     * the payment card at position 1, with this fragment as its pay listener, and hides the send
     * card.
     */
    void updatePayCard(boolean program, boolean noAnimation) {
        CardioCloudResearch research = (CardioCloudResearch) viewModel.getCloudResearch().getValue();
        if (program) {
            if (research != null) {
                switch (research.getStatus()) {
                    case DoNotNeedToPay:
                    case Completed:
                    case PayedGplay:
                        return;
                    default:
                        PayCardioCloudResearchCard card = (PayCardioCloudResearchCard)cardFactory.getOrCreateCard(CardType.PayCardioCloudResearch, contentContainer.getContext());
                        cardContainer.showView(card);
                }
            }
        } else {
            // refreshPaymentCard passes noAnimation true, so its switch is instant; the send-state
            // changes pass false and animate.
            boolean animate = !noAnimation;
            if (research == null) {
                cardContainer.newSwitchBuilder().addHiding(cardFactory.getPayCardioCloudResearchCard()).runWith(animate);
            } else {
                if (research.getStatus() == CardioCloudResearch.PaymentStatus.DoNotNeedToPayOMC) {
                    cardContainer.newSwitchBuilder().addHiding(cardFactory.getSendResearchToCardioCloudCard()).runWith(animate);
                } else {
                    // Called for its effect of creating the card, so the getter below returns it.
                    cardFactory.getOrCreateCard(CardType.PayCardioCloudResearch, contentContainer.getContext());
                    PayCardioCloudResearchCard older = cardFactory.getPayCardioCloudResearchCard();
                    older.setPayLanlavikListener(this);
                    cardContainer.newSwitchBuilder().addShowingAt(older, 1).addHiding(cardFactory.getSendResearchToCardioCloudCard()).runWith(animate);
                }
            }
        }
    }

    @Override
    public void onPrimaryAction() {
        // Ignored for completed, paid, free or denied statuses. Otherwise it drops the cloud
        // record (also from the database), empties both saved argument keys and swaps the payment
        // card for the send card.
        CardioCloudResearch research = (CardioCloudResearch) viewModel.getCloudResearch().getValue();
        if (research != null) {
            switch (research.getStatus()) {
                case Completed:
                case PayedGplay:
                case DoNotNeedToPay:
                case CloudConfirmedPayedGPlay:
                case Denied:
                    return;
            }
        }
        viewModel.clearCloudResearch();
        // Storing null keeps the keys present; loadResearch checks containsKey, so a later load
        // posts a null cloud record instead of the one in the database.
        getArguments().putSerializable("srf.sentProfile", null);
        getArguments().putSerializable("srf.cloudResearch", null);
        // Both cards are created first so the getters in the switch below have cards to return.
        cardFactory.getOrCreateCard(CardType.PayCardioCloudResearch, contentContainer.getContext());
        cardFactory.getOrCreateCard(CardType.SendResearchToCardioCloud, contentContainer.getContext());
        cardContainer.newSwitchBuilder().addShowing(cardFactory.getSendResearchToCardioCloudCard()).addHiding(cardFactory.getPayCardioCloudResearchCard()).start();
    }

    void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onTaskFinished() {
        // Drops the reference so onAttach no longer re-observes a finished task.
        sendTask = null;
    }

    @Override
    public void onPageChanged(Page page) {

    }

    /**
     * Always returns true, so the tapped item is shown as selected; the tap is ignored while
     * selectBottomItemForView sets the selection in code.
     */
    public boolean onBottomItemSelected(MenuItem item) {
        if (menuSuppressed) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.research_results_menu_cardio_cloud:
                showCard(CardType.SendResearchToCardioCloud);
                break;
            case R.id.research_results_menu_export:
                showCard(CardType.Export);
                break;
            case R.id.research_results_menu_upload:
                startSending();
                break;
            case R.id.research_results_menu_reports:
                showSendTarget(ReportDestination.CardioCloudMyDoctor);
                break;
        }
        return true;
    }

    @Override
    public FragmentKind getFragmentKind() {
        return FragmentKind.ResearchResultsFragment;
    }

    /**
     * Cards that can ask for scrolling are given a callback to scrollViewToCard before they are
     * shown.
     */
    public void showCard(CardType type) {
        View card = cardFactory.getOrCreateCard(type, contentContainer.getContext());
        if (card instanceof ScrollCallbackHost) {
            ((ScrollCallbackHost)card).setScrollCallback(view -> scrollViewToCard(view));
        }
        cardContainer.newSwitchBuilder().addShowing(card).start();
    }

    @Override
    public boolean isFlagged() {
        return true;
    }

    /**
     * Returns true only when a device was found and the task was started; the task is kept until
     * onTaskFinished.
     */
    protected boolean tryStartResearch() {
        FlavorConfig flavorConfig = AppDependencies.instance;
        IDevice device = flavorConfig.getClient().findDevice(null, true);
        if (device != null) {

            sendTask = new StartResearchTask(helper, this, flavorConfig.isDebugOnly(), true, new StartScanningConfig(device, flavorConfig.getDefaultDuration()));
            sendTask.run();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Image picked for the CardioCloud send card
        if (requestCode == 1002) {
            if (resultCode == Activity.RESULT_OK) {
                SendResearchToCardioCloudCard card = cardFactory.getSendResearchToCardioCloudCard();
                if (card != null) {
                    // If the send card no longer exists, the file is dropped anyway.
                    card.setImageFile(imageFile);
                }
                imageFile = null;
                return;
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                imageFile = null;
                return;
            }
        }

        // Reached for other request codes, and for request 1002 with a result other than OK or
        // cancelled, which leaves imageFile set.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity self) {
        super.onAttach(self);
        try {
            // The host activity must implement RouterMarker; otherwise attaching fails with a
            // ClassCastException.
            listener = (RouterMarker) self;
        } catch (ClassCastException e) {
            throw new ClassCastException(self.toString() +
                    " must implement OnFragmentInteractionListener");
        }
        ServiceLocator locator = ServiceLocator.instance;
        // On each attach, when services are available for this activity, an expired token is
        // refreshed.
        if (locator.getServicesAvailability().checkAvailability(self)) {
            locator.getTokenManager().refreshIfExpired();
        }
        // The helper survives with the retained instance; later attaches only switch its context
        // to the new activity.
        if (helper == null) {
            helper = new ActivityHelper(self);
        } else {
            helper.updateContext(self);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Bundle args = getArguments();
            currentPage = args.getParcelable("page");
            // Without a page, onCreate ends here, with no view model, no route and no billing
            // resume.
            if (currentPage == null) {
                return;
            }
            viewModel = getViewModel();
            // Loads the research on a background thread; the arguments double as saved state,
            // because that is where the cloud record and sent profile are mirrored.
            viewModel.init(getContext(), currentPage, args);
            // The route is named by the fragment tag, or by the page's tag name when there is no
            // tag.
            initRoute(getTag() != null ? getTag() : currentPage.getTagName());
        }
        if (ServiceLocator.instance.getServicesAvailability().isServiceEnabled()) {
            BillingManager.getInstance(getActivity()).onResume();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.research_results_fragment, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When no route exists, the cards are built for the root path alone.
        if (route != null) {
            cardFactory = AppDependencies.instance.buildScreen(route.getPath(), this::getChildFragmentManager);
            route.addChild(cardFactory);
        } else {
            cardFactory = AppDependencies.instance.buildScreen(Collections.singletonList("/"), this::getChildFragmentManager);
        }
        // A new card factory is made for each view, so it is given the current view model and view
        // lifecycle every time.
        cardFactory.setViewModel(viewModel);
        cardFactory.setLifecycleOwner(getViewLifecycleOwner());
        View view = contentContainer;
        // Inflated only the first time; later passes reuse the retained view together with its
        // cards and listeners.
        if (view == null) {
            contentContainer = (ViewGroup)inflater.inflate(R.layout.research_results_fragment_cards, container, false);
            loadingView = contentContainer.findViewById(R.id.progress);
            cardContainer = contentContainer.findViewById(R.id.cards);
            bottomNavigation = contentContainer.findViewById(R.id.bottom_menu);
            cardContainer.setHasPadding(false);
            cardContainer.setOnPrimaryViewChangedListener(view1 -> selectBottomItemForView(view1));
            // The rate-us card decides by itself whether it shows (RateUsCard.shouldShowCard).
            cardContainer.addView(cardFactory.getOrCreateCard(CardType.RateUs, contentContainer.getContext()));
            updateBottomMenu();
            bottomNavigation.setOnNavigationItemSelectedListener(item -> onBottomItemSelected(item));
        } else if (view.getParent() instanceof ViewGroup) {
            // Retained view: detach it from the previous parent
            ((ViewGroup)contentContainer.getParent()).removeView(contentContainer);
        }
        // Looked up on every pass because the card factory is new and must be handed the results
        // card again.
        ResearchResultsCard2 card2 = contentContainer.findViewById(R.id.research_results_2);
        card2.setViewModel(viewModel, getViewLifecycleOwner());
        cardFactory.setResultsCard(card2);
        // Shows the payment card at once if the cloud record is already known; while the record is
        // still loading, this does nothing.
        updatePayCard(true, false);
        // Deferred with the handler so the pending action runs after the view has been returned
        // and attached.
        if (helper.pendingAction.isSet()) {
            handler.post(() -> refreshCards());
        }

        // Registered on every onCreateView with the field-held listener.
        BillingManager.getInstance(container.getContext()).addListener(researchListener);
        return contentContainer;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Device info is answered only once the research has loaded; the item is consumed even
        // when the device has no identity and no dialog opens.
        Research researchDB = viewModel.getResearch();
        if (researchDB != null && item.getItemId() == R.id.research_results_deviceinfo) {
            RecordingSession session = researchDB.getResearchConfig();
            DeviceIdentity deviceIdentity = session.getDevice().getIdentity();
            Calibration calibration = session.getDeviceSpec();
            if (deviceIdentity != null) {
                ResearchDialogs.show2(getFragmentManager(), deviceIdentity, calibration);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Below API 21, cards are also saved into the arguments on pause.
        if (Build.VERSION.SDK_INT < 21) {
            cardFactory.saveCards(getArguments());
        }
    }

    @Override
    public void onResume() {
        // Set before anything else so a permission request during sending can reach the current
        // activity; the lambda reads getActivity at call time, so it yields null after detach.
        viewModel.setActivityProvider(() -> getActivity());
        super.onResume();
        // After startSending, the payment card and the saved cards are left alone.
        if (!sendStarted) {
            refreshPaymentCard();
            if (savedState != null) {
                // Restored cards are shown one by one, and null entries are skipped.
                for (View card : cardFactory.restoreCards(savedState, getArguments(), contentContainer.getContext())) {
                    if (card != null) {
                        cardContainer.showView(card);
                    }
                }
                savedState = null;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Card state goes into outState and comes back through onViewStateRestored and then
        // onResume.
        cardFactory.saveCards(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Observing with the view lifecycle removes these observers when the view is destroyed
        // while the retained fragment lives on; a new view gets the last value of each again.
        viewModel.getErrors().observe(getViewLifecycleOwner(), failure -> showSendFailure((ResearchResultsViewModel.SendFailure) failure));
        viewModel.getSendState().observe(getViewLifecycleOwner(), state -> onSendStateChanged((ResearchResultsViewModel.SendState) state));
        viewModel.getCloudResearch().observe(getViewLifecycleOwner(), cloudResearch -> saveCloudResearch((CardioCloudResearch) cloudResearch));
        viewModel.getSentProfile().observe(getViewLifecycleOwner(), profile -> saveSentProfile((PatientProfile) profile));
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Stored even when null, so a view without saved state makes onResume restore nothing.
        savedState = savedInstanceState;
        if (savedInstanceState == null) return;
        if (cardFactory.getPayCardioCloudResearchCard() != null) {
            // A restored payment card needs this fragment set again as its pay listener.
            cardFactory.getPayCardioCloudResearchCard().setPayLanlavikListener(this);
        }
    }

    void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Answering this query starts a send as a side effect, and the answer is always true.
     */
    @Override
    public boolean isAvailable() {
        startSending();
        return true;
    }

    public void showSendTarget(ReportDestination destination) {
        // update records whether the send card existed before this call. The doctor destination
        // passes it to showMyDoctor; other destinations set the target and scroll callback and
        // then show the card.
        boolean update = cardFactory.getSendResearchToCardioCloudCard() != null;
        cardFactory.getOrCreateCard(CardType.SendResearchToCardioCloud, contentContainer.getContext());
        SendResearchToCardioCloudCard card = cardFactory.getSendResearchToCardioCloudCard();
        if (card != null) {
            switch (destination) {
                case CardioCloudMyDoctor:
                    card.showMyDoctor(update);
                    break;
                default:
                    card.setSendTarget(destination);
                    card.setScrollCallback(view -> scrollViewToCard(view));
                    cardContainer.newSwitchBuilder().addShowing(card).start();
            }
        }
    }

    @Override
    public Page getPage() {
        return currentPage;
    }

    @Override
    public void onSecondaryAction() {
        ResearchEcgDongle research = viewModel.getResearch();
        if (research == null) return;
        if (ServiceLocator.instance.getServicesAvailability().isServiceEnabled()) {
            BillingManager.getInstance(getActivity()).payForResearch(research, getActivity());
        }
    }

    @Override
    public void onAttach(Context context) {
        // super.onAttach(context) also runs the Activity overload above, so the helper and
        // listener are set before a running send task observes the lifecycle again.
        super.onAttach(context);
        StartResearchTask task = this.sendTask;
        if (task != null) {
            task.observeLifecycle();
        }
    }
}
