/*
 * Holds a time and a level, converted to and from JSON under the keys "t" and "l";
 * RrIntervalFeature returns one per extreme interval, holding the gap's start time and length.
 */
package ru.ixrevia.common.analyzer.featuresanalysis;

import org.json.JSONException;
import org.json.JSONObject;

public class FeaturePoint {
    public double time;
    public double level;

    public FeaturePoint() {

    }

    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("t", time);
            json.put("l", level);
            return json;
        } catch (JSONException ex) {
        }

        return null;
    }

    /**
     * Missing or null keys leave the field at 0.
     */
    public FeaturePoint(JSONObject json) {
        try {

            if (!json.isNull("t"))
                time = json.getDouble("t");
            if (!json.isNull("l"))
                level = json.getDouble("l");
        } catch (JSONException ex) {

        }
    }
}
