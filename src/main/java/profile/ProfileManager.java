/*
 * A lazily created singleton that loads the stored user profile with id 1, creating and saving a
 * guest profile when none exists.
 */
package profile;

import android.content.Context;
import android.util.Log;

import java.sql.SQLException;

import ru.ixrevia.common.db2.DaoProvider;
import ru.ixrevia.common.model.UserProfile;

public class ProfileManager {

    Context context;

    private static ProfileManager instance;

    private ProfileManager(Context context) {
        // Keeps the application context so the singleton does not hold on to an Activity; contexts
        // passed in later getInstance calls are ignored.
        this.context = context.getApplicationContext();
    }

    public static ProfileManager getInstance(Context context) {
        ProfileManager result = instance;
        if (result == null) {
            synchronized (ProfileManager.class) {
                result = instance;
                if (result == null) {
                    instance = result = new ProfileManager(context);
                }
            }
        }
        return result;
    }

    public UserProfile loadProfile() {
        UserProfile up = null;
        try {
            up = DaoProvider.getInstance().getUserProfileDao().get(1);
            if (up == null) {
                up = UserProfile.createGuest();
                DaoProvider.getInstance().getUserProfileDao().saveProfile(up);
            }
        } catch (SQLException e) {
            Log.e("Renneza_tag", e.getMessage(), e);
        }
        // Never returns null: after a database error, the error is logged and an unsaved guest
        // profile is returned instead.
        return up == null ? UserProfile.createGuest() : up;
    }
}
