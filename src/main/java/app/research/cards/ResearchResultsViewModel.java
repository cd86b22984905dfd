/*
 * Holds the state of the research results screen in LiveData: the research, its cloud record, the
 * sent and current patient profiles, the send state and the last send failure. init resets
 * everything when the research id changes, then loads the research and its cloud record on a
 * background thread, preferring a cloud record saved in the fragment arguments. sendResearch
 * stores the profile, marks the state Sending and starts an upload request whose success or error
 * callback posts the outcome. setValue calls need the main thread; background paths use postValue,
 * which delivers on the main thread in posting order.
 */
package app.research.cards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

import app.resources2.PermissionUtils;
import app.network.ResearchUploadRequest;
import app.ecg.RecordingSession;
import app.ui2.ActivityProvider;

import app.request.SendTask;

import ru.ixrevia.common.db2.DaoProvider;
import ru.ixrevia.common.model.CardioCloudResearch;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.model.PatientProfile;
import ru.ixrevia.ecgdongle.model.research.ResearchEcgDongle;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.transport.services.ServiceLocator;

public class ResearchResultsViewModel extends ViewModel {
    protected final MutableLiveData<ResearchEcgDongle> researchData = new MutableLiveData<>();
    protected final MutableLiveData<CardioCloudResearch> cloudResearchData = new MutableLiveData<>();
    protected final MutableLiveData<PatientProfile> sentProfileData = new MutableLiveData<>();
    /**
     * Starts at None; the fragment reacts only to Sending, Sent and Failed.
     */
    protected final MutableLiveData<SendState> sendStateData = new MutableLiveData<>(SendState.None);
    /**
     * Holds the last failure until clearError posts null.
     */
    protected final MutableLiveData<SendFailure> errorData = new MutableLiveData<>();
    protected final MutableLiveData<PatientProfile> currentProfileData = new MutableLiveData<>();
    /**
     * Id of the research last loaded; it is 0 until init, which compares it with the new page to
     * decide whether to reset.
     */
    protected int pageId;
    /**
     * Application context from init, used by sendResearch and onSendSucceeded.
     */
    protected Context context;
    private ActivityProvider activityProvider;

    /**
     * Used as the DAO update callback that passes the profile to the research's
     * setSendProfileJson.
     */
    private static void attachProfile(PatientProfile profile, Research r) {
        r.setSendProfileJson(profile);
    }

    private static void onPermissionResult(boolean allGranted, List listGranted, List listNotGranted) {
    }

    /**
     * Runs on a new thread, so every result is posted. The research is posted even when it is
     * null; the cloud record and profile are posted only for a loaded research.
     */
    private void loadResearch(Context ctx, Bundle savedArgs) {
        new Thread() {
            public void run() {
                ResearchEcgDongle research = (ResearchEcgDongle) DaoProvider.getInstance().getResearchDao().get(pageId);
                new ResearchChecker(ctx, research).validate();

                researchData.postValue(research);

                // If the dao returns null for the page id, there is nothing more to load.
                // ResearchChecker only logs the problem and does not stop execution.
                if (research == null) return;
                CardioCloudResearch cloudResearch = research.getCloudResearch();
                DaoProvider dao = DaoProvider.getInstance();
                dao.refreshIfNeeded(cloudResearch);

                PatientProfile profile = null;
                // Prefer the cloud research saved in the fragment arguments
                if (savedArgs.containsKey("srf.cloudResearch")) {
                    CardioCloudResearch research2 = (CardioCloudResearch) savedArgs.getSerializable("srf.cloudResearch");
                    if (research2 != null) {
                        // The saved object is kept and updated from the database record through
                        // copyFrom.
                        research2.copyFrom(cloudResearch);
                        profile = (PatientProfile) savedArgs.getSerializable("srf.sentProfile");
                    }
                    // A key present with a null value, as after the fragment clears the cloud
                    // record, replaces the database record with null and leaves the profile null.
                    cloudResearch = research2;
                }

                cloudResearchData.postValue(cloudResearch);
                sentProfileData.postValue(profile);
            }
        }.start();
    }

    /**
     * Returns without asking below API 33, before a provider is set, or when the current activity
     * is not a FragmentActivity (including null); the answer is not used.
     */
    public void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < 33) {
            return;
        }

        if (activityProvider == null) return;
        Activity activity = activityProvider.getActivity();
        if (!(activity instanceof FragmentActivity)) {
            return;
        }
        PermissionUtils.forActivity((FragmentActivity) activity)
                .permissions("android.permission.POST_NOTIFICATIONS")
                .request((allGranted, listGranted, listNotGranted) -> onPermissionResult(allGranted, listGranted, listNotGranted));
    }

    public void setActivityProvider(ActivityProvider activityProvider) {
        this.activityProvider = activityProvider;
    }

    /**
     * setValue is allowed only on the main thread, so other threads post instead, and a posted
     * value arrives later.
     */
    public void postProfile(PatientProfile profile) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            currentProfileData.setValue(profile);
        } else {
            currentProfileData.postValue(profile);
        }
    }

    /**
     * A missing research or config throws inside the try, which leaves the bundle empty without
     * the demo flag.
     */
    protected Bundle analyticsParams() {
        ResearchEcgDongle research = (ResearchEcgDongle) researchData.getValue();
        Bundle bundle = new Bundle();

        try {
            RecordingSession session = research.getResearchConfig();
            bundle.putBoolean("demo", session.isFlagged());
        } catch (NullPointerException ex) {
        }

        return bundle;
    }

    /**
     * The posted null reaches the fragment's showSendFailure, which ignores it.
     */
    public void clearError() {
        errorData.postValue(null);
    }

    /**
     * Deletes the stored record first, then empties both values; it uses setValue, so it must run
     * on the main thread.
     */
    public void clearCloudResearch() {
        CardioCloudResearch research = (CardioCloudResearch) cloudResearchData.getValue();
        if (research != null) {
            DaoProvider.getInstance().getCardioCloudResearchDao().deleteResearch(research);
        }

        cloudResearchData.setValue(null);
        sentProfileData.setValue(null);
    }

    /**
     * Asks for the notification permission first, then returns if the research has not loaded.
     * Otherwise it stores the locale and token on the profile, posts it as current and records it
     * on the research before uploading.
     */
    public void sendResearch(PatientProfile profile) {
        requestNotificationPermission();
        ResearchEcgDongle research = (ResearchEcgDongle) researchData.getValue();
        if (research == null) return;

        profile.locale = context.getResources().getConfiguration().locale;
        profile.save(context);

        ServiceLocator locator = ServiceLocator.instance;
        profile.notes = locator.getTokenManager().getActiveToken();

        postProfile(profile);

        DaoProvider.getInstance().getResearchDao().updateResearch(research, r -> attachProfile(profile, (Research) r));
        Location location = locator.getLocationProvider().getLastLocation();
        // The state is posted, not set, so Sending is delivered on the main thread even when this
        // method is called from another thread. On the main thread it is set at once: a Sending
        // still waiting in the queue would be overtaken by a quick answer's Sent, delivered
        // before its cloud record, and the paid-research card would not be shown.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            sendStateData.setValue(SendState.Sending);
        } else {
            sendStateData.postValue(SendState.Sending);
        }
        // The upload reports back through onSendSucceeded or onSendFailed.
        new ResearchUploadRequest(context, research, profile, null, location)
                .setSuccessListener((sender, result) -> onSendSucceeded(sender, (Pair)result))
                .setErrorListener(this::onSendFailed)
                .start();
    }

    /**
     * Failed is posted before the failure, so the fragment hides loading first and then shows the
     * dialog; the profile is taken from the request.
     */
    protected void onSendFailed(SendTask sender, Exception exception) {
        sendStateData.postValue(SendState.Failed);
        ResearchUploadRequest send = (ResearchUploadRequest) sender;
        PatientProfile profile = send.getMeasurement();
        errorData.postValue(new SendFailure(profile, exception));
        Log.e(this.getClass().getSimpleName(), exception.getMessage(), exception);
        ServiceLocator.instance.getEventListener().onEvent("errorSendResearch", analyticsParams());
    }

    public LiveData<CardioCloudResearch> getCloudResearch() {
        return cloudResearchData;
    }

    public LiveData<PatientProfile> getCurrentProfile() {
        return currentProfileData;
    }

    public ResearchEcgDongle getResearch() {
        return (ResearchEcgDongle)researchData.getValue();
    }

    public LiveData<ResearchEcgDongle> getResearchData() {
        return researchData;
    }

    public LiveData<SendFailure> getErrors() {
        return errorData;
    }

    public LiveData<SendState> getSendState() {
        return sendStateData;
    }

    public LiveData<PatientProfile> getSentProfile() {
        return sentProfileData;
    }

    /**
     * Example: with pageId 0 and researchId 42, every value is cleared; opening 42 again keeps the
     * values and only reloads. The setValue calls need the main thread.
     */
    public void init(Context context, Page page, Bundle savedInstanceState) {
        // A different research: drop everything loaded for the previous one
        if (pageId != page.researchId) {
            researchData.setValue(null);
            cloudResearchData.setValue(null);
            sentProfileData.setValue(null);
            sendStateData.setValue(SendState.None);
            errorData.setValue(null);
            currentProfileData.setValue(null);
        }
        this.context = context.getApplicationContext();
        pageId = page.researchId;
        // The stored profile becomes the current one before the background load starts.
        postProfile(PatientProfile.load(context));
        loadResearch(context, savedInstanceState);
    }

    /**
     * The result pair carries the cloud record first and the profile second. The profile and cloud
     * record are posted before Sent, so observers already see the record when Sent arrives.
     */
    protected void onSendSucceeded(SendTask sender, Pair result) {
        CardioCloudResearch cloudResearch = (CardioCloudResearch) result.first;
        PatientProfile profile = (PatientProfile) result.second;

        ServiceLocator locator = ServiceLocator.instance;
        locator.getTokenManager().markSynced();

        DaoProvider.getInstance().getCardioCloudResearchDao().saveOrUpdate(cloudResearch);

        profile.clientId = cloudResearch.getClientId();
        profile.syncStoredIds(context);

        sentProfileData.postValue(profile);
        cloudResearchData.postValue(cloudResearch);
        sendStateData.postValue(SendState.Sent);
        locator.getEventListener().onEvent("researchSent", analyticsParams());
    }

    /**
     * Does nothing without a cloud record. The status is set to RedirectedToSite before the
     * browser opens and is saved only after startActivity returns.
     */
    public void openInBrowser(Context ctx) {
        CardioCloudResearch research = (CardioCloudResearch) cloudResearchData.getValue();
        if (research == null) return;

        research.setStatus(CardioCloudResearch.PaymentStatus.RedirectedToSite);

        Intent intent = new Intent("android.intent.action.VIEW", research.getPaymentUri());
        ctx.startActivity(intent);
        DaoProvider.getInstance().getCardioCloudResearchDao().saveOrUpdate(research);
    }

    /**
     * Looks up the database synchronously and returns early if the research is not loaded. With no
     * current record the result is set (main thread only); otherwise it is copied into the
     * existing object, which changes it in place without notifying observers.
     */
    public void linkCloudResearch() {
        ResearchEcgDongle research = (ResearchEcgDongle)researchData.getValue();
        CardioCloudResearch oldResearch = (CardioCloudResearch)cloudResearchData.getValue();
        if (research == null) return;

        CardioCloudResearch result = DaoProvider.getInstance().getCardioCloudResearchDao().findByResearch(research);
        if (oldResearch == null) {
            cloudResearchData.setValue(result);
        } else {
            oldResearch.copyFrom(result);
        }
    }

    public enum SendState {
        None, Sending, Sent, Failed
    }

    /**
     * profile may be null; the fragment's report button checks for it.
     */
    public static class SendFailure {
        public PatientProfile profile;
        public Exception error;

        public SendFailure(PatientProfile profile, Exception error) {
            this.profile = profile;
            this.error = error;
        }
    }
}
