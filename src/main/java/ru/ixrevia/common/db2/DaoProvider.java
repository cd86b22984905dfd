/*
 * Gives lazy, process-wide access to the typed DAOs and to entity refreshing. Every call asks
 * DatabaseHelperHolder for the current helper, so DatabaseHelperHolder.init must have run first,
 * and a released helper is replaced on the next call.
 */
package ru.ixrevia.common.db2;

import android.util.Log;

import java.sql.SQLException;

import app.logging.Logger;
import ru.ixrevia.common.model.CardioCloudResearch;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.model.UserProfile;

public class DaoProvider {

    private static volatile DaoProvider instance;

    public static DaoProvider getInstance() {
        // Double-checked locking: the volatile read avoids taking the lock once the instance
        // exists.
        DaoProvider inst = instance;
        if (inst == null) {
            synchronized (DaoProvider.class) {
                inst = instance;
                if (inst == null) {
                    inst = new DaoProvider();
                    instance = inst;
                }
            }
        }
        return inst;
    }

    public UserProfileDao getUserProfileDao() {
        return (UserProfileDao)DatabaseHelperHolder.getHelper().daoFor(UserProfile.class);
    }

    public ResearchDao getResearchDao() {
        return (ResearchDao)DatabaseHelperHolder.getHelper().daoFor(Research.class);
    }

    public CardioCloudResearchDao getCardioCloudResearchDao() {
        return (CardioCloudResearchDao)DatabaseHelperHolder.getHelper().daoFor(CardioCloudResearch.class);
    }

    public void refreshEntity(DbEntity entity) {
        if (entity == null) {
            return;
        }
        try {
            Class<?> entityClass = entity.getClass();
            // The DAO is chosen by runtime class, which daoFor maps up to a registered superclass;
            // on SQL failure the entity is left as it was.
            DatabaseHelperHolder.getHelper().daoFor(entityClass).refresh(entity);
        } catch (SQLException sqle) {
            Log.e(DatabaseHelper.class.getSimpleName(), sqle.toString(), sqle);
            Logger.logException(sqle);
        }
    }

    public void refreshIfNeeded(final DbEntity entity) {
        // Refreshes only entities that report needsRefresh.
        if (entity != null && entity.needsRefresh()) {
            refreshEntity(entity);
        }
    }
}
