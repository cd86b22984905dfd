/*
 * Holds the shared setup for the app's JSON requests: every subclass goes through one constructor
 * that pins the server base URL, and gets two helpers to call while filling its request body.
 * locationToJson turns a location fix and the current country estimates into a position object. As
 * a side effect it reports the estimates whenever they disagree on the country. deviceToJson
 * describes the phone, the push token, the store provider and the app build.
 */
package app.network;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.transport.services.ServiceLocator;

import app.config.ServerUrls;
import app.geo.CountryDetector;
import app.geo.EstimateList;
import app.geo.LocationEstimate;
import app.geo.LocationFix;
import app.resources4.CountryFixReporter;
import app.request.HttpMethod;
import app.request.JsonRequest;

public abstract class BaseRequest extends JsonRequest {
	public BaseRequest(OkHttpClient client, String command, HttpMethod method) {
		super(client, ServerUrls.baseUrl, command, method);
	}

    /**
     * A null fix still gives an object, just without coordinates; e.g. a null fix with a best
     * estimate of "ru" yields {"country":"RU"}.
     */
    protected JSONObject locationToJson( LocationFix locationFix, Context context ) throws JSONException {
		EstimateList estimateList = CountryDetector.getEstimates(context);

		JSONObject object = new JSONObject();
		if (locationFix != null) {
			object.put("latitude", locationFix.getLatitude());
			object.put("longitude", locationFix.getLongitude());
			object.put("altitude", locationFix.getAltitude());
			object.put("precision", locationFix.getAccuracy());
			object.put("altitude_precision", locationFix.getAccuracy());
			object.put("type", locationFix.getProvider());
		}
		// best() may return null, and then the country key is left out.
		LocationEstimate locationEstimate = estimateList.best();

		if (locationEstimate != null) {
			object.put("country", locationEstimate.getCountryCode().toUpperCase());
		}

    	// Disagreeing estimates are reported on every call. The returned JSON does not depend on
    	// that report.
    	if( ! estimateList.allSameCountry() )
    		CountryFixReporter.reportCountryFixes(estimateList);

		return object;
	}

	/**
	 * A null pushToken leaves push_token out of the object, because org.json's put with a null
	 * value removes the key.
	 */
	protected JSONObject deviceToJson(String pushToken, boolean full) throws JSONException {
		JSONObject deviceJsonObject = new JSONObject();
		deviceJsonObject.put("platform", "android");
		deviceJsonObject.put("version", Build.VERSION.SDK_INT);
		deviceJsonObject.put("push_token", pushToken);
		deviceJsonObject.put("store_services", ServiceLocator.instance.getTokenManager().getProviderName());
		// Locale.US keeps the %d digits ASCII whatever the device locale is.
		deviceJsonObject.put("software_version", String.format(Locale.US, "%s (%d)", "1.44-se", 98));
		deviceJsonObject.put("appId", "ru.ixrevia.serdechko");
		if(full) {
			final String model = Build.MODEL, maker = Build.MANUFACTURER;
			// A model that already starts with the maker name is sent unchanged; otherwise they
			// are joined, e.g. maker "Acme" and model "X1" give "Acme X1".
			deviceJsonObject.put("model", model.startsWith(maker) ? model : String.format("%s %s", maker, model));
		}
		return deviceJsonObject;
	}
}
