/*
 * Reads profiles and their past research from the shared database, filling each research with its
 * files and any cloud payment record. The constructor opens the database through BaseRepository
 * and creates the research accessor, while the file accessor is created on first use. Loading
 * holds the shared lock, which release also takes when it clears these accessors.
 */
package app.storage;

import android.content.Context;

import java.util.List;

import ru.ixrevia.common.model.CardioCloudResearch;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.model.UserProfile;

/**
 * Research database accessor class
 *
 */
public class ResearchRepository extends BaseRepository {

    public ResearchRepository(Context context, boolean writable) {
        super(context, writable);

        synchronized (BaseRepository.lock) {
            research = new ResearchDao(database);
        }
    }

    public List listProfiles() {
        ProfileDao profiles = new ProfileDao(database);
        // An empty filter adds no WHERE clause, so every profile is listed, by ascending _id.
        return profiles.queryWhere("");
    }

    /**
     * Load past research from database
     *
     * @param profile - user exam profile
     * @return - list of loaded research
     */
    public List loadResearches(UserProfile profile) {
        synchronized (BaseRepository.lock) {
            List result = research.findByProfile(profile);

            CardioCloudResearchDao ccdao = new CardioCloudResearchDao(database);

            for (Research ex : (List<Research>) result) {
                // Each research gets the caller's profile object in place of the copy ResearchDao
                // built, then its files, then its cloud payment record, which is null when none
                // exists.
                ex.setProfile(profile);

                loadResearchFiles(ex);

                CardioCloudResearch ccResearch = ccdao.findByResearchId(ex.getId());
                ex.setCloudResearch(ccResearch);
            }
            // The same list is stored on the profile and returned.
            profile.setResearches(result);
            return result;
        }
    }

    public void loadResearchFiles(Research point) {
        synchronized (BaseRepository.lock) {
            // Created on first call and reused afterwards; release sets it back to null.
            if (researchFiles == null)
                researchFiles = new ResearchFileDao(database);
            researchFiles.attachFiles(point);
        }
    }
}
