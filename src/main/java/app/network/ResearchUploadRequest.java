/*
 * Uploads a recorded ECG research, with an optional chromotest image, to the request command as a
 * multipart form. The reply becomes the server's research record paired with the patient profile.
 * The constructor takes the ECG file from the research's first file entry. buildRequest fills the
 * inherited JSON body through fillRequestJson and its helpers, then sends that JSON as the
 * data_header part ahead of the file parts. fillRequestJson may rewrite the profile's stored push
 * token, and it refreshes the research before reading its measurement id. Success needs HTTP 200,
 * a non-empty requestId, cost and clientid.
 */
package app.network;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.AbstractCollection;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.common.db2.DaoProvider;
import ru.ixrevia.common.model.CardioCloudResearch;
import ru.ixrevia.common.model.LanlavikFile;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.model.UserProfile;
import ru.ixrevia.ecgdongle.fcm.TokensDontMatchException;
import ru.ixrevia.ecgdongle.model.Disease;
import ru.ixrevia.ecgdongle.model.PatientProfile;
import ru.ixrevia.ecgdongle.model.ReportDestination;
import ru.ixrevia.ecgdongle.model.BodyPosition;
import ru.ixrevia.ecgdongle.transport.util.WebRequestException;
import ru.ixrevia.transport.services.ServiceLocator;
import ru.ixrevia.transport.services.ServiceMarker;

import app.ui3.AppDependencies;
import dongle.api.Descriptor;
import app.ecg.RecordingSession;
import app.geo.LocationFix;
import app.logging.Logger;
import net.HttpFetcher;
import app.request.HttpMethod;

public class ResearchUploadRequest extends BaseRequest {
	/**
	 * Convenience form that passes a null service selector.
	 */
	public ResearchUploadRequest(final Context context, Research research,
								 PatientProfile patientProfile, File chromotestFile, Location location ) {
		this( context, research, patientProfile, chromotestFile, location, null );
	}

	public ResearchUploadRequest(final Context context, Research research,
								 PatientProfile patientProfile, File chromotestFile, Location location, ServiceMarker selector) {
		super( HttpFetcher.getInstance().client, "request", HttpMethod.Post );

		this.appContext = context.getApplicationContext();
		this.chromotestFile = chromotestFile;

    	this.measurement = patientProfile;
    	// Only the first research file is uploaded as the ECG record. It must be a LanlavikFile,
    	// or the cast throws ClassCastException.
    	ecgFile = new File(((LanlavikFile) research.getFiles().get(0)).getPath());
    	this.research = research;
    	this.session = research.getResearchConfig();
	}

	@Override
	protected Pair parseResponse(String response, int httpResponseCode) throws JSONException {
		// The research is attached to the parsed record, and the pair's second element is the
		// profile used for this upload.
		final CardioCloudResearch result = new CardioCloudResearch(new JSONObject(response));
		result.setResearch(research);
        return new Pair< CardioCloudResearch, PatientProfile >(result, measurement);
	}

	@Override
	protected Request buildRequest() {
		try {
			// Runs first because the body's text becomes the data_header part below. A JSON error
			// is only logged, and the partial header is still sent.
			fillRequestJson(this.body);
        } catch (JSONException e) {
            Log.e("ECGDongleNetRequest", "createRequest: ",e);
        }
		// This local shadows the inherited JSON body field, which is why the field is reached as
		// this.body.
		final MultipartBody body;
		{
			// multipart form: JSON header, ECG record and optional chromotest image
			final MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
			bodyBuilder.setType( MultipartBody.FORM );
			bodyBuilder.addFormDataPart("data_header", this.body.toString());

			// The ECG file goes as raw bytes. Its name is both the form field name and the file
			// name, matching the filename listed by filesToJson.
			RequestBody fileRequestBody = RequestBody.create(MediaType.parse("application/octet-stream"), ecgFile);

			bodyBuilder.addFormDataPart(ecgFile.getName(), ecgFile.getName(), fileRequestBody);

			if(chromotestFile != null) {
				final MimeTypeMap mime = MimeTypeMap.getSingleton();

				// The MIME type comes from the image file's extension, e.g. a name ending in .png
				// maps to image/png.
				final String extension = MimeTypeMap.getFileExtensionFromUrl(chromotestFile.getAbsolutePath());
				RequestBody file2RequestBody =
						RequestBody.create(MediaType.parse(mime.getMimeTypeFromExtension(extension)), chromotestFile);
				bodyBuilder.addFormDataPart(chromotestFile.getName(), chromotestFile.getName(), file2RequestBody);
			}

			body = bodyBuilder.build();
		}
		
		// The request is assembled here from the inherited url plus "request" and the multipart
		// body, without calling super.buildRequest().
		return new Request.Builder().url(url + "request").post(body).build();
	}

	@Override
	protected boolean isSuccessful(String response, int httpResponseCode) {
		boolean responseIsOk = false;
		if( httpResponseCode != 200 )
			return responseIsOk;
		try {
			final JSONObject jsonResponse = new JSONObject( response );
			// The checks stop at the first miss; e.g. {"requestId":"","cost":1,"clientid":"a"}
			// fails on the empty id before cost is looked at.
			responseIsOk = jsonResponse.optString("requestId", "").length() > 0;
			if( responseIsOk ) responseIsOk = jsonResponse.has("cost");
			if( responseIsOk ) responseIsOk = jsonResponse.has("clientid");
		} catch (JSONException e) {
			Log.e("ECGDongleNetRequest", "isResponseOk: ", e );
		}

		return responseIsOk;
	}

	@Override	
	protected Exception parseError(String response, int httpResponseStatus) throws JSONException {
		// Invalid JSON throws from here. A missing error field gives the plain "error" message.
		final JSONObject jsonResponse = new JSONObject( response );
		final WebRequestException result;
		try {
			result = new WebRequestException( jsonResponse.getString("error") );
        } catch(JSONException e) {
		    e.printStackTrace();
		    return new WebRequestException("error");
        }
		return result;
	}

	public PatientProfile getMeasurement() {
		return this.measurement;
	}

    /**
     * A stance outside the three cases throws IllegalArgumentException. That exception passes
     * through buildRequest, whose catch handles only JSONException.
     */
    String stanceName(BodyPosition stance) {
		String result = null;
		switch( stance ) {
		case Sit:
			result = "sit";
			break;
		case Stay:
			result = "stay";
			break;
		case Lay:
			result = "lay";
			break;
		default:
			throw new IllegalArgumentException("not supported stance: " + stance.name());
		}
		return result;
	}

    /**
     * The ECG entry always comes first. The chromotest entry is added only when there is a
     * chromotest file, and its filename matches the image's form part.
     */
    JSONArray filesToJson() throws JSONException {
        final JSONArray result = new JSONArray();
        final JSONObject file = new JSONObject();

        file.put("filename", ecgFile.getName());
        file.put("format", "mit-bih");
        file.put("type", "ecg");
		Descriptor d = session.getDevice();
		file.put("source", AppDependencies.instance.nameOf(d));
        file.put("serialnum", d.getUuidString());
        result.put(file);

        if(chromotestFile != null) {
            final JSONObject file2 = new JSONObject();
            file2.put("filename", chromotestFile.getName());
            file2.put("format", "image");
            file2.put("type", "chromotest");
            file2.put("source", "");
            result.put(file2);
        }

        return result;	
    }

	JSONObject pacemakerToJson() throws JSONException {
		final JSONObject physical = new JSONObject();
		// A null pacemaker means not installed and is sent with an empty type.
		physical.put("installed", measurement.pacemaker != null);
		physical.put("type", measurement.pacemaker == null ? "" : measurement.pacemaker);
		return physical;
	}

	JSONObject unitsToJson() throws JSONException {
		JSONObject units = new JSONObject();
		units.put( "weight", measurement.weightUnit.getUnitSymbol() );
		units.put( "age", measurement.ageUnit.getLabel() );
		return units;
	}

	JSONObject preferencesToJson() throws JSONException {
		JSONObject preferences = new JSONObject();
		// With no country in the profile, preferences is sent as an empty object.
		if( measurement.country != null ) {
			preferences.put("processing_center", measurement.country.getId());
		}
		return preferences;
	}

    JSONArray sendTargetsToJson(PatientProfile patientProfile) {
    	final JSONArray result = new JSONArray();
    	// Only one destination constant produces an entry. Other destinations and a null
    	// collection give an empty array.
    	AbstractCollection< ReportDestination > dests = patientProfile.complaints;
    	if( dests != null && dests.contains(ReportDestination.MedArchive) ) {
    		result.put("Med@rchive");
    	}
    	return result;
	}

    JSONObject personalToJson() throws JSONException {
    	final JSONObject result = new JSONObject();

    	result.put("units", unitsToJson());
    	result.put("age", this.measurement.age);
    	result.put("weight", this.measurement.weight);
    	// A height of zero or less is sent as the string "1", so the key is always present; e.g. 0
    	// gives "1", 172 gives 172.
    	if (this.measurement.height > 0 )
    		result.put("height", this.measurement.height);
    	else
    		result.put("height", "1");
    	// Any sex other than Male, null included, is sent as female.
    	result.put("sex", this.measurement.sex == UserProfile.Sex.Male ? "male" : "female");

    	if( this.measurement.bodyPosition != null ) {
    		result.put("body_position", stanceName(this.measurement.bodyPosition));
    	}

    	result.put("pacemaker", pacemakerToJson());
    	if( this.measurement.description != null )
        	result.put("description", this.measurement.description );
    	else
    		result.put("description", "" );
    	result.put("email", this.measurement.email);

        // measurement.locale must be set, since getLanguage is called on it; only "ru" maps to RU.
        if("ru".equals(measurement.locale.getLanguage())) {
            result.put("language", "RU");
        } else {
            result.put("language", "EN");
        }

    	// These optional profile fields go under the server's field names as they stand and are
    	// left out when null.
    	if( this.measurement.phone != null )
    		result.put("breed", this.measurement.phone);
    	if( this.measurement.city != null )
    		result.put("medicationsTaken", this.measurement.city);
    	if( this.measurement.address != null)
    		result.put("prevDiagnoses", this.measurement.address);

    	if( this.measurement.name != null && this.measurement.name.length() > 0 )
    		result.put("name", this.measurement.name);

    	if( this.measurement.ownerSurname != null && this.measurement.ownerSurname.length() > 0 )
    		result.put("owner", this.measurement.ownerSurname);
    	
    	// A null research location still yields a position object holding at most a country.
    	LocationFix position = this.research.getLocation();
    	result.put("position", locationToJson(position, appContext));
    	result.put("preferences", preferencesToJson());
    	if( this.measurement.borneDiseases != null )
    		result.put("diseases", Disease.toJsonArray(this.measurement.borneDiseases));
    	
		// bioType is sent only when the app's dependencies report support for it.
		if( AppDependencies.instance.hasBioType() ) {
        	result.put("bioType", measurement.btc);
		}

    	return result;
	}

	JSONObject fillRequestJson(final JSONObject request) throws JSONException {
		// Times the fetch of the active token and logs the duration at debug level.
		long time = System.currentTimeMillis();
		ServiceLocator locator = ServiceLocator.instance;
		String tokenStr = locator.getTokenManager().getActiveToken();
		Log.d("time", String.format("time to update token: %d", System.currentTimeMillis() - time));
    	// When the active token differs from the profile's notes, the mismatch is logged and the
    	// notes are overwritten. The device section below therefore sends the current token. A
    	// null active token keeps the stored one.
    	if( tokenStr != null ) {
	    	if( ! tokenStr.equals(measurement.notes) ) {
	    		final TokensDontMatchException err = new TokensDontMatchException(measurement.notes, tokenStr, locator.getTokenManager().getStatus());
	    		err.logMismatch();
	    		Logger.logWithData(err, err.toMap());
	    		measurement.notes = tokenStr;
	    	}

    	}
    	request.put("personal", personalToJson());

    	request.put("files", filesToJson());

    	request.put("device", deviceToJson(measurement.notes, true));
    	request.put("demo", session.isFlagged());

    	request.put("sendTo", sendTargetsToJson(measurement));

    	if( measurement.clientId != null && measurement.clientId.length() > 0 )
    		request.put("clientid", measurement.clientId);

        // The research is refreshed through DaoProvider before its measurement id is read, so the
        // id reflects that refresh and not the state at construction.
        DaoProvider.getInstance().refreshEntity(research);
        if(research.getMeasurementId() != null) {
            request.put("measurementId", research.getMeasurementId());
        }

		// Promo code and doctor id are sent only when non-empty.
		if( measurement.promoCode != null && measurement.promoCode.length() > 0 )
			request.put("promocode", measurement.promoCode);

		if( measurement.doctorId != null && measurement.doctorId.length() > 0 )
			request.put("doctorid", measurement.doctorId);

		return request;
	}

	/**
	 * Set in the constructor. ecgFile and chromotestFile are the same files that filesToJson lists
	 * and buildRequest sends as form parts.
	 */
	final Context appContext;
    final Research research;
    final PatientProfile measurement;
    final File ecgFile;
	final File chromotestFile;
    final RecordingSession session;
}
