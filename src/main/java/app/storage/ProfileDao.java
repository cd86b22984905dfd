/*
 * Maps rows of the profiles table to UserProfile objects, reading each column by its position in
 * COLUMNS.
 */
package app.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ru.ixrevia.common.model.UserProfile;

/**
 * Exam profile object accessor class
 *
 */
public class ProfileDao extends BaseDao<UserProfile> {

    public static final String[] COLUMNS = {
            "_id", "name", "sex", "height", "age", "weight"
    };

    public ProfileDao(SQLiteDatabase db) {
        super(db, "profiles", COLUMNS);
    }

    @Override
    protected UserProfile mapRow(Cursor cursor) {

        UserProfile rs = new UserProfile(cursor.getInt(0));
        rs.setName(cursor.getString(1));

        int sex = cursor.getInt(2);
        // Only 1 maps to Male; every other stored value becomes Female.
        rs.setSex((sex == 1 ? UserProfile.Sex.Male : UserProfile.Sex.Female));
        rs.setHeight(cursor.getInt(3));
        rs.setAge(cursor.getInt(4));
        rs.setWeight(cursor.getFloat(5));

        return rs;
    }
}
