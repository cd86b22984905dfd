package ecg.qrs;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import ru.ixrevia.common.analyzer.featuresanalysis.FeaturePoint;
import ru.ixrevia.common.analyzer.featuresanalysis.RrIntervalFeature;
import ru.ixrevia.common.model.TimeSpan;

public class FeatureSummary {
    /** The start index. */
    public int start;
    /** end index. */
    public int end;

    /** The min interval. */
    public float minInterval;

    /** The max interval. */
    public float maxInterval;

    /** The average rate over the span. */
    public float average;

    /** The dayCount. */
    public int dayCount;

    /** The dayGap. */
    public int dayGap;

    /** The minimum duration feature. */
    public FeaturePoint minDuration;

    /** The maximum duration feature. */
    public FeaturePoint maxDuration;

    /** The event timestamps of the span. */
    public long[] events;

    /** The regular. */
    public boolean regular;

    /**
     * Set when event timestamps were attached to this summary.
     */
    public boolean inferred;

    /**
     * Empty summary; fields keep Java defaults until set directly or read from JSON.
     */
    public FeatureSummary() {
    }

    /**
     * Span.
     * 
     * @return the difference between end and start.
     */
    public int getSpan() {
        // This can be negative, because no ordering of start and end is enforced.
        return end - start;
    }

    /**
     * Apply model. Reads the category of the model and then always fails with a NullPointerException.
     * 
     * @param model the model
     */
    public void applyModel(final TimeSpan model) {
        model.getCategory();
        throw null;
    }

    public void setMaxDuration(final FeaturePoint maxDuration) {
        this.maxDuration = maxDuration;
        // The longest duration sets minInterval as 60 / level, so level 2 gives 30. Level 0 gives
        // -1 instead of dividing by zero.
        this.minInterval = (float) ((maxDuration.level == 0) ? -1 : 60d / maxDuration.level);
    }

    public void setMinDuration(final FeaturePoint minDuration) {
        this.minDuration = minDuration;
        // Mirror of setMaxDuration: the shortest duration sets maxInterval.
        this.maxInterval = (float) ((minDuration.level == 0) ? -1 : 60d / minDuration.level);
    }

    /**
     * Converts the instance into a Json Object.
     * 
     * @return a JSON object, or null if it could not be built
     */
    public JSONObject toJson() {
        try {
            final JSONObject json = new JSONObject();
            json.put("s", start);
            json.put("e", end);
            json.put("min", minInterval);
            json.put("max", maxInterval);
            json.put("avg", average);
            json.put("reg", regular);
            // Zero counts are left out of the JSON; the JSON constructor leaves a missing key at
            // 0, so the round trip holds.
            if (dayCount != 0) {
                json.put("da", dayCount);
            }
            if (dayGap != 0) {
                json.put("d", dayGap);
            }
            if (minDuration != null) {
                json.put("minD", minDuration.toJson());
            }
            if (maxDuration != null) {
                json.put("maxD", maxDuration.toJson());
            }
            json.put("ie", inferred);
            // Events are written only when present, so an empty array is left out.
            if (events != null && events.length > 0) {
                final JSONArray es = new JSONArray();
                for (int i = 0; i < events.length; i++) {
                    es.put(events[i]);
                }
                json.put("es", es);
            }
            return json;
        } catch (final JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Create new summary for raw beats.
     * 
     * @param start the start index
     * @param end the end index
     * @param feature the feature
     * @param events the event timestamps
     */
    public FeatureSummary(final int start, final int end, final RrIntervalFeature feature, final List events) {
        this.start = start;
        this.end = end;
        if (feature != null) {
            final float a = (float) feature.getMeanInterval();
            // A mean interval of 0 gives -1; otherwise the value is 60 / a, so a mean of 0.75
            // gives 80.
            this.average = (a == 0) ? -1 : 60 / a;
            this.setMinDuration(feature.getShortestInterval());
            this.setMaxDuration(feature.getLongestInterval());
            this.regular = feature.isConsistent();
            // Events are stored only when a feature is given. Each element must be a Long or the
            // cast throws.
            if (events != null && events.size() > 0) {
                this.inferred = true;
                final long[] ary = new long[events.size()];
                for (int i = 0; i < events.size(); i++) {
                    ary[i] = (Long) events.get(i);
                }
                this.events = ary;
            }
        }
    }

    /**
     * Constructs a summary from its JSON form.
     * 
     * @param json the JSON object
     */
    public FeatureSummary(final JSONObject json) {
        try {
            if (!json.isNull("s")) {
                // Numbers are read as double and truncated, so 12.9 becomes 12.
                this.start = (int) json.getDouble("s");
            }

            if (!json.isNull("e")) {
                this.end = (int) json.getDouble("e");
            }

            if (!json.isNull("min")) {
                this.minInterval = (float) json.getDouble("min");
            }

            if (!json.isNull("max")) {
                this.maxInterval = (float) json.getDouble("max");
            }

            if (!json.isNull("avg")) {
                this.average = (float) json.getDouble("avg");
            }

            if (!json.isNull("da")) {
                this.dayCount = (int) json.getDouble("da");
            }

            if (!json.isNull("d")) {
                this.dayGap = (int) json.getDouble("d");
            }

            if (!json.isNull("reg")) {
                this.regular = json.getBoolean("reg");
            }

            if (!json.isNull("minD")) {
                this.minDuration = new FeaturePoint(json.getJSONObject("minD"));
            }

            if (!json.isNull("maxD")) {
                this.maxDuration = new FeaturePoint(json.getJSONObject("maxD"));
            }

            if (!json.isNull("ie")) {
                this.inferred = json.getBoolean("ie");
            }

            if (!json.isNull("es")) {
                final JSONArray es = json.getJSONArray("es");
                this.events = new long[es.length()];
                for (int i = 0; i < this.events.length; i++) {
                    this.events[i] = es.getLong(i);
                }
            }

        } catch (final JSONException e) {
            // A malformed field stops parsing: fields read before it keep their values, and the
            // rest stay at their defaults.
            e.printStackTrace();
        }
    }
}
