/*
 * Declares turning a JSON object into a RecordingSession and checking a JSON object.
 */
package app.ecg;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonCodec {

    RecordingSession fromJson(JSONObject object) throws JSONException;
    
    boolean isValid(JSONObject di);
}
