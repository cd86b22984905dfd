/*
 * Reconciles an SQLite table with its ORMLite entity mapping and carries a version range for
 * ordered upgrade steps. Columns are read back from the table's CREATE statement in sqlite_master.
 * addMissingColumns issues one ALTER TABLE ADD COLUMN for each mapped field the table lacks.
 * removeObsoleteColumns finds columns that no field maps to and hands them to dropColumns, which
 * rebuilds the table. apply is the hook for version-specific work.
 */
package ru.ixrevia.common.db2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

class TableUpgrader implements Comparable<TableUpgrader> {

    private final int version;

    /**
     * Always version minus one, so each upgrader covers a single version step.
     */
    private final int lowerVersion;

    public TableUpgrader(int version) {
        this.lowerVersion = version - 1;
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public int getLowerVersion() {
        return lowerVersion;
    }

    @Override
    public int compareTo(final TableUpgrader other) {
        // Orders by lower version, then by version: (4,5) sorts before (4,6), which sorts before
        // (5,6).
        if (this.lowerVersion == other.lowerVersion) {
            return Integer.compare(this.version, other.version);
        } else {
            return Integer.compare(this.lowerVersion, other.lowerVersion);
        }
    }

    public void apply(final SQLiteDatabase database, final ConnectionSource connectionSource,
                      final DatabaseHelper databaseHelper) {
        //overwrite and implement your logic here!
    }

    // extracts the column names from the table's CREATE statement
    protected final String[] getTableColumns(final SQLiteDatabase database, final String table) {
        final Cursor c = database.rawQuery("SELECT sql FROM sqlite_master WHERE tbl_name = ? AND type = 'table'", new String[] { table });

        try {
            // No row means no such table, and callers treat null as no columns.
            if (!c.moveToFirst()) {
                return null;
            }
            // Keeps the text inside the first parentheses, replaces each type and constraint run
            // with a comma, strips backticks and splits. For CREATE TABLE `t` (`id` INTEGER ,
            // `name` VARCHAR ) the inner text becomes `id`,`name`, and then id and name; split
            // drops the trailing empty entry.
            return c.getString(0).replaceFirst("^[^\\(]+\\(([^\\)]+)\\)", "$1").replaceAll(" [^,]+ ?(, )?", ",").replaceAll("`", "").split(",");
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    protected final void addMissingColumns(final SQLiteDatabase database, final ConnectionSource connectionSource, final Dao dao) throws SQLException {
        // The DAO must be a BaseDaoImpl to expose its TableInfo; otherwise the cast throws.
        final TableInfo info = ((BaseDaoImpl)dao).getTableInfo();
        final List<String> existing = this.getExistingColumns(database, dao);
        final List<FieldType> foundField = new ArrayList<FieldType>();

        for (final FieldType type : info.getFieldTypes()) {
            // Foreign collections have no column of their own, so they are never added.
            if (type.isForeignCollection()) {
                continue;
            }
            else {
                if (existing.contains(type.getColumnName())) {
                    continue;
                }
                foundField.add(type);
            }
        }
        final DatabaseType databaseType = connectionSource.getDatabaseType();
        final String table;
        final String tableName = table = info.getTableName();
        final ArrayList<String> additionalArgs = new ArrayList<String>();
        final ArrayList<String> statementsBefore = new ArrayList<String>();
        final ArrayList<String> statementsAfter = new ArrayList<String>();
        final ArrayList<String> queriesAfter = new ArrayList<String>();
        final StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE ");
        databaseType.appendEscapedEntityName(sb, table);
        sb.append(" ADD COLUMN ");
        final String lastPrefix = sb.toString();
        for (final FieldType fieldType : foundField) {
            // Resets the builder to the prefix, discarding the previous field's column text.
            sb.replace(0, sb.length(), lastPrefix);
            final String definition = fieldType.getColumnDefinition();
            if (definition == null) {
                // Without a custom definition, the database type appends the escaped name and the
                // SQL type derived from the field mapping.
                databaseType.appendColumnArg(tableName, sb, fieldType, additionalArgs, statementsBefore, statementsAfter, queriesAfter);
            }
            else {
                databaseType.appendEscapedEntityName(sb, fieldType.getColumnName());
                // A custom definition is used verbatim after the escaped column name.
                sb.append(' ').append(definition).append(' ');
            }
            Log.d("DatabaseUpgrade", sb.toString());
            // Each column is added by its own statement, since SQLite's ALTER TABLE adds one
            // column at a time.
            database.execSQL(sb.toString());
        }
    }

    // SQLite cannot drop columns, so the table is recreated without them and the data copied over
    private void dropColumns(final SQLiteDatabase database, final String tableName, final Collection<String> columnsToDrop) {
        final List<String> columns = new ArrayList<String>();
        final List<String> columnsWithType = new ArrayList<String>();
        final List<String> primaryKeys = new ArrayList<String>();
        // table_info yields one row per column with its name, type, not-null flag, default value
        // and primary-key position.
        final Cursor tableInfoCursor = database.rawQuery("pragma table_info(" + tableName + ");", (String[])null);
        while (tableInfoCursor.moveToNext()) {
            final String columnName = tableInfoCursor.getString(tableInfoCursor.getColumnIndex("name"));
            // Kept columns are rebuilt as `name` TYPE with NOT NULL and DEFAULT clauses; columns
            // listed for dropping are left out.
            if (!columnsToDrop.contains(columnName)) {
                final String columnType = tableInfoCursor.getString(tableInfoCursor.getColumnIndex("type"));
                final boolean isNotNull = tableInfoCursor.getInt(tableInfoCursor.getColumnIndex("notnull")) == 1;
                final boolean isPrimaryKey = tableInfoCursor.getInt(tableInfoCursor.getColumnIndex("pk")) == 1;
                columns.add(columnName);
                String columnEntry = "`" + columnName + "` " + columnType + " ";
                if (isNotNull) {
                    columnEntry += " NOT NULL ";
                }
                final int defaultValueType = tableInfoCursor.getType(tableInfoCursor.getColumnIndex("dflt_value"));
                // The cursor type codes 3, 1 and 2 are Android's string, integer and float types;
                // a null default adds no clause.
                if (defaultValueType == 3) {
                    columnEntry = columnEntry + " DEFAULT " + tableInfoCursor.getString(tableInfoCursor.getColumnIndex("dflt_value")) + " ";
                }
                else if (defaultValueType == 1) {
                    columnEntry = columnEntry + " DEFAULT " + tableInfoCursor.getInt(tableInfoCursor.getColumnIndex("dflt_value")) + " ";
                }
                else if (defaultValueType == 2) {
                    columnEntry = columnEntry + " DEFAULT " + tableInfoCursor.getFloat(tableInfoCursor.getColumnIndex("dflt_value")) + " ";
                }
                columnsWithType.add(columnEntry);
                if (isPrimaryKey) {
                    primaryKeys.add("`" + columnName + "`");
                }
            }
        }
        tableInfoCursor.close();
        String columnNames = TextUtils.join(", ", (Iterable)columns);
        // Primary keys become one table-level PRIMARY KEY clause appended after the columns.
        if (primaryKeys.size() > 0) {
            String columnsWithTypes = "PRIMARY KEY(" + TextUtils.join(", ", (Iterable)primaryKeys) + ")";
            columnsWithType.add(columnsWithTypes);
        }
        String columnNamesWithTypes = TextUtils.join(", ", (Iterable)columnsWithType);
        // The rename, create, copy and drop run in one transaction; if any statement throws,
        // endTransaction rolls back and the original table stays.
        database.beginTransaction();
        try {
            database.execSQL("ALTER TABLE " + tableName + " RENAME TO " + tableName + "_old;");
            database.execSQL("CREATE TABLE " + tableName + " (" + columnNamesWithTypes + ");");
            // Only kept columns are copied, listed in the same order on both sides.
            database.execSQL("INSERT INTO " + tableName + " (" + columnNames + ") SELECT " + columnNames + " FROM " + tableName + "_old;");
            database.execSQL("DROP TABLE " + tableName + "_old;");
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
    }

    private List<String> getExistingColumns(final SQLiteDatabase database, final Dao dao) {
        final BaseDaoImpl dao2 = (BaseDaoImpl)dao;
        final TableInfo info = dao2.getTableInfo();
        final String[] existing = this.getTableColumns(database, info.getTableName());
        if (existing == null) {
            // A missing table yields an empty list, so every non-collection field is treated as
            // missing.
            return Arrays.asList(new String[0]);
        }
        return Arrays.asList(existing);
    }

    protected final void removeObsoleteColumns(final SQLiteDatabase database, final ConnectionSource connectionSource, final Class<?> table) throws SQLException {
        // Looks up the class's DAO to read its table mapping.
        final Dao dao = DaoManager.createDao(connectionSource, (Class)table);
        final List<String> existing = this.getExistingColumns(database, dao);
        final List<String> obsolete = new ArrayList<String>();
        final BaseDaoImpl dao2 = (BaseDaoImpl)dao;
        final TableInfo info = dao2.getTableInfo();
        final FieldType[] fieldTypes = info.getFieldTypes();
        // Each existing column with no field of the same name is obsolete; for a table with
        // columns id, name and old and fields id and name, only old is dropped.
        for (final String str : existing) {
            boolean found = false;
            for (final FieldType fieldType : fieldTypes) {
                if (fieldType.getColumnName().equals(str)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                obsolete.add(str);
            }
        }

        // The table is rebuilt only when at least one column is obsolete.
        if (obsolete.size() > 0) {
            this.dropColumns(database, info.getTableName(), obsolete);
        }
    }
}
