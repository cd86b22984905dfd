/*
 * A calibration for the demo device, holding either fixed values for a given channel count (1000
 * frequency, the hz50 standard, offset 1 on every channel) or values the superclass reads from
 * JSON. It names itself through DemoDeviceName, builds its band set from the channel count, and
 * never reports itself complete.
 */
package ru.ixrevia.transport.demo;

import dongle.api.AbstractCalibration;
import dongle.api.NameProvider;

import app.geo.FrequencyStandard;
import app.ecg.BandSet;

import org.json.JSONException;
import org.json.JSONObject;

public class FakeSettings extends AbstractCalibration {
	public FakeSettings(int channels) {
		super(3, channels, 100);
		this.mode = FrequencyStandard.hz50;
		this.frequency = 1000;
		this.maximum = 0xAAB;
		this.average = 1;
		for(int i = 0; i < channels; i++)
			this.offsets[i] = 1d;
	}

	@Override
	public NameProvider getNameProvider() {
		return new DemoDeviceName();
	}

	@Override
	public BandSet getBandSet() {
		return BandSet.forChannels(channels);
	}

	@Override
	public boolean isComplete() {
		return false;
	}

	public FakeSettings(JSONObject info) throws JSONException {
		super(info);
	}


}
