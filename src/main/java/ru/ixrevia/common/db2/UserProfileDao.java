/*
 * Saves user profiles and loads them by id; both calls may throw SQLException.
 */
package ru.ixrevia.common.db2;

import java.sql.SQLException;

import ru.ixrevia.common.model.UserProfile;

public interface UserProfileDao {
    void saveProfile(UserProfile profile) throws SQLException;
    UserProfile get(int id) throws SQLException;
}
