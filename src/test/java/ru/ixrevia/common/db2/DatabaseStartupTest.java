/*
 * Prepares the app's storage before AppHost starts, then inspects the ORM database and the file
 * system afterwards. Two tests write a legacy SQLite store, one through app.storage.DatabaseHelper
 * and one in a hand-built version 2 layout. They check that profiles, researches, file rows and
 * cloud rows show up in the new store. The third test stores twelve researches through the DAOs
 * and waits for startup to trim them. The host is finished after every test.
 */
package ru.ixrevia.common.db2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.ixrevia.common.model.CardioCloudResearch;
import ru.ixrevia.common.model.LanlavikFile;
import ru.ixrevia.common.model.Research;
import ru.ixrevia.common.model.UserProfile;
import ru.ixrevia.ecgdongle.model.research.ResearchEcgDongle;
import ru.ixrevia.ecgdongle.service.AppHost;

/**
 * The research database as the app's start meets it: a legacy store migrates on the database's
 * first creation, and only the newest 10 researches are kept.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseStartupTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own host.
     */
    private final AppHost run = new AppHost();

    @After
    public void tearDown() {
        run.finish();
    }

    /**
     * Writes a single byte so the file exists in the app's files directory.
     */
    private File madeFile(String name) throws Exception {
        File f = new File(run.app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(1);
        }
        return f;
    }

    /** Rows of the legacy SQLite store reappear in research_orm.db after the app starts. */
    @Test
    public void legacyStoreMigratesOnFirstStart() throws Exception {
        // the store as an earlier version of the app left it
        SQLiteDatabase legacy = new app.storage.DatabaseHelper(run.app).getWritableDatabase();
        // Profile _id 5 is what research.profile_id refers to below; the new store may assign
        // other ids, so the check later reads Ann's new id instead of assuming 5.
        ContentValues profile = new ContentValues();
        profile.put("_id", 5);
        profile.put("name", "Ann");
        profile.put("sex", 1);
        profile.put("height", 170);
        profile.put("age", 40);
        profile.put("weight", 61.5);
        legacy.insert("profiles", null, profile);
        ContentValues research = new ContentValues();
        research.put("_id", 7);
        research.put("profile_id", 5);
        // heartRate 72.0 is checked as getHr after the migration.
        research.put("start", 1_600_000_000_000L);
        research.put("end", 1_600_000_030_000L);
        research.put("expected_end", 1_600_000_030_000L);
        research.put("type", 2);
        research.put("heartRate", 72.0);
        research.put("heartRateVariability", 150.0);
        legacy.insert("research", null, research);
        String kept = madeFile("kept.zip").getPath();
        // Two file rows for research 7, one whose file exists and one whose file was never
        // created.
        for (String path : new String[]{kept, new File(run.app.getFilesDir(), "gone.zip").getPath()}) {
            ContentValues file = new ContentValues();
            file.put("research_id", 7);
            file.put("file", path);
            file.put("start", 1_600_000_000_000L);
            file.put("channel", -1);
            file.put("temp", 0);
            legacy.insert("research_files", null, file);
        }
        ContentValues cloud = new ContentValues();
        cloud.put("research_id", 7);
        cloud.put("request_id", "req-1");
        cloud.put("price", 2.5);
        cloud.put("currency", "EUR");
        cloud.put("sku", "sku1");
        cloud.put("status", 1);
        legacy.insert("cardio_cloud_research", null, cloud);
        legacy.close();

        // Starting the host runs the migration, because research_orm.db is created here for the
        // first time.
        run.start();

        DaoProvider dao = DaoProvider.getInstance();
        // There is only one research, so findLatest returns the migrated one.
        Research migrated = dao.getResearchDao().findLatest();
        assertNotNull(migrated);
        assertEquals(1_600_000_000_000L, migrated.getStartTime());
        assertEquals(72.0, migrated.getHr(), 0);
        // the guest first, then the legacy profile, which owns the research (sex 1 = Male = 0)
        SQLiteDatabase orm = DatabaseHelperHolder.getHelper().getReadableDatabase();
        // Rows are ordered by id, so the guest comes first and Ann second.
        try (Cursor c = orm.rawQuery("SELECT p.id, p.name, p.sex, p.height FROM user_profile p ORDER BY p.id", null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("guest", c.getString(1));
            c.moveToNext();
            assertEquals("Ann", c.getString(1));
            assertEquals(UserProfile.Sex.Male.getId(), c.getInt(2));
            assertEquals(170, c.getInt(3));
            int annId = c.getInt(0);
            try (Cursor r = orm.rawQuery("SELECT profile FROM research WHERE id = ?",
                    new String[]{String.valueOf(migrated.getId())})) {
                r.moveToFirst();
                assertEquals(annId, r.getInt(0));
            }
        }
        // the file row whose file is gone is left behind
        List<LanlavikFile> files = new ArrayList<>(migrated.getFiles());
        assertEquals(1, files.size());
        assertEquals(kept, files.get(0).getPath());
        // The cloud row is looked up by its research, so it must have been re-linked to the
        // research's new row.
        CardioCloudResearch cloudRow = dao.getCardioCloudResearchDao().findByResearch(migrated);
        assertNotNull(cloudRow);
        assertEquals("req-1", cloudRow.getRequestId());
    }

    /** A legacy store of the app's version 2 is upgraded (its research table rebuilt), then migrates. */
    @Test
    public void earlyLegacyStoreUpgradesThenMigrates() throws Exception {
        // Builds the version 2 layout by hand in the database named data: research has no type or
        // heart-rate columns and holds copies of the profile fields, and there is no
        // cardio_cloud_research table.
        SQLiteDatabase legacy = run.app.openOrCreateDatabase("data", 0, null);
        legacy.execSQL("CREATE TABLE profiles (_id INTEGER PRIMARY KEY, name TEXT, sex TINYINT, height INT2, age INT2, weight REAL)");
        legacy.execSQL("CREATE TABLE research (_id INTEGER PRIMARY KEY, profile_id INTEGER, start BIGINT, end BIGINT, expected_end BIGINT,"
                + " profile_name TEXT, profile_sex TINYINT, profile_height INT2, profile_age INT2, profile_weight REAL)");
        legacy.execSQL("CREATE TABLE research_files (_id INTEGER PRIMARY KEY, research_id INTEGER, start INTEGER, file TEXT, channel INTEGER, temp TINYINT)");
        ContentValues profile = new ContentValues();
        profile.put("_id", 3);
        profile.put("name", "Bob");
        // Only the name is set; the other profile columns stay NULL.
        legacy.insert("profiles", null, profile);
        // setVersion writes SQLite's user_version, the number an SQLiteOpenHelper compares with
        // its own to decide whether to upgrade.
        legacy.setVersion(2);
        legacy.close();

        run.start();

        SQLiteDatabase orm = DatabaseHelperHolder.getHelper().getReadableDatabase();
        // Exactly one row named Bob shows that the upgrade and the migration both ran and copied
        // him once.
        try (Cursor c = orm.rawQuery("SELECT name FROM user_profile WHERE name = ?", new String[]{"Bob"})) {
            assertEquals(1, c.getCount());
        }
    }

    /** The app's start trims the stored researches to the newest 10, rows and folders. */
    @Test
    public void startKeepsTheNewestTenResearches() throws Exception {
        // The researches are stored through the DAOs before the host starts.
        ResearchDao researches = DaoProvider.getInstance().getResearchDao();
        // Profile id 1 is used as the owner of every research.
        UserProfile guest = DaoProvider.getInstance().getUserProfileDao().get(1);
        List<File> folders = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            Research r = new ResearchEcgDongle(guest);
            // Start times are one minute apart, so index 0 is the oldest.
            r.setStartTime(1_600_000_000_000L + i * 60_000L);
            File folder = new File(r.getFolder(run.app));
            assertTrue(folder.mkdirs());
            File zip = new File(folder, "research.zip");
            // An empty zip in each folder, registered as a file of the research.
            assertTrue(zip.createNewFile());
            r.addFile(new LanlavikFile(zip.getPath(), -1));
            researches.addResearch(r);
            folders.add(folder);
        }

        run.start();
        // the trimming runs on a background thread; waited for in real time (up to 10 s)
        for (int waited = 0; researches.findAll().size() > 10 && waited < 500; waited++) {
            Thread.sleep(20);
        }

        List<Research> left = researches.findAll();
        assertEquals(10, left.size());
        // The oldest one left is the third made (index 2), and it is first in findAll.
        assertEquals(1_600_000_000_000L + 2 * 60_000L, left.get(0).getStartTime());
        // Folders of the two dropped researches are deleted too, while the newest ten folders
        // stay.
        assertFalse(folders.get(0).exists());
        assertFalse(folders.get(1).exists());
        assertTrue(folders.get(2).exists());
        assertTrue(folders.get(11).exists());
    }
}
