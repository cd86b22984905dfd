/*
 * Stores and loads UserProfile rows through ORMLite: saveProfile inserts or updates by id via
 * createOrUpdate, and get returns the row for an id or null if there is none; SQLException reaches
 * the caller.
 */
package ru.ixrevia.common.db2;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import ru.ixrevia.common.model.UserProfile;

public class UserProfileDaoImpl extends BaseDaoImpl<UserProfile, Integer> implements UserProfileDao {
    public UserProfileDaoImpl(ConnectionSource databaseHelper) throws SQLException {
        super(databaseHelper, UserProfile.class);
    }

    @Override
    public void saveProfile(UserProfile profile) throws SQLException {
        this.createOrUpdate(profile);
    }

    @Override
    public UserProfile get(int id) throws SQLException {
        return (UserProfile) this.queryForId(id);
    }
}
