/*
 * Process-wide pluggable factory: setInstance installs an implementation and getInstance returns
 * it, or null before any call. Subclasses create, copy and parse research objects from JSON.
 */
package ru.ixrevia.common.model;

import app.ecg.RecordingSession;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResearchFactory {
    /**
     * volatile makes an instance set on one thread visible to getInstance on other threads.
     */
    private static volatile ResearchFactory instance;

    public static ResearchFactory getInstance() {
        return instance;
    }

    public static void setInstance(ResearchFactory instance) {
        ResearchFactory.instance = instance;
    }

    public abstract Research create(int userId, int id);

    public abstract Research copy(Research source);

    public abstract RecordingSession fromJson(JSONObject rootObject) throws JSONException;
}
