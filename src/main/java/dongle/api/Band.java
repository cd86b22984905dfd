/*
 * Derives one channel's timing and value scaling from a Calibration: a period in microseconds from
 * the frequency, a period buffer size, the sample range and a scale coefficient. createAll builds
 * one band per channel, and applySource recomputes every derived field from whatever calibration
 * it is given. A band can also be restored from the JSON toJson writes. In that case a non-null
 * calibration passed alongside overrides the stored timing, range and scale.
 */
package dongle.api;

import dongle.ecg.Lead;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class Band {

    /**
     * Set only by applySource, so it stays null for a band restored from JSON without a
     * calibration, and getBandInfo then throws NullPointerException.
     */
    Calibration source;
    public final int bufSize;
    protected int offset;
    protected double coefficient;
    /**
     * The 4096 default survives only in a JSON-restored band whose m key is absent and which
     * receives no calibration.
     */
    protected int sampleLimit = 4096;


    protected double frequency;
    public int period;
    private int periodBufSize;

    public final int sampleSize;
    protected float scale;
    public final int index;


    public final int level;

    public Band(int index, Calibration source) {
        this.index = index;
        this.level = (int) source.getLevel(index);
        this.bufSize = source.getRate();
        this.sampleSize = source.getBitDepth();
        applySource(source);
    }

    public static Band[] createAll(Calibration source) {
        int cnt = source.getChannels();
        Band[] result = new Band[cnt];
        for (int i = 0; i < cnt; i++) {
            result[i] = new Band(i, source);
        }
        return result;
    }

    /**
     * Reciprocal of the coefficient: 0.05 gives 20, and a zero coefficient gives infinity.
     */
    public float getFrequencyRatio() {
        return (float) (1d / coefficient);
    }

    public int getStartOffset() {
        return 0;
    }

    public int getPeriodBufferSize() {
        return periodBufSize;
    }

    public int getBufSize() {
        return bufSize;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Band)) return false;

        Band band = (Band) o;

        // Compares the derived and identity fields but not offset, level or source; hashCode mixes
        // exactly the same fields.
        if (Float.compare(band.scale, scale) != 0) return false;
        if (Double.compare(band.coefficient, coefficient) != 0)
            return false;
        if (Double.compare(band.frequency, frequency) != 0) return false;
        if (period != band.period) return false;
        if (sampleSize != band.sampleSize) return false;
        if (index != band.index) return false;
        if (sampleLimit != band.sampleLimit) return false;
        if (bufSize != band.bufSize) return false;
        return periodBufSize == band.periodBufSize;

    }

    public double getCoefficient() {
        return coefficient;
    }

    public float getScaleFactor() {
        return scale;
    }

    public double getFrequency() {
        return frequency;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // -0.0f also hashes to 0 because != treats it as equal to +0.0f; equals still tells them
        // apart, and equal bands still hash alike.
        result = (scale != +0.0f ? Float.floatToIntBits(scale) : 0);
        temp = Double.doubleToLongBits(coefficient);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(frequency);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + period;
        result = 31 * result + sampleSize;
        result = 31 * result + index;
        result = 31 * result + sampleLimit;
        result = 31 * result + bufSize;
        result = 31 * result + periodBufSize;
        return result;
    }

    public Lead getBandInfo() {
        return source.getBandSet().getAllLeads()[index];
    }

    public float getMaxLevel() {

        // Takes the larger bound, so a reversed range still yields the upper level after scaling.
        return (sampleLimit > offset ? sampleLimit : offset) * scale;
    }

    public int getSampleLimit() {
        return sampleLimit;
    }

    public float getMinLevel() {

        return (offset < sampleLimit ? offset : sampleLimit) * scale;
    }

    public int getMinOffset() {
        return offset;
    }

    public int getPeriod() {
        return period;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public int getLevel() {
        return level;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();

        o.put("p", period);
        o.put("bs", bufSize);
        o.put("s", sampleSize);
        o.put("n", index);
        o.put("dm", coefficient);
        o.put("f", frequency);
        o.put("m", sampleLimit);
        o.put("mi", offset);
        o.put("z", level);

        return o;
    }

    public void applySource(Calibration calibration) {
        this.source = calibration;
        frequency = calibration.getFrequency();
        // For example, 500 gives 2000; frequencies above 1000000 truncate to 0 and are clamped so
        // the period is at least 1.
        period = (int) (1000000d / frequency);
        if (period < 1)
            period = 1;

        sampleLimit = calibration.getMaxValue();
        offset = calibration.getMinValue();
        periodBufSize = period * bufSize;
        // scale is the float copy of coefficient, and both come from the calibration's per-channel
        // offset.
        scale = (float) (coefficient = calibration.getOffset(index));
    }


    @Override
    public String toString() {
        return String.format(Locale.US, "num: %d, bufSize : %d, period: %d", index, bufSize, period);
    }

    public Band(JSONObject o, Calibration calibration) throws JSONException {
        period = o.getInt("p");
        bufSize = o.getInt("bs");
        sampleSize = o.getInt("s");
        index = o.getInt("n");
        // periodBufSize is not written to JSON and is rebuilt here from p and bs.
        periodBufSize = period * bufSize;
        if (!o.isNull("m"))
            sampleLimit = o.getInt("m");
        if (!o.isNull("mi"))
            offset = o.getInt("mi");
        if (o.has("dm")) {
            scale = (float) (coefficient = o.getDouble("dm"));
        }
        if (o.has("f")) {
            frequency = o.getDouble("f");
        } else {
            // Without f, frequency is recovered from the period: p 2000 gives 500.0.
            frequency = 1000000d / period;

        }

        level = o.getInt("z");

        // applySource overwrites frequency, period, range, scale and periodBufSize, so only bs, s,
        // n and z from JSON remain.
        if (calibration != null)
            applySource(calibration);

    }

}
