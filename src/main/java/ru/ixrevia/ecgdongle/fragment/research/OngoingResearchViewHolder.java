/*
 * Wires the research screen's views to an OngoingResearchModel and reacts to a research
 * controller's state changes and events. The constructor finds its views by id, builds the signal
 * slider, the status popup and the settings popup, and attaches listeners. It also keeps the
 * overlay visible until the lanlavik view reports that drawing has started; the overlay then fades
 * out. bindResearch registers the holder as an observer and replays the current state, and unbind
 * removes it. After that, the callbacks switch the action button, duration view, overlay and delay
 * banner. The FAB opens the settings popup on click, and on long click it opens a graphics dialog
 * whose selection comes back through the route built by registerReceiver.
 */
package ru.ixrevia.ecgdongle.fragment.research;

import app.dongle.view.ConfirmPopup;
import app.dongle.view.SignalLevelView;

import app.buffer.SampleBuffer;
import app.ecg.RecordingSession;
import app.ecg.RecordingState;
import app.logging.Logger;
import app.research.DongleResearchController;
import app.ui.settings.LanlavikSettingsPanel;
import app.ui.settings.FilterSettingsPanel;
import transitions.ResearchTransition;

import device.ResearchEvent;
import device.ResearchObserver;
import device.ResearchStatus;

import app.ui3.AppDependencies;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.transition.TransitionManager;
import androidx.transition.Transition;

import com.android.grafika.gles10.EglConfigInfo;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ru.ixrevia.common.lanlavik.ActiveResearchJoinedViews;
import ru.ixrevia.ecgdongle.MainActivityEcgStick;
import ru.ixrevia.ecgdongle.R;
import ru.ixrevia.ecgdongle.dialog.GraphicsSettingsDialogFragment;
import ru.ixrevia.ecgdongle.messagerouter.CallbackRoute;
import ru.ixrevia.ecgdongle.messagerouter.PathRoute;
import ru.ixrevia.ecgdongle.messagerouter.RoutableMessage;
import ru.ixrevia.ecgdongle.messagerouter.RoutableMessageIntentShooter;
import ru.ixrevia.ecgdongle.messagerouter.Route;
import ru.ixrevia.ecgdongle.model.ResearchSession;
import ru.ixrevia.ecgdongle.model.PatientProfile;
import ru.ixrevia.ecgdongle.util.exception.UserReportResearchNotStartedException;
import ru.ixrevia.ecgdongle.view.DurationTextView;
import ru.ixrevia.ecgdongle.view.DismissDelayPopupWindow;
import ru.ixrevia.ecgdongle.view.LazyContainerCardView;
import ru.ixrevia.ecgdongle.view.LazyContainerScrollView;
import ru.ixrevia.ecgdongle.view.FragmentManagerProvider;

/**
 * Holds references to views that are used during research flow.
 */
public class OngoingResearchViewHolder implements ResearchObserver {
    /**
     * Root view: every child view is looked up in it, and FadeOutEndListener gives it a layout
     * transition once the overlay has faded.
     */
    protected final ViewGroup container;
    protected final OngoingResearchModel model;
    final protected ActiveResearchJoinedViews lanlavikView;
    final protected FloatingActionButton fab;
    protected final View overlayView;
    protected final LanlavikSettingsPanel settingsStorage;
    protected final View panelToggleView;
    protected final LazyContainerScrollView popupContent;
    protected final DismissDelayPopupWindow popup;
    protected final LazyContainerCardView cardContainer;
    final protected Button actionButton;
    final protected DurationTextView durationView;
    final protected Button reportButton;
    private final FragmentManagerProvider host;
    /**
     * Read once at construction; stays 0 when the activity is not an AppCompatActivity or has no
     * support action bar. Used only to offset the popup when the popup is taller than the
     * container.
     */
    protected final int actionBarHeight;
    protected final View bannerView;
    protected final ViewGroup contentContainer;
    protected final TextView statusText;
    protected final SignalLevelView sliderController;
    protected final ConfirmPopup statusIndicator;
    /**
     * Created without a Looper, so it runs posted work on the constructing thread's looper; it
     * carries the delayed tooltip and the posted overlay fade.
     */
    protected final Handler handler = new Handler();

    protected final FilterSettingsPanel sceneController = new FilterSettingsPanel();

    /**
     * Last FAB Y translation in pixels, set by raiseFab (36dp) or lowerFab (12dp).
     */
    protected int translationOffset = 0;
    /**
     * Receives config selection
     */
    private CallbackRoute messageReceiver;
    /**
     * Callbacks for signal slider
     */
    private final SignalLevelView.SignalListener dataViewListener = new SignalLevelView.SignalListener() {
        @Override
        public void onWarningHidden() {
            lowerFab();
        }

        @Override
        public void onWarningShown() {
            // The FAB is raised only when its left edge lies left of the slider's right edge, that
            // is, when the two would overlap horizontally.
            if (fab.getLeft() < sliderController.getRightEdge()) {
                raiseFab();
            }
            // With no data yet, showing the warning also shows its tooltip at once, as if the
            // warning had been clicked.
            if (!model.getDataStore().hasData()) {
                onWarningClicked();
            }
        }

        @Override
        public void onWarningClicked() {
            // The tooltip id depends on whether the data store already holds data.
            if (model.getDataStore().hasData()) {
                model.showTooltip(3);
            } else {
                model.showTooltip(4);
            }
        }
    };

    public OngoingResearchViewHolder(ViewGroup container, OngoingResearchModel model, Activity activity, FragmentManagerProvider host) {
        this.container = container;
        this.model = model;
        this.host = host;
        // Local default so the final field is assigned exactly once, whichever branch is taken.
        int actionBarHeight = 0;

        if (activity instanceof AppCompatActivity) {
            final AppCompatActivity appCompatActivity = ((AppCompatActivity) activity);
            final ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBarHeight = actionBar.getHeight();
            }
        }
        this.actionBarHeight = actionBarHeight;
        actionButton = (Button) container.findViewById(R.id.start_stop_button);
        lanlavikView = container.findViewById(R.id.research_dongle_view);

        durationView = (DurationTextView) container.findViewById(R.id.duration);
        fab = (FloatingActionButton) container.findViewById(R.id.research_fab);
        reportButton = (Button) container.findViewById(R.id.report_button);
        bannerView = container.findViewById(R.id.state_layout);
        contentContainer = (ViewGroup) container.findViewById(R.id.dongle_content);
        statusText = (TextView) container.findViewById(R.id.state_text);
        overlayView = container.findViewById(R.id.research_overlay);
        panelToggleView = container.findViewById(R.id.panel_scrim);
        cardContainer = container.findViewById(R.id.container_card);
        // The slider reads the model's data store, so the dataViewListener callbacks and the
        // slider see the same data state.
        sliderController = new SignalLevelView((LinearLayout) container.findViewById(R.id.data_warning_wrapper), model.getDataStore());
        statusIndicator = new ConfirmPopup(container);

        actionButton.setOnClickListener(v -> onStartClicked(model, v));
        fab.setOnClickListener(this::togglePopup);
        fab.setOnLongClickListener(this::openGraphicsSettings);

        popupContent = new LazyContainerScrollView(container.getContext());
        popupContent.setLayoutId(R.layout.popup_lanlavik_settings);

        settingsStorage = new LanlavikSettingsPanel(model.getSettings(container.getContext()));
        popup = new DismissDelayPopupWindow(container.getContext());
        popup.setContentView(popupContent);
        // The settings panel is attached to the lanlavik view before its callback is set, so
        // changes made by this call do not reach setDataEnabled.
        lanlavikView.setLanlavikSettingsStorage(settingsStorage, false);
        settingsStorage.setCallback(this::setDataEnabled);
        statusIndicator.setListener(model::dismissTooltip);
        sliderController.setListener(dataViewListener);
        panelToggleView.setOnClickListener(this::onSettingsClick);
        sceneController.setSettings(model::applyFilter);
        fab.setRippleColor(container.getResources().getColor(R.color.colorAccent));
        fab.measure(0, 0);
        // measure(0, 0) uses UNSPECIFIED specs, so this is the FAB's natural height. The negative
        // bottom margin of half that height lets the FAB hang over the edge by half its size; for
        // example, 112px gives a margin of -56px.
        final int fabHeight = fab.getMeasuredHeight();
        ((ViewGroup.MarginLayoutParams) fab.getLayoutParams()).bottomMargin = -(fabHeight / 2);

        // Only ever made visible here; otherwise the status text keeps the visibility set in the
        // layout.
        if (AppDependencies.instance.isStatusTextShown()) {
            statusText.setVisibility(View.VISIBLE);
        }

        // Shows tooltip 5 half a second after construction, through the handler's looper.
        handler.postDelayed(() -> onDelayedStart(model), 500);
        // The overlay stays visible until the lanlavik reports its first drawing, and then fades
        // out.
        lanlavikView.setOnDrawingStartedCallback(this::postFadeOut);
        // The overlay starts visible; only the lanlavik drawing-started callback above begins the
        // fade.
        overlayView.setVisibility(View.VISIBLE);
    }

    private static void onStartClicked(OngoingResearchModel model, View v1) {
        model.startSession();
    }

    private void onSettingsClick(View v) {
        setCardVisible(false);
    }

    private static void onDelayedStart(OngoingResearchModel model) {
        model.showTooltip(5);
    }

    /**
     * Non-null while a fade is running. It has package visibility so FadeOutEndListener can clear
     * it when the animation ends.
     */
    ObjectAnimator fadeAnimator;

    private void fadeOutOverlay() {
        // Guard against repeated drawing-started callbacks starting a second fade on top of a
        // running one.
        if (fadeAnimator == null) {
            fadeAnimator = ObjectAnimator.ofFloat(overlayView, "alpha", 1f, 0f);
            fadeAnimator.setDuration(200);
            fadeAnimator.addListener(new FadeOutEndListener(this));
            fadeAnimator.start();
        }
    }

    /**
     * Creates a small delay before starting fade out
     */
    private void postFadeOut() {
        // Posting defers the fade until the current callback returns and runs it on the handler's
        // looper thread.
        handler.post(this::fadeOutOverlay);
    }

    private void disableAction() {
        actionButton.setEnabled(false);
        actionButton.setText(R.string.finishing);
    }

    private void setStartText() {
        actionButton.setText(R.string.start_measurement);
    }

    private void togglePopup(View target) {
        // A tap that arrives just after a dismissal returns without toggling, so the popup is not
        // reopened at once.
        if (popup.wasRecentlyDismissed()) {
            // popup is being dismissed, do not show next popup instantly
            return;
        }
        if (popup.isShowing()) {
            popup.dismiss();
        } else {
            // The popup content is inflated lazily; settings are rebound only when a new layout
            // was actually inflated, not on every show.
            if (popupContent.inflateLayout()) {
                // new layout was inflated - need to rebind settings view
                settingsStorage.bindView(popupContent);
            }
            popupContent.setVisibility(View.VISIBLE);
            // Measured with UNSPECIFIED specs to get the content's natural height, which then
            // picks one of three placements.
            popup.getContentView().measure(0, 0);
            final int measuredHeight = popup.getContentView().getMeasuredHeight();
            // Example with container height 1000 and FAB bottom 300: content of 1200 takes the
            // first branch with offset -300 minus actionBarHeight; content of 800 takes the second
            // branch, since 1100 exceeds 1000, with offset -300; content of 500 takes the last
            // branch.
            if (container.getHeight() < measuredHeight) {
                // overlay is too big for the screen, pin to FAB bottom
                popup.showAsDropDown(target, 0, -fab.getBottom() - actionBarHeight);
            } else if (container.getHeight() < measuredHeight + fab.getBottom()) {
                // overlay is fine, but needs to be shown over FAB
                popup.showAsDropDown(target, 0, -fab.getBottom());
            } else {
                // overlay is fine, shown below FAB
                final Resources resources = target.getResources();
                final int margin = resources.getDimensionPixelSize(R.dimen.app_spacing_default);
                // For example, a FAB height of 112 and a margin of 16 give an offset of 48, so the
                // popup overlaps the lower part of the FAB.
                final int offset = (fab.getHeight() - margin) / 2;
                popup.showAsDropDown(target, 0, -offset);
            }

        }
    }

    /**
     * Returning true consumes the long click even when no receiver is registered, so no regular
     * click follows. The dialog gets the current config, the available configs and the level of
     * detail, plus an intent shooter aimed at the receiver's path, which onConfigSelected handles.
     */
    private boolean openGraphicsSettings(View anchor) {
        final EglConfigInfo availableConfigs = lanlavikView.getEglConfig();
        final EglConfigInfo[] configInfos = lanlavikView.getEglConfigs();
        final int lod = lanlavikView.getLod();
        if (messageReceiver != null) {
            GraphicsSettingsDialogFragment.newInstance(host.getFragmentManager(),
                    availableConfigs, configInfos, lod,
                    new RoutableMessageIntentShooter<>(MainActivityEcgStick.class,
                            messageReceiver.getPath()
                    )
            );
        }
        return true;
    }

    /**
     * The settings panel is enabled exactly when data is disabled, and the reverse.
     */
    private void setDataEnabled(boolean dataEnabled) {
        model.setDataEnabled(dataEnabled);
        settingsStorage.setEnabledState(!dataEnabled);
    }

    /**
     * Sends the stored profile's email and records a report exception, then hides the button;
     * showReportButton must be called again to offer another report.
     */
    private void onReportClick(View v) {
        final PatientProfile profile = PatientProfile.load(v.getContext());
        Logger.sendMessage(profile.email);
        Logger.recordException(new UserReportResearchNotStartedException(), null, 500);
        reportButton.setVisibility(View.GONE);
    }

    /**
     * Payloads of any other type are ignored.
     */
    private void onConfigSelected(RoutableMessage routableMessage) {
        if (routableMessage.getPayload() instanceof GraphicsSettingsDialogFragment.SelectedConfig) {
            GraphicsSettingsDialogFragment.SelectedConfig payload = (GraphicsSettingsDialogFragment.SelectedConfig) routableMessage.getPayload();
            lanlavikView.configureGl(payload, payload.userApplied);
        }
    }

    /**
     * While the delay banner shows, the settings panel is disabled; clearing the banner enables it
     * again.
     */
    private void setDelayIndicator(boolean start) {
        bannerView.setVisibility(start ? View.VISIBLE : View.GONE);
        settingsStorage.setEnabledState(!start);
    }

    private void raiseFab() {
        // dp scaled by screen density; at density 2 this gives 72px here and 24px in lowerFab.
        translationOffset = (int) (36 * container.getContext().getResources().getDisplayMetrics().density);
        fab.setTranslationY(translationOffset);
    }

    private void lowerFab() {
        translationOffset = (int) (12 * container.getContext().getResources().getDisplayMetrics().density);
        fab.setTranslationY(translationOffset);
    }

    public boolean isIdle() {
        // Reports idle only when the status popup's visibility state is 0.
        return statusIndicator.getVisibilityState() == 0;
    }

    /**
     * Returns true only when the card was visible and has now been hidden together with its scrim,
     * so a caller can tell whether anything changed.
     */
    public boolean hideCard() {
        if (cardContainer.getVisibility() == View.VISIBLE) {
            cardContainer.setVisibility(View.GONE);
            panelToggleView.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    public void unbind(DongleResearchController research) {
        research.removeObserver(this);
    }

    /**
     * The current state is passed as both the previous and the new state, so the UI matches the
     * controller's state at bind time without a real transition.
     */
    public void bindResearch(ResearchSession session) {
        final DongleResearchController research = session.getStatus();
        research.addObserver(this);
        onResearchStateChanged(research, research.getState(), research.getState());
        lanlavikView.setObservableResearchStatus(research);
    }

    /**
     * Pauses rendering, closes any open settings popup and clears the duration display.
     */
    public void release() {
        // lanlavikView is final and assigned in the constructor, so this check matters only if
        // findViewById returned null.
        if (lanlavikView != null) {
            lanlavikView.onPause();
        }
        if (popup.isShowing()) {
            popup.dismiss();
        }
        durationView.resetDisplay();
    }

    /**
     * Settings and filters are bound only when both the research and its scan session exist, while
     * the sample buffer is handed to the lanlavik view in every case.
     */
    public void bindData(DongleResearchController research, SampleBuffer sampleBuffer) {
        if (research != null) {
            final RecordingSession session = research.getScanSession();
            if (session != null) {
                settingsStorage.setSettings(session);
                sceneController.bindData(session, research.getTransportFilter());
            }
        }
        lanlavikView.setDataProcessor(sampleBuffer);
    }

    protected void resetUi() {
        // The transition targets the duration view and excludes its parent, so only the duration
        // view animates. beginDelayedTransition must run before the changes below for them to be
        // animated.
        final Transition transition = new ResearchTransition()
                .setOrdering(0)
                .addTarget(durationView)
                .removeTarget((View) durationView.getParent());
        TransitionManager.beginDelayedTransition((ViewGroup) durationView.getParent(), transition);
        durationView.resetDisplay();
        actionButton.setText(R.string.start);
        actionButton.setEnabled(true);
    }

    /**
     * Resumes rendering and places the FAB against a visible slider warning. The FAB is raised
     * when the slider's right edge reaches within one FAB width of the screen's right edge; for
     * example, at 1080px wide with a 112px FAB the threshold is 968.
     */
    public void updateLayout() {
        lanlavikView.onResume();
        if (sliderController.isWarningVisible()) {
            final DisplayMetrics displayMetrics = container.getResources().getDisplayMetrics();
            if (sliderController.getRightEdge() >= displayMetrics.widthPixels - fab.getWidth()) {
                raiseFab();
            } else {
                lowerFab();
            }
        }

        // Restarts the duration display only when the model's session is currently saving.
        if (model.session != null && model.session.isSaving()) {
            durationView.start(model.session);
        }
    }

    protected void showSaved(ResearchSession session) {
        durationView.start(session);
        // Once the minimum duration has been reached, the button offers a new measurement; before
        // that it offers to view the saving.
        if (session.getStatus().getMinDurationReached()) {
            actionButton.setText(R.string.start_measurement);
        } else {
            actionButton.setText(R.string.view_saving);
        }
        actionButton.setEnabled(true);
    }

    public void setProcessor(SampleBuffer buffer) {
        lanlavikView.setDataProcessor(buffer);
    }

    public Route registerReceiver(PathRoute pathRoute) {
        // Replaces any earlier receiver. The returned route must be registered with the router
        // before a graphics selection can reach onConfigSelected.
        messageReceiver = new CallbackRoute(pathRoute.getPath(), "OngoingResearchViewHolder", this::onConfigSelected);
        return messageReceiver;
    }

    public void setCardVisible(boolean visible) {
        if (visible) {
            // The card layout is inflated lazily, and the filter panel is initialised only when a
            // new layout was inflated. The panel's contents depend on whether research has
            // started.
            if (cardContainer.inflateLayout()) {
                sceneController.initView(cardContainer);
            }
            sceneController.showPanel(model.isResearchStarted());

        } else {
            cardContainer.setVisibility(View.GONE);
        }
        // The scrim follows the card, and a tap on it hides both through onSettingsClick.
        panelToggleView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setActionEnabled(boolean enabled) {
        actionButton.setEnabled(enabled);
    }

    public void showReportButton() {
        reportButton.setOnClickListener(this::onReportClick);
        reportButton.setVisibility(View.VISIBLE);
    }

    public void applyStatus(ConfirmPopup.PopupContent show) {
        // Kinds 1 to 4 anchor the popup to the action button, and kind 5 anchors it to the status
        // text; any other kind leaves the popup unchanged.
        switch (show.kind) {
            case 1:
            case 2:
            case 3:
            case 4:
                statusIndicator.bind(actionButton, show);
                break;
            case 5:
                statusIndicator.bind(statusText, show);
                break;
        }
    }

    public void updateDurations() {
        int animationDuration = AppDependencies.instance.getDurationAnimationInterval();
        // An interval of exactly 30_000 leaves the view's durations untouched; any other value is
        // applied together with the fixed 600_000 and 30_000 arguments.
        if (animationDuration != 30_000) {
            durationView.setTimeAnimationDurations(animationDuration, 600_000, 30_000);
        }
    }

    @Override
    public void onResearchEvent(ResearchStatus research, ResearchEvent event) {
        // Both delay-start events show the banner and DataDelayFinished hides it; events not
        // listed here leave the UI unchanged.
        switch (event) {
            case GotMinDuration:
                setStartText();
                break;
            case ResetResearch:
                resetUi();
                break;
            case PresentationDataDelayStarted:
            case ExpectPresentationDataDelay:
                setDelayIndicator(true);
                break;
            case DataDelayFinished:
                setDelayIndicator(false);
                break;
        }
    }

    public Context getContext() {
        return container.getContext();
    }

    public void showOverlay() {
        overlayView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResearchStateChanged(ResearchStatus research, RecordingState lastState, RecordingState state) {
        // States not listed here leave the UI unchanged. Saving reads model.session, so the model
        // must hold the session before this state is reported.
        switch (state) {
            case Showing:
                resetUi();
                break;
            case Finished:
                showOverlay();
                break;
            case Finishing:
                disableAction();
                break;
            case Saving:
                showSaved(model.session);
                break;
        }
    }

    public boolean isLanlavikVisible() {
        return lanlavikView.getVisibility() == View.VISIBLE;
    }

    public boolean isCardContainerVisible() {
        return cardContainer.getVisibility() == View.VISIBLE;
    }

}
