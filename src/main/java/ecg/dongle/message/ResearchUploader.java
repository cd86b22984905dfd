/*
 * Sends the device's push token to the server, choosing one of three requests from the stored
 * state. sendPending looks for unfinished CardioCloudResearch records. If any exist, it sends a
 * bind request with the first record's request id, the saved client id and the token. Otherwise it
 * sends an update with the client id and both tokens when an old token exists, a plain
 * registration when only the current token exists, and nothing when there is no token. Each
 * request reports on the main looper, and a success marks the token manager as synced.
 */
package ecg.dongle.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.List;

import app.network.DeviceClientBindRequest;
import app.network.PushTokenRegisterRequest;
import app.network.PushTokenUpdateRequest;
import app.request.SendTask;
import ru.ixrevia.common.db2.DaoProvider;
import ru.ixrevia.common.model.CardioCloudResearch;
import ru.ixrevia.transport.services.ServiceLocator;
import ru.ixrevia.transport.services.TokenStore;

public class ResearchUploader {
    final Context appContext;

    public ResearchUploader(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Only the bind request has this error listener. On failure it falls back to the non-research
     * branch of sendPending, so a failed bind still registers or updates the token.
     */
    private void handleError(SendTask task, Exception error) {
        TokenStore tokenStore = new TokenStore(this.appContext);
        String token = tokenStore.getToken();
        String oldToken = tokenStore.getOldToken();
        if (token != null) {
            if (oldToken != null) {
                uploadWithClientId(token, oldToken);
            } else {
                uploadResearch(token);
            }
        }
    }

    private void uploadResearch(String token) {
        new PushTokenRegisterRequest(token, this.appContext).setSuccessListener(
                (sendTask, value) -> onUploadFinished(sendTask, (Boolean) value)).setHandler(
                new Handler(Looper.getMainLooper())).start();
    }

    private void uploadWithClientId(String token, String oldToken) {
        String clientId = PreferenceManager.getDefaultSharedPreferences(this.appContext).getString("ecg_pr_clientId", null);
        new PushTokenUpdateRequest(clientId, token,oldToken).setSuccessListener(
                (sendTask, value) -> onUploadFinished(sendTask, (Boolean) value)).setHandler(
                new Handler(Looper.getMainLooper())).start();
    }

    private void uploadWithCardio(TokenStore tokenStore, List cardioResearches) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.appContext);
        // Only the first unfinished record is bound, and sendPending calls this only with a
        // non-empty list.
        String cardioResearchId = ((CardioCloudResearch) cardioResearches.get(0)).getRequestId();
        String token = tokenStore.getToken();
        String clientId = preferences.getString("ecg_pr_clientId", null);
        new DeviceClientBindRequest(cardioResearchId, clientId, token).setSuccessListener(
                (sendTask, value) -> onUploadFinished(sendTask, (Boolean) value)).setErrorListener(
                (sendTask, error) -> handleError(sendTask, error)).setHandler(
                new Handler(Looper.getMainLooper())).start();
    }

    /**
     * The result value is ignored, so any success callback marks the tokens synced, even one
     * carrying false.
     */
    private void onUploadFinished(SendTask sendTask, Boolean result) {
        ServiceLocator.instance.getTokenManager().markSynced();
    }

    public void sendPending(TokenStore tokenStore) {
        List cardioResearches = DaoProvider.getInstance().getCardioCloudResearchDao().findUnfinished();
        String token = tokenStore.getToken();
        String oldToken = tokenStore.getOldToken();
        if (cardioResearches.size() == 0) {
            if (token != null) {
                if (oldToken != null) {
                    uploadWithClientId(token, oldToken);
                } else {
                    uploadResearch(token);
                }
            }
        } else {
            uploadWithCardio(tokenStore, cardioResearches);
        }
    }
}
