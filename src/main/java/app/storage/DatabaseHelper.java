/*
 * Creates and upgrades the SQLite schema for research, research files, profiles and cloud research
 * payments. It also counts opens, so the shared database is closed only after the last user
 * releases it. SQLiteOpenHelper calls onCreate for a new database and onUpgrade when the stored
 * version is lower than DATABASE_VERSION. The read and write getters raise the open count before
 * opening, and closeDatabase lowers it.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database helper class
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and new versions on the
     * next open.
     */
    private static final int DATABASE_VERSION = 7;

    private static final String DATABASE_NAME = "data";

    /**
     * oldVersion, newVersion and upgraded are set only by onUpgrade; they keep their defaults when
     * the database was already current or has just been created.
     */
    int oldVersion;

    int newVersion;

    boolean upgraded;

    boolean created = false;

    /**
     * Opens not yet matched by closeDatabase, counted across every repository that uses this
     * helper.
     */
    int openCount = 0;

    Context context;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    private void createCardioCloudResearchTable(SQLiteDatabase db) {
        // Column order matches CardioCloudResearchDao.COLUMNS, and status holds the PaymentStatus
        // ordinal.
        String cmd = "CREATE TABLE cardio_cloud_research " +
                "("
                + "_id INTEGER PRIMARY KEY, "
                + "research_id INTEGER, "
                + "request_id TEXT, "
                + "price REAL, "
                + "currency NVARCHAR(4), "
                + "sku text, "
                + "status TINYINT "
                + " "
                + ");";

        db.execSQL(cmd);
    }

    private void createProfilesTable(SQLiteDatabase db) {
        String cmd = "CREATE TABLE profiles " +
                "("
                + "_id INTEGER PRIMARY KEY, "
                + "name TEXT, "
                + "sex TINYINT, "
                + "height INT2, "
                + "age INT2, "
                + "weight REAL "
                + " "
                + ");";

        db.execSQL(cmd);
    }

    private void createResearchTable(SQLiteDatabase db) {
        // Keeps a copy of the profile's fields next to profile_id, which ResearchDao reads back
        // into a fresh UserProfile; type selects the Research subclass.
        String cmd = "CREATE TABLE research " +
                "(" +
                "_id INTEGER PRIMARY KEY, " +
                "profile_id INTEGER, " +
                "start BIGINT, " +
                "end BIGINT, " +
                "expected_end BIGINT, " +
                "profile_name TEXT, " +
                "profile_sex TINYINT, " +
                "profile_height INT2, " +
                "profile_age INT2, " +
                "profile_weight REAL, " +
                "type TINYINT, " +
                "heartRate REAL, " +
                "heartRateVariability REAL " +
                " " +
                ");";

        db.execSQL(cmd);
    }

    private void createResearchFilesTable(SQLiteDatabase db) {
        // The file and start columns are in the opposite order from ResearchFileDao.COLUMNS, but
        // queries select by name and the cursor follows the COLUMNS order, so mapRow is
        // unaffected.
        String cmd = "CREATE TABLE research_files " +
                "(" +
                "_id INTEGER PRIMARY KEY, " +
                "research_id INTEGER, " +
                "start INTEGER, " +
                "file TEXT, " +
                "channel INTEGER, " +
                "temp TINYINT " +
                " " +
                ");";

        db.execSQL(cmd);
    }

    private void upgradeToVersion6(SQLiteDatabase db) {
        createCardioCloudResearchTable(db);
    }

    private void upgradeToVersion7(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE research ADD COLUMN heartRate REAL ;");
        db.execSQL("ALTER TABLE research ADD COLUMN heartRateVariability REAL ;");
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        ++openCount;

        try {
            return super.getReadableDatabase();
        } catch (SQLiteException e) {
            // On failure, it opens once for writing, closes that handle and retries the read-only
            // open; a second failure propagates. These inner calls go to super, so openCount rises
            // only once.
            SQLiteDatabase wr = super.getWritableDatabase();
            wr.close();

            return super.getReadableDatabase();
        }
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        ++openCount;
        return super.getWritableDatabase();
    }

    void dropTable(SQLiteDatabase db, String tableName) {
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
    }

    /**
     * SQLiteOpenHelper hands out one shared database object, so it is closed only when the last
     * counted open is released; earlier calls leave it open for other repositories.
     */
    public void closeDatabase(SQLiteDatabase db) {
        --openCount;
        if (openCount == 0)
            db.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the current schema directly, so no upgrade step runs for a new database.
        createResearchTable(db);
        createResearchFilesTable(db);
        createProfilesTable(db);
        createCardioCloudResearchTable(db);

        created = true;
    }

    /**
     * Steps run in ascending order and each checks the old version, so a version 1 database passes
     * through every step it needs in one call.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (oldVersion == 1 && newVersion >= 2)
            upgradeToVersion2(db);

        if (oldVersion <= 2 && newVersion >= 3)
            upgradeToVersion3(db);

        // Only a version 3 database still needs the type column; versions 2 and below get it from
        // the rebuild in upgradeToVersion3.
        if (oldVersion == 3 && newVersion >= 4)
            upgradeToVersion4(db);

        // Creates the cloud payment table for any database older than version 6.
        if (oldVersion <= 5 && newVersion >= 6)
            upgradeToVersion6(db);

        if (oldVersion >= 3 && oldVersion <= 6 && newVersion >= 7)
            upgradeToVersion7(db);

        upgraded = true;
        this.oldVersion = oldVersion;
        this.newVersion = newVersion;
    }

    void upgradeToVersion2(SQLiteDatabase db) {
        // Adds the temp flag that ResearchFileDao maps to LanlavikFile.setTemporary.
        db.execSQL("ALTER TABLE research_files ADD COLUMN temp TINYINT ;");
    }

    void upgradeToVersion3(SQLiteDatabase db) {
        // Dropping and recreating both tables deletes all their rows, while profiles and any other
        // table are left untouched.
        dropTable(db, "research_files");
        dropTable(db, "research");

        // After this rebuild, research already has type, heartRate and heartRateVariability, so
        // onUpgrade skips the later ALTER TABLE steps for a version 2 or lower database.
        createResearchTable(db);
        createResearchFilesTable(db);
    }

    void upgradeToVersion4(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE research ADD COLUMN type TINYINT ;");
    }
}
