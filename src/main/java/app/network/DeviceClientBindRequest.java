/*
 * Binds a client id to this device through the push_token_changed command. buildRequest puts the
 * request id, a device description without the model, and the client id into the inherited body. A
 * reply succeeds only with HTTP 200 and a result of "ok", and it carries no further data.
 */
package app.network;

import android.util.Log;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.ecgdongle.transport.util.WebRequestException;

import net.HttpFetcher;
import app.request.HttpMethod;

public class DeviceClientBindRequest extends BaseRequest {
	private final String requestId;
	private final String devicePushToken;
	private final String clientId;

	public DeviceClientBindRequest(String reqId, String clientId, String pushToken) {
		super(HttpFetcher.getInstance().client, "push_token_changed", HttpMethod.Post);
		this.requestId = reqId;
		this.devicePushToken = pushToken;
		this.clientId = clientId;
	}
	
	@Override
	protected Request buildRequest() {
		// A JSON failure is only logged, so the request still goes out with whatever fields were
		// put before it.
		try {
			body.put("requestId", requestId);
			body.put("device", deviceToJson( devicePushToken, false ));
			body.put("clientid", clientId);
		} catch (JSONException e) {
			Log.e("ECGDongleNetRequest", "createRequest: ",e);
		}
		return super.buildRequest();
	}

	/**
	 * Unparsable JSON or a missing result both count as failure, since optString returns "" for an
	 * absent key.
	 */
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
	 * Invalid JSON throws to the caller. A missing result field gives the message "error".
	 */
	@Override
	protected Exception parseError(String response, int httpResponseCode) throws JSONException {
		final JSONObject jsonResponse = new JSONObject( response );
		final String body = jsonResponse.optString("result", "error");
		return new WebRequestException(body);
	}

	/**
	 * Any accepted reply maps to true.
	 */
	@Override
	protected Boolean parseResponse(String response, int httpResponseCode) {
		return true;
	}
}
