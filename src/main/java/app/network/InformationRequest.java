/*
 * Asks the information command for messages meant for this device. The body holds only the device
 * description with its push token, without the model. Success is left to the inherited check. A
 * successful reply becomes an array of NotificationMessage, one per entry of the messages array.
 */
package app.network;

import android.util.Log;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.ecgdongle.model.NotificationMessage;
import ru.ixrevia.ecgdongle.transport.util.WebRequestException;

import net.HttpFetcher;
import app.request.HttpMethod;

public class InformationRequest extends BaseRequest {
	private final String pushToken;

	public InformationRequest(String pushToken) {
		super(HttpFetcher.getInstance().client, "information", HttpMethod.Post);
		this.pushToken = pushToken;
	}
	
	@Override
	protected Request buildRequest() {
		try {
			body.put("device", deviceToJson( pushToken, false ));
		} catch (JSONException e) {
			Log.e("ECGDongleNetRequest", "createRequest: ",e);
		}
		return super.buildRequest();
	}

	/**
	 * Passes straight through to the inherited check, so this request adds no result field test of
	 * its own.
	 */
	@Override
	protected boolean isSuccessful(String response, int httpResponseCode ) {
		return super.isSuccessful(response, httpResponseCode);
	}

	/**
	 * Invalid JSON throws from here. A missing or null error field gives "unknown error";
	 * otherwise the error text becomes the message.
	 */
	@Override
	protected Exception parseError( String response, int httpResponseCode ) throws JSONException {
		final JSONObject responseJsonObj = new JSONObject(response);
		if( responseJsonObj.isNull("error") )
			return new WebRequestException("unknown error");
		else {
			try {
				return new WebRequestException(responseJsonObj.getString("error"));
	        } catch(JSONException e) {
			    e.printStackTrace();
			    return new WebRequestException("unknown error");
	        }
		}
	}

	@Override
	protected NotificationMessage[] parseResponse(String response, int httpResponseCode) throws JSONException {
		final JSONObject responseJsonObj = new JSONObject(response);
		// A missing or null messages field yields an empty array rather than null, so callers can
		// loop without a check.
		if( responseJsonObj.isNull("messages") )
			return new NotificationMessage[0];
		final JSONArray messagesJson = responseJsonObj.getJSONArray("messages");
		// The array is sized from the JSON array and filled in order, so index i matches entry i.
		final NotificationMessage[] messages = new NotificationMessage[messagesJson.length()];
		for( int i = 0; i < messagesJson.length(); i++ )
			messages[i] = new NotificationMessage(messagesJson.getJSONObject(i));
		return messages;
	}
}
