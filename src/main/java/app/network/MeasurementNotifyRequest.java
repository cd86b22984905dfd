/*
 * Tells the server that a measurement took place, through the measurement_notify command, and
 * returns the measurement id the server assigns. The constructor captures the application context,
 * the research, its recording session config and the patient profile. buildRequest then fills the
 * body from them: a personal section holding only the position, a full device description that
 * uses the profile's notes as push token, the session flag as demo, the client id, and a
 * one-element devices list for the ECG device. Success needs HTTP 200, errorCode 0 and a
 * measurementId, which parseResponse then reads.
 */
package app.network;

import android.content.Context;
import android.util.Log;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.common.model.Research;
import ru.ixrevia.ecgdongle.model.PatientProfile;
import ru.ixrevia.ecgdongle.transport.util.WebRequestException;

import app.ui3.AppDependencies;
import dongle.api.Descriptor;
import app.ecg.RecordingSession;
import app.geo.CountryDetector;
import app.geo.EstimateList;
import app.geo.LocationFix;
import net.HttpFetcher;
import app.request.HttpMethod;

public class MeasurementNotifyRequest extends BaseRequest {
	public MeasurementNotifyRequest(Context context, Research research, PatientProfile patientProfile) {
		super(HttpFetcher.getInstance().client, "measurement_notify", HttpMethod.Post);
		// Only the application context is kept, so the request does not keep a short-lived context
		// such as an activity alive.
		this.context = context.getApplicationContext();
    	this.research = research;
    	this.session = research.getResearchConfig();
    	this.device = patientProfile;
	}

	@Override
	protected Request buildRequest() {
		try {
	    	body.put("personal", personalToJson());
	    	// The profile's notes travel as the push token, and true adds the model name.
	    	body.put("device", deviceToJson(device.notes, true));
	    	body.put("demo", session.isFlagged());
	    	// A null or empty client id is sent as "", so the clientid key is present either way.
	    	if( device.clientId != null && device.clientId.length() > 0 )
	    		body.put("clientid", device.clientId);
	    	else
	    		body.put("clientid", "");

	    	body.put("devices", devicesToJson());
        } catch (JSONException e) {
            Log.e("ECGDongleNetRequest", "createRequest: ",e);
        }
		return super.buildRequest();
	}

	@Override
	protected boolean isSuccessful(String response, int httpResponseCode) {
		boolean result = false;
		if( httpResponseCode != 200 )
			return false;
		try {
			final JSONObject jsonResponse = new JSONObject( response );

			// Both keys must exist; e.g. {"errorCode":0} without measurementId still returns
			// false, and so does {"errorCode":3,"measurementId":"x"}.
			if( jsonResponse.has("errorCode") && jsonResponse.has("measurementId") ) {
				final int errorCode = jsonResponse.getInt("errorCode");
				if( errorCode == 0 ) {
					result = true;
				}
			}
		} catch (JSONException e) {
			Log.e("ECGDongleNetRequest", "isResponseOk: ",e);
		}

		return result;
	}

	@Override
	protected Exception parseError(String response, int httpResponseCode) throws JSONException {
		final JSONObject jsonResponse = new JSONObject( response );
		// A missing or null errorCode gives a plain "error"; otherwise the numeric code is
		// attached to the exception.
		if( jsonResponse.isNull("errorCode") )
        	return new WebRequestException("error");
        else
        	return new WebRequestException("error", jsonResponse.getInt("errorCode"));
	}

	public Research getResearch() {
		return research;
	}

	/**
	 * Always holds one entry: the session's device, named through AppDependencies and identified
	 * by its UUID string.
	 */
	JSONArray devicesToJson() throws JSONException {
		final JSONArray result = new JSONArray();
		final JSONObject device = new JSONObject();
		device.put("type", "ecg");
		Descriptor d = session.getDevice();
		device.put("source", AppDependencies.instance.nameOf(d));
		device.put("serialnum", d.getUuidString());
		result.put(device);
		return result;
	}

	JSONObject personalToJson() throws JSONException {
		final JSONObject result = new JSONObject();
		LocationFix position = research.getLocation();
		// A null position from the fallback is still passed to locationToJson, giving a position
		// object without coordinates.
		if( position != null ) {
			result.put("position", locationToJson(position, context));
		} else {
			// no stored location: fall back to the best country estimate
			EstimateList estimates = CountryDetector.getEstimates(context);
			position = estimates == null ? null : estimates.bestPosition();
			result.put("position", locationToJson(position, context));
		}
		return result;
	}

	@Override
	protected String parseResponse(String response, int httpResponseCode) throws JSONException {
		// getString throws if measurementId is missing, a case that isSuccessful already rejects.
		return (new JSONObject(response)).getString("measurementId");
	}

	/**
	 * Set once in the constructor and read by the JSON helpers when the body is built.
	 */
	final Context	context;
    final Research	research;
    final RecordingSession session;
    final PatientProfile device;
}
