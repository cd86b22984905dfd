/*
 * Loads research rows for a profile into Research objects. The stored type chooses the subclass
 * through ResearchFactory, and the profile columns copied into each row rebuild a UserProfile that
 * is attached to it.
 */
package app.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Locale;

import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.model.ResearchFactory;
import ru.ixrevia.common.model.UserProfile;

/**
 * Research data accessor class
 *
 */
public class ResearchDao extends BaseDao<Research> {

    public static final String[] COLUMNS = {
            "_id", "profile_id", "start", "end", "expected_end",
            "profile_name", "profile_sex", "profile_height", "profile_age", "profile_weight",
            "type", "heartRate", "heartRateVariability"
    };

    protected ResearchDao(SQLiteDatabase db) {
        super(db, "research", COLUMNS);
    }

    public List findByProfile(UserProfile profile) {

        // The profile's getId2 value is matched against profile_id, and rows come back by
        // ascending _id.
        List result = queryWhere(String.format(Locale.US, "%s = %d",
                "profile_id", profile.getId2()));

        return result;
    }

    @Override
    protected Research mapRow(Cursor cursor) {
        int id = cursor.getInt(0);
        // Type and id are read first because the factory needs both to construct the object.
        int type = cursor.getInt(10);
        Research rs = ResearchFactory.getInstance().create(type, id);

        int profileId = cursor.getInt(1);
        // The profile is rebuilt from the row's copied columns rather than loaded from profiles;
        // ResearchRepository.loadResearches later replaces it with the caller's profile.
        UserProfile ru = new UserProfile(profileId);

        rs.setStartTime(cursor.getLong(2));
        rs.setEndTime(cursor.getLong(3));
        rs.setExpectedEndTime(cursor.getLong(4));

        ru.setName(cursor.getString(5));
        int sex = cursor.getInt(6);

        // Only 1 maps to Male, as in ProfileDao.
        ru.setSex((sex == 1 ? UserProfile.Sex.Male : UserProfile.Sex.Female));
        ru.setHeight(cursor.getInt(7));
        ru.setAge(cursor.getInt(8));

        ru.setWeight(cursor.getFloat(9));

        rs.setProfile(ru);

        rs.setHr(cursor.getDouble(11));
        rs.setHrv(cursor.getDouble(12));

        return rs;
    }
}
