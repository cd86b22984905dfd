/*
 * Holds a device's acquisition settings: channel count, rate, frequency, and a per-channel level
 * and offset table scaled by maximum times average. One constructor builds it from version,
 * channels and rate, which leaves maximum, average and frequency at 0 until they are assigned. The
 * other restores it from the JSON that toJson writes, using the same short keys. Band reads these
 * values to derive each channel's period, range and scale.
 */
package dongle.api;

import app.ecg.BandSet;
import app.geo.FrequencyStandard;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractCalibration implements Calibration {
    final int version;

    public final int channels;
    public final double[] levels;
    public final double[] offsets;
    private final int rate;
    public int maximum;
    public int average;
    protected int frequency;
    public int frequencyMultiplier;

    public FrequencyStandard mode = FrequencyStandard.hz50;

    public AbstractCalibration(int version, int channels, int rate) {

        this.version = version;
        this.channels = channels;
        levels = new double[channels];
        offsets = new double[channels];
        this.rate = rate;
    }

    public int getChannels() {
        return channels;
    }

    /**
     * Integer division: rate 500 and frequency 1000 give 500000, and a frequency still at 0 throws
     * ArithmeticException.
     */
    public int getPeriod() {
        return 1000000 * rate / frequency;
    }

    public boolean isEnabled() {
        return true;
    }

    @Override
    public BandSet getBandSet() {
        return BandSet.forChannels(channels);
    }

    public int getVersion() {
        return version;
    }

    @Override
    public int getInterleave() {
        return 1;
    }

    /**
     * Mirror of getMaxValue, so the range is symmetric around zero: maximum 10 and average 4 give
     * -40 to 40.
     */
    public int getMinValue() {
        return -maximum * average;
    }

    public int getRate() {
        return rate;
    }

    public double getLevel(int i) {
        return 1d * levels[i] * maximum * average;
    }

    public int getBitDepth() {
        return 16;
    }

    public int getMaxValue() {
        return maximum * average;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("r", mode.getCode());

        o.put("ch", channels);
        o.put("max", maximum);
        o.put("ave", average);
        o.put("f", frequency);
        o.put("vr", rate);
        o.put("v", version);
        o.put("freqMul", frequencyMultiplier);
        JSONArray b = new JSONArray();
        for (int i = 0; i < levels.length; i++) {
            b.put(levels[i]);
        }
        o.put("b", b);

        JSONArray k = new JSONArray();
        for (int i = 0; i < levels.length; i++) {
            k.put(offsets[i]);
        }
        o.put("k", k);

        return o;
    }

    public int getFrequency() {
        return frequency;
    }

    /**
     * Divides where getLevel multiplies: offset 2.0 with maximum 10 and average 4 gives 0.05, and
     * a zero maximum or average yields infinity or NaN because the arithmetic is double.
     */
    public double getOffset(int i) {
        return 1d * offsets[i] / maximum / average;
    }

    public AbstractCalibration(JSONObject o) throws JSONException {
        mode = FrequencyStandard.fromCode(o.getInt("r"));
        channels = o.getInt("ch");
        maximum = o.getInt("max");
        average = o.getInt("ave");
        frequency = o.getInt("f");
        rate = o.getInt("vr");
        version = o.getInt("v");

        // freqMul is optional and stays 0 when it is absent or null.
        if (!o.isNull("freqMul"))
            frequencyMultiplier = o.getInt("freqMul");


        levels = new double[channels];
        offsets = new double[channels];


        // Arrays shorter than ch leave trailing zeros, and longer ones throw
        // ArrayIndexOutOfBoundsException.
        JSONArray b = o.getJSONArray("b");
        for (int i = 0; i < b.length(); i++) {
            levels[i] = b.getDouble(i);
        }
        b = o.getJSONArray("k");
        for (int i = 0; i < b.length(); i++) {
            offsets[i] = b.getDouble(i);
        }
    }
}
