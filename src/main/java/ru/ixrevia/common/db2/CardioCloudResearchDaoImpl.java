/*
 * Implements the cloud research persistence contract on top of an ORMLite DAO for
 * CardioCloudResearch. Failures follow two policies. Deletes, counts and the unfinished listing
 * log the SQLException and return nothing, 0 or an empty list. Lookups and saveOrUpdate rethrow it
 * unchecked. The helper is kept so range counting can reach the Research DAO for a join.
 */
package ru.ixrevia.common.db2;

import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import app.logging.Logger;
import ru.ixrevia.common.model.CardioCloudResearch;
import ru.ixrevia.common.model.Research;

public class CardioCloudResearchDaoImpl extends BaseDaoImpl<CardioCloudResearch, Integer> implements CardioCloudResearchDao {

    /**
     * Used only to obtain the Research DAO for the join in countInTimeRange.
     */
    private final DatabaseHelper helper;

    public CardioCloudResearchDaoImpl(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), CardioCloudResearch.class);
        this.helper = helper;
    }

    @Override
    public void deleteResearch(CardioCloudResearch cardioCloudResearch) {
        try {
            delete(cardioCloudResearch);
        } catch (SQLException sqle) {
            Log.e(DatabaseHelper.class.getSimpleName(), sqle.getMessage(), sqle);
            Logger.logException(sqle);
        }
    }

    @Override
    public int count() {
        try {
            // countOf returns a long, which is narrowed to int here.
            return (int)countOf();
        } catch (SQLException sqle) {
            Log.e(DatabaseHelper.class.getSimpleName(), sqle.toString(), sqle);
            Logger.logException(sqle);
        }
        return 0;
    }

    @Override
    public CardioCloudResearch findByRequestId(String requestId) {
        try {
            QueryBuilder queryBuilder = queryBuilder();
            queryBuilder.where().eq("request_id", requestId);
            // Returns the first matching row, or null when no row has this request id.
            return (CardioCloudResearch)queryBuilder.queryForFirst();
        } catch (SQLException sqle) {
            throw new RuntimeException(sqle);
        }
    }

    @Override
    public int countInTimeRange(long from, long to) {
        try {
            Where subQWhere = helper.daoFor(Research.class).queryBuilder().where();
            // Joins against Research rows whose start_time lies in the inclusive range; with from
            // 100 and to 200, researches starting at 100 or at 200 are both counted.
            subQWhere.ge("start_time", from).and().le("start_time", to);
            return (int)queryBuilder().join(subQWhere.queryBuilder()).countOf();
        } catch (SQLException sqle) {
            Log.e(DatabaseHelper.class.getSimpleName(), sqle.toString(), sqle);
            Logger.logException(sqle);
        }
        return 0;
    }

    @Override
    public CardioCloudResearch findByResearch(Research research) {
        try {
            final QueryBuilder queryBuilder = queryBuilder();
            // Compares the stored research reference with the given research.
            queryBuilder.where().eq("research", research);
            return (CardioCloudResearch)queryBuilder.queryForFirst();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void saveOrUpdate(CardioCloudResearch research) {
        try {
            // createOrUpdate inserts when no row with this id exists and otherwise updates it.
            createOrUpdate(research);
        } catch (SQLException sqle) {
            throw new RuntimeException(sqle);
        }
    }

    @Override
    public List findUnfinished() {
        try {
            final QueryBuilder queryBuilder = queryBuilder();
            // Selects rows whose stored status compares below Completed, so every status value
            // ordered before it counts as unfinished.
            queryBuilder.where().lt("status", CardioCloudResearch.PaymentStatus.Completed);
            return queryBuilder.query();
        } catch (SQLException sqle) {
            Log.e(DatabaseHelper.class.getSimpleName(), sqle.toString(), sqle);
            Logger.logException(sqle);
            return Collections.emptyList();
        }
    }
}
