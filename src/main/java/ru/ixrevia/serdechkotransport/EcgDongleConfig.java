/*
 * Calibration for the ECG dongle, built either from fixed defaults for a given channel count or
 * from a saved JSON object, with SerdechkoTypeName as its name provider.
 */
package ru.ixrevia.serdechkotransport;

import app.geo.FrequencyStandard;
import dongle.api.AbstractCalibration;
import dongle.api.NameProvider;
import ru.ixrevia.serdechkotransport.device.SerdechkoTypeName;

import org.json.JSONException;
import org.json.JSONObject;

public class EcgDongleConfig extends AbstractCalibration {

  public EcgDongleConfig(int channelCount){
    super(4, channelCount, 100);
    mode = FrequencyStandard.hz50;
    maximum = 32767;
    average = 1;
    frequency = 1000;
    for (int i = 0; i < channelCount; i++) {
      offsets[i] = 4;
    }
  }

  public EcgDongleConfig(JSONObject o) throws JSONException {
    super(o);
  }

  @Override
  public NameProvider getNameProvider() {
    return new SerdechkoTypeName();
  }

  @Override
  public boolean isComplete() {
    // Reports incomplete whatever values were set or loaded.
    return false;
  }
}
