/*
 * Opens the app database for a repository through one DatabaseHelper shared by all instances and
 * created on first use, and releases it again. Opening and release both hold the shared lock, so
 * the helper's open count changes one thread at a time.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

abstract class BaseRepository {

    protected final static Object lock = new Object();

    private static DatabaseHelper sharedHelper;

    ResearchDao research;

    ResearchFileDao researchFiles;

    SQLiteDatabase database;

    Context context;

    public BaseRepository(Context context, boolean writable) {
        synchronized (lock) {
            this.context = context.getApplicationContext();
            if (sharedHelper == null) {
                sharedHelper = new DatabaseHelper(this.context);
            }

            if (writable)
                database = sharedHelper.getWritableDatabase();
            else
                database = sharedHelper.getReadableDatabase();
        }
    }

    public void release() {
        synchronized (lock) {
            research = null;
            researchFiles = null;

            // Closes the database only if this was the last counted open; see
            // DatabaseHelper.closeDatabase.
            sharedHelper.closeDatabase(database);
            this.database = null;
        }
    }
}
