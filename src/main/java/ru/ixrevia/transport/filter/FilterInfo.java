/*
 * Immutable record of the filters applied to a recording, which becomes localised text or
 * EDF-style text and round-trips through JSON. describe and describeEn walk the same four filters
 * in the same order and share formatHz, so both texts list the same items. toJson and the
 * JSONObject constructor use the same short keys.
 */
package ru.ixrevia.transport.filter;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import dongle.transport.StringIds;

/**
 * Filters a recording went through: high-pass, low-pass and mains rejection frequencies in Hz (0
 * when the filter is off) and the median filter.
 */
public class FilterInfo implements Filter {
    public final double highPass;
    public final double lowPass;
    public final double rejection;
    public final boolean median;

    public FilterInfo(double highPass, double lowPass, double rejection, boolean median) {
        this.highPass = highPass;
        this.lowPass = lowPass;
        this.rejection = rejection;
        this.median = median;
    }

    /**
     * Reads what toJson writes; missing keys mean the filter is off.
     */
    public FilterInfo(JSONObject o) throws JSONException {
        // optDouble and optBoolean give 0 and false for absent keys, so an empty object reads as
        // all filtering off.
        this(o.optDouble("hp", 0), o.optDouble("lp", 0), o.optDouble("rj", 0), o.optBoolean("md", false));
    }

    /**
     * The demo device plays a stored signal through the low-pass filter the user chose; with
     * filtering off nothing is applied. Every channel gets the same filter.
     */
    public static FilterInfo forDemoResearch(TransportFilter filter, int channels) {
        // Null or disabled settings give an all-zero FilterInfo, whose isFilteringEnabled is
        // false.
        if (filter == null || !filter.enabled)
            return new FilterInfo(0, 0, 0, false);
        // Only the low-pass slot is filled, from the chosen Frequency; for example, Hz35 gives
        // lowPass 35 and describeEn gives "LP:35Hz".
        return new FilterInfo(0, filter.frequency.hz, 0, false);
    }

    @Override
    public boolean isFilteringEnabled() {
        // Any positive frequency or the median flag counts, so a zero or negative frequency means
        // that filter is off.
        return highPass > 0 || lowPass > 0 || rejection > 0 || median;
    }

    /**
     * For example "HPF 0.5 Hz, LPF 35 Hz, Median".
     */
    @Override
    public String describe(Context context) {
        List<String> parts = new ArrayList<>();
        // The unit is joined with a non-breaking space, so text wrapping keeps the number and its
        // unit together.
        String hz = context.getString(StringIds.Hz);
        if (highPass > 0)
            parts.add(context.getString(StringIds.filterHPF) + " " + formatHz(highPass) + "\u00A0" + hz);
        if (lowPass > 0)
            parts.add(context.getString(StringIds.filterLPF) + " " + formatHz(lowPass) + "\u00A0" + hz);
        if (rejection > 0)
            parts.add(context.getString(StringIds.filterRJ) + " " + formatHz(rejection) + "\u00A0" + hz);
        if (median)
            parts.add(context.getString(StringIds.filterMedian));
        // When no filter is on, the list is empty and the joined result has no text.
        return TextUtils.join(", ", parts);
    }

    /**
     * EDF prefiltering style, for example "HP:0.5Hz LP:35Hz N:50Hz".
     */
    @Override
    public String describeEn() {
        List<String> parts = new ArrayList<>();
        if (highPass > 0)
            parts.add("HP:" + formatHz(highPass) + "Hz");
        if (lowPass > 0)
            parts.add("LP:" + formatHz(lowPass) + "Hz");
        if (rejection > 0)
            parts.add("N:" + formatHz(rejection) + "Hz");
        if (median)
            parts.add("Median");
        return TextUtils.join(" ", parts);
    }

    private static String formatHz(double frequency) {
        // Whole numbers print without a decimal point, so 50.0 gives "50". Other values are
        // rounded to two places and trailing zeros are dropped, so 0.5 gives "0.50" and then
        // "0.5". Locale.US keeps a dot as the decimal separator on any device.
        if (frequency == Math.rint(frequency))
            return Long.toString((long) frequency);
        return String.format(Locale.US, "%.2f", frequency).replaceAll("0+$", "");
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        // Short keys hp, lp, rj and md: the same ones the JSON constructor reads.
        o.put("hp", highPass);
        o.put("lp", lowPass);
        o.put("rj", rejection);
        o.put("md", median);
        return o;
    }
}
