/*
 * Makes every research object of the app a ResearchEcgDongle and hands session JSON parsing to the
 * data store from AppDependencies.
 */
package ru.ixrevia.ecgdongle.model.research;

import app.ecg.RecordingSession;
import app.ui3.AppDependencies;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.model.ResearchFactory;

/**
 * The research factory of this app, installed by TheApplicationEcgDongle: every stored research
 * (legacy rows of any type and ORMLite rows) is a ResearchEcgDongle, and a stored session JSON is
 * read by the flavor's codec, as ResearchEcgDongle.buildConfig reads config.js.
 */
public class EcgDongleResearchFactory extends ResearchFactory {
    @Override
    public Research create(int userId, int id) {
        // userId is not used; only the id reaches the research.
        return new ResearchEcgDongle(id);
    }

    @Override
    public Research copy(Research source) {
        // The copy is always a ResearchEcgDongle, whatever the class of the source.
        return new ResearchEcgDongle(source);
    }

    @Override
    public RecordingSession fromJson(JSONObject rootObject) throws JSONException {
        // Parse failures come back as JSONException from the data store.
        return AppDependencies.instance.getDataStore().fromJson(rootObject);
    }
}
