/*
 * A codec that turns stored session JSON into a RecordingSession whose device settings come from
 * the "di" object, and that accepts only sessions whose "di" holds version-3 demo calibration.
 */
package ru.ixrevia.transport.demo;

import app.ecg.JsonCodec;
import app.ecg.RecordingSession;

import org.json.JSONException;
import org.json.JSONObject;

public class DemoSettingsParser implements JsonCodec {
	@Override
	public RecordingSession fromJson(JSONObject session) throws JSONException {
		// fromJson does not check validity itself, so an unsupported version surfaces here as
		// UnsupportedOperationException from DemoSettings.
		return new RecordingSession(session, new DemoSettings(session.getJSONObject("di")));
	}

	@Override
	public boolean isValid(JSONObject root) {
		if (root.isNull("di"))
			return false;
		try {
			return DemoSettings.isVersion3(root.getJSONObject("di"));
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}
}
