/*
 * A device descriptor for demo recordings, built either from a calibration and an identity or from
 * JSON whose "ca" object holds the calibration and whose "i" object holds the identity. Only
 * calibration format version 3 is accepted, and it is parsed into FakeSettings; isVersion3 lets
 * callers test for it without exceptions.
 */
package ru.ixrevia.transport.demo;

import dongle.api.DeviceDescriptor;
import dongle.api.Calibration;
import dongle.api.DeviceIdentity;

import org.json.JSONException;
import org.json.JSONObject;

public class DemoSettings extends DeviceDescriptor {
	public DemoSettings(Calibration calibration, DeviceIdentity identity
	                       ) {
		super(calibration, identity);
	}

	public DemoSettings(JSONObject demoInfo) throws JSONException {
		this(demoInfo.getJSONObject("ca"), demoInfo.getJSONObject("i"));
	}

	/**
	 * Any "v" other than 3 raises UnsupportedOperationException rather than JSONException, so a
	 * caller that catches only JSONException lets it through.
	 */
	private static Calibration parseSettings(JSONObject info) throws JSONException {
		int version = info.getInt("v");
		if (version == 3)
			return new FakeSettings(info);
		throw new UnsupportedOperationException("unknown settings format: " + info.getInt("v"));
	}

	public DemoSettings(JSONObject calibration, JSONObject identity) throws JSONException {
		this(parseSettings(calibration), parseIdentity(identity));
	}

	/**
	 * Returns false when "ca" is absent or null, when it is not an object, or when its "v" is
	 * missing or not 3; JSON errors are printed and swallowed.
	 */
	public static boolean isVersion3(JSONObject demoInfo) {
		if (demoInfo.isNull("ca"))
			return false;
		try {
			JSONObject calibration = demoInfo.getJSONObject("ca");
			return calibration.getInt("v") == 3;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

}
