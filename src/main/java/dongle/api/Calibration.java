/*
 * Contract for a device's acquisition settings: channel count, rate, frequency, value range,
 * per-channel level and offset, bit depth and JSON export, read by Band and DeviceDescriptor.
 */
package dongle.api;

import java.io.Serializable;

import app.ecg.LeadMapper;
import org.json.JSONException;
import org.json.JSONObject;

public interface Calibration extends Serializable {

    int getChannels();

    int getPeriod();

    boolean isEnabled();

    NameProvider getNameProvider();

    int getVersion();

    int getInterleave();


    int getMinValue();

    int getRate();

    double getLevel(int i);

    LeadMapper getBandSet();

    int getBitDepth();

    boolean isComplete();

    int getMaxValue();

    JSONObject toJson() throws JSONException;

    int getFrequency();

    double getOffset(int i);
}
