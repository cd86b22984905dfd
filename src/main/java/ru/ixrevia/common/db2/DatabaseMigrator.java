/*
 * Brings existing tables in line with the entity classes during a schema upgrade, then runs
 * versioned upgraders. For each registered class it compares the class's table name with the names
 * in sqlite_master. Tables that exist gain missing columns and lose columns that no field maps to,
 * and absent tables are created. Versioned TableUpgrader steps then run in sorted order.
 */
package ru.ixrevia.common.db2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.logging.Logger;

public class DatabaseMigrator {

    private final SQLiteDatabase database;
    private final ConnectionSource connectionSource;
    private final DatabaseHelper helper;

    /**
     * Sorted by TableUpgrader.compareTo and unmodifiable after construction.
     */
    private final List<TableUpgrader> migrations;

    public DatabaseMigrator(final SQLiteDatabase database,
                            ConnectionSource connectionSource,
                            DatabaseHelper helper) {
        this.database = database;
        this.connectionSource = connectionSource;
        this.helper = helper;
        final List<TableUpgrader> ups = new ArrayList<TableUpgrader>();
        Collections.sort(ups);
        this.migrations = Collections.unmodifiableList(ups);
    }

    private static List<String> listTables(final SQLiteDatabase database) {
        final List<String> tables = new ArrayList<String>();
        try {
            final Cursor result = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", (String[])null);
            try {
                // Every table name is lower-cased before
                // comparison.
                if (result.moveToFirst()) {
                    tables.add(result.getString(0).toLowerCase(Locale.ROOT));
                }
                // moveToFirst consumed the first row above; this loop reads the remaining ones.
                while (result.moveToNext()) {
                    tables.add(result.getString(0).toLowerCase(Locale.ROOT));
                }
            } finally {
                if (result != null) {
                    result.close();
                }
            }
        }
        catch (Exception e) {
            Log.e("DatabaseUpgrade", "error listing tables research_orm.db");
            // Failure to list tables aborts the upgrade.
            throw new RuntimeException(e);
        }
        return tables;
    }

    public void migrate(int oldVersion, int newVersion, Set<Class> daos) {
        final List<String> tables = listTables(database);
        try {
            // A version-1 upgrader is used here only for its column helpers.
            final TableUpgrader upgrader = new TableUpgrader(1);
            for (Class cls : daos) {
                final Dao dao = DaoManager.createDao(connectionSource, cls);
                // Names are lower-cased on both sides, so a table created as Research matches
                // research.
                if (tables.contains(dao.getTableName().toLowerCase(Locale.ROOT))) {

                    // Columns are added before obsolete ones are dropped, because the drop
                    // rebuilds the table from its current columns.
                    upgrader.addMissingColumns(database, connectionSource, dao);
                    upgrader.removeObsoleteColumns(database, connectionSource, cls);
                } else {
                    TableUtils.createTableIfNotExists(connectionSource, cls);
                }
            }

            for (TableUpgrader u : this.migrations) {
                // An upgrader runs when its range lies inside the upgrade: going from 3 to 7, an
                // upgrader from 4 to 5 runs, while one from 2 to 3 does not.
                if (oldVersion <= u.getLowerVersion() && u.getVersion() <= newVersion) {
                    u.apply(database, connectionSource, helper);
                }
            }
        } catch (SQLException sqle) {
            Log.e("DatabaseUpgrade", "error updating DB research_orm.db");
            Logger.logException(sqle);
            throw new RuntimeException(sqle);
        }
    }

}
