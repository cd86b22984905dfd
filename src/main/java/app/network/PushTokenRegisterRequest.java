/*
 * Registers the device's push token with the push_token command. buildRequest puts the full device
 * description, including the model, into the body and sets the app id again. It then adds a
 * language of RU or EN taken from the context's configuration locale. A reply succeeds only with
 * HTTP 200 and result "ok", carries no data beyond that, and errors take their message from the
 * result text.
 */
package app.network;

import android.content.Context;
import android.util.Log;

import androidx.core.os.LocaleListCompat;

import java.util.Iterator;
import java.util.Locale;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.ecgdongle.transport.util.WebRequestException;

import net.HttpFetcher;
import app.request.HttpMethod;

public class PushTokenRegisterRequest extends BaseRequest {
	private final String pushToken;
	private final Context context;

	public PushTokenRegisterRequest(String pushToken, Context context) {
		super(HttpFetcher.getInstance().client, "push_token", HttpMethod.Post);
		this.pushToken = pushToken;
		this.context = context;
	}
	
	@Override
	protected Request buildRequest() {
		try {
			// device fields go to the top level of the request
			final JSONObject deviceJsonObject = deviceToJson( pushToken, true );
			// Each device key is copied into the body, so any key the body already has is replaced
			// by the device value.
			final Iterator<String> keys = deviceJsonObject.keys();
			while( keys.hasNext() ) {
				final String s = keys.next();
				body.put(s, deviceJsonObject.get(s));
			}
			body.put("appId", "ru.ixrevia.serdechko");

            // Only the language "ru" maps to RU; any other, e.g. "de", maps to EN.
            Locale current = context.getResources().getConfiguration().locale;

            if( LocaleListCompat.getDefault().size() > 0 )
                LocaleListCompat.getDefault().get(0);

            if( "ru".equals(current.getLanguage()) )
            	body.put("language", "RU");
            else
                body.put("language", "EN");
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
	 * Invalid JSON throws to the caller; e.g. {"result":"denied"} gives "denied", and a missing
	 * result gives "error".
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
