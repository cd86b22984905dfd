/*
 * Lets the session reader test a stored session and build a RecordingSession whose descriptor is
 * read from "di".
 */
package ru.ixrevia.serdechkotransport;

import app.ecg.JsonCodec;
import app.ecg.RecordingSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads recording sessions whose "di" object holds a version 4 (audio dongle) calibration.
 */
public class SerdechkoSettingsParser implements JsonCodec {
    @Override
    public RecordingSession fromJson(JSONObject session) throws JSONException {
        // A missing "di", or a "di" without "ca", throws JSONException; isValid does not throw.
        return new RecordingSession(session, new SerdechkoDescriptor(session.getJSONObject("di")));
    }

    @Override
    public boolean isValid(JSONObject root) {
        JSONObject di = root.optJSONObject("di");
        // A missing "di" or one of another calibration version gives false.
        return di != null && SerdechkoDescriptor.isVersion4(di);
    }
}
