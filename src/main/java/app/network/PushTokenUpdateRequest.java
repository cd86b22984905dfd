/*
 * Tells the push_token_changed command that the push token has changed. It sends the new and old
 * tokens and the name of the store provider that is active when the request is built. The reply is
 * accepted only with HTTP 200 and result "ok", and no data is taken from it.
 */
package app.network;

import android.util.Log;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.ecgdongle.transport.util.WebRequestException;
import ru.ixrevia.transport.services.ServiceLocator;

import app.config.ServerUrls;
import net.HttpFetcher;
import app.request.HttpMethod;

public class PushTokenUpdateRequest extends BaseRequest {
	private static final String pushUrl = ServerUrls.baseUrl + "push_token_changed";
	private final String newPushToken, pushToken, oldPushToken;

	public PushTokenUpdateRequest(String pushToken, String newPushToken, String oldPushToken) {
		super(HttpFetcher.getInstance().client, "push_token_changed", HttpMethod.Post);
		this.newPushToken = newPushToken;
		this.pushToken = pushToken;
		this.oldPushToken = oldPushToken;
	}
	
	@Override
	protected Request buildRequest() {
		try {
			// A null token leaves its key out of the body, because put with a null value removes
			// the key.
			body.put("push_token_new", newPushToken );
			body.put("push_token_old", oldPushToken );
			// Read at build time, so it names the provider in use then, not when the request was
			// created.
			body.put("store_services", ServiceLocator.instance.getTokenManager().getProviderName());
		} catch (JSONException e) {
			Log.e("ECGDongleNetRequest", "createRequest: ",e);
		}
		return super.buildRequest();
	}

	@Override
	protected boolean isSuccessful(String response, int httpResponseCode) {
		if( httpResponseCode != 200 )
			return false;
		try {
			final JSONObject jsonResponse = new JSONObject( response );
			return "ok".equals( jsonResponse.optString("result") );
		} catch (JSONException e) {
			Log.e("ECGDongleNetRequest", "isResponseOk: ", e );
		}
		return false;
	}

	/**
	 * The message is the result text, e.g. {"result":"denied"} gives "denied"; a missing result
	 * gives "error", and invalid JSON throws.
	 */
	@Override
	protected Exception parseError(String response, int httpResponseCode) throws JSONException {
		final JSONObject jsonResponse = new JSONObject( response );
		final String body = jsonResponse.optString("result", "error");
		return new WebRequestException(body);
	}

	@Override
	protected Boolean parseResponse(String response, int httpResponseCode) {
		return true;
	}
}
