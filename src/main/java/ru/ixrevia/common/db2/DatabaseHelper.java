/*
 * Opens the SQLite database research_orm.db at schema version 7 and hands out one lazily built DAO
 * per registered entity class. The daos map holds every registered class; a null value means its
 * DAO has not been built yet, and daoFor fills it on first use. On first creation the tables are
 * created and profiles, researches, cloud researches and files are copied in from the legacy
 * repository. On upgrade, DatabaseMigrator reconciles existing tables before any missing ones are
 * created.
 */
package ru.ixrevia.common.db2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.logging.Logger;
import app.storage.ResearchRepository;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;

import ru.ixrevia.common.model.CardioCloudResearch;
import ru.ixrevia.common.model.LanlavikFile;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.model.UserProfile;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private final static Map extraDaos;

    private final Context appContext;
    /**
     * Keys are the registered entity classes and values are their DAOs, or null until built; the
     * keys also drive table creation and migration.
     */
    private final Map daos = new HashMap<Class, Dao>();

    public DatabaseHelper(Context context) {
        super(context, "research_orm.db", null, 7);
        daos.put(Research.class, null);
        daos.put(UserProfile.class, null);
        daos.put(LanlavikFile.class, null);
        daos.put(CardioCloudResearch.class, null);
        // Classes registered in extraDaos also get tables and DAO slots.
        for (Class cls : (Set<Class>) DatabaseHelper.extraDaos.keySet()) {
            daos.put(cls, null);
        }
        appContext = context.getApplicationContext();
    }

    public Dao daoFor(Class cls) {
        // try and resolve the entity class versus one of the registered classes
        Class ecls = resolveRegisteredClass(cls);
        Dao dao = (Dao)daos.get(ecls);
        // Double-checked locking on this helper so each class's DAO is built only once.
        if (dao == null) {
            synchronized (this) {
                dao = (Dao)daos.get(ecls);
                if (dao == null) {
                    try {
                        dao = createDao(ecls);
                    } catch (SQLException sqle) {
                        Log.e(DatabaseHelper.class.getSimpleName(), sqle.toString(), sqle);
                        Logger.logException(sqle);
                        // A failed build is logged and then rethrown unchecked, so the failure
                        // reaches the caller instead of a null DAO.
                        throw new RuntimeException(sqle);
                    }
                    daos.put(ecls, dao);
                    // Registering with DaoManager lets later DaoManager lookups for this
                    // connection source reuse this DAO, including those in DatabaseMigrator.
                    DaoManager.registerDao(connectionSource, dao);
                }
            }
        }
        return dao;
    }

    /**
     * Research, UserProfile and CardioCloudResearch get their own DAO implementations. Every other
     * class, including LanlavikFile, falls through to the helper's generic getDao.
     */
    private Dao createDao(Class cls) throws SQLException {
        if (cls.equals(Research.class)) {
            return new ResearchDaoImpl(this);
        } else if (cls.equals(UserProfile.class)) {
            return new UserProfileDaoImpl(getConnectionSource());
        } else if (cls.equals(CardioCloudResearch.class)) {
            return new CardioCloudResearchDaoImpl(this);
        } else if (DatabaseHelper.extraDaos.containsKey(cls)) {
            Objects.requireNonNull(DatabaseHelper.extraDaos.get(cls));
        }
        return getDao(cls);
    }

    private Class resolveRegisteredClass(Class cls) {
        // Walks up the superclass chain while classes remain DbEntity types and returns the first
        // registered one; for example, a subclass of Research resolves to Research. Unregistered
        // classes are returned unchanged, so daoFor then adds them as new keys.
        Class current = cls;
        while (current != null && DbEntity.class.isAssignableFrom(current)) {
            if (daos.containsKey(current)) {
                return current;
            }
            current = current.getSuperclass();
        }
        return cls;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // A table is created for each registered class before migration, so legacy rows have
            // somewhere to go.
            for (Class cls : (Set<Class>) daos.keySet()) {
                TableUtils.createTableIfNotExists(connectionSource, cls);
            }

            migrateLegacyData();
        } catch (SQLException sqle) {
            Log.e(DatabaseHelper.class.getSimpleName(), "error creating DB " + "research_orm.db");
            Logger.logException(sqle);
            throw new RuntimeException(sqle);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        final DatabaseMigrator migrator =
                new DatabaseMigrator(database, connectionSource, this);
        // The migrator adds and drops columns on existing tables first; the loop below then
        // creates any tables still missing.
        migrator.migrate(oldVersion, newVersion, daos.keySet());

        try {
            for (Class cls : (Set<Class>) daos.keySet()) {
                TableUtils.createTableIfNotExists(connectionSource, cls);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {}

    // copies profiles, researches and their files from the legacy storage into this database
    private void migrateLegacyData() throws SQLException {
        // Null until construction succeeds, so the finally block releases only a repository that
        // was opened.
        ResearchRepository repo = null;
        try {
            repo = new ResearchRepository(appContext, false);
            final List<UserProfile> profiles = repo.listProfiles();
            final UserProfile guest = UserProfile.createGuest();
            final Dao profileDao = daoFor(UserProfile.class);
            final Dao researchDao = daoFor(Research.class);
            final Dao lanlavikDao = daoFor(LanlavikFile.class);
            final Dao cloudResearchDao = daoFor(CardioCloudResearch.class);
            // A guest profile is stored first; researches of profiles whose getId2 is -1 are
            // attached to it.
            profileDao.create(guest);

            if (profiles.size() == 0) {
                // simulate group with -1
                UserProfile profile = UserProfile.createGuest();
                profile.setId(-1);
                profiles.add(profile);
            }

            for (UserProfile profile : profiles) {
                // Researches are loaded before the profile may be swapped for the guest, so the
                // legacy profile is used for the lookup.
                final List<Research> researches = repo.loadResearches(profile);
                if (profile.getId2() == -1) {
                    profile = guest;
                } else {
                    // The legacy id is cleared to 0 before the profile is inserted.
                    profile.setId(0);
                    profileDao.create(profile);
                }
                for (Research r : researches) {
                    r.setProfile(profile);
                    try {
                        r.buildConfig(appContext);
                    } catch (JSONException e) {
                        // ignored, the research is stored anyway
                    }
                    // The research row is created before its cloud research and files, which each
                    // reference it.
                    researchDao.create(r);
                    final CardioCloudResearch cloudResearch = r.getCloudResearch();
                    if (cloudResearch != null) {
                        cloudResearch.setResearch(r);
                        cloudResearchDao.create(cloudResearch);
                    }
                    for (LanlavikFile f : (List<LanlavikFile>) r.getFiles()) {
                        // Files with no path, or with no file on disk, are skipped rather than
                        // stored.
                        if (f.getFile() == null || !f.getFile().exists()) {
                            continue;
                        }
                        f.setResearch(r);
                        lanlavikDao.create(f);
                    }
                }
            }
        } finally {
            if (repo != null) {
                repo.release();
            }
        }
    }

    static {
        extraDaos = new HashMap();
    }
}
