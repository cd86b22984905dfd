/*
 * Base for table accessors that query one table's fixed column list and turn each cursor row into
 * an object through the subclass's mapRow. Queries pass raw WHERE strings with no bound arguments,
 * ask for distinct rows and close their cursor after reading. A writable database also gets a
 * precompiled INSERT over every column except the first.
 */
package app.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic data access object base class
 *
 */
public abstract class BaseDao<T> {

    private final String tableName;

    /**
     * The order of these names is the column index order that mapRow reads by.
     */
    private final String[] columns;

    protected SQLiteDatabase db;

    private SQLiteStatement insertStatement;

    protected BaseDao(SQLiteDatabase db, String tableName, String[] columns) {
        this.db = db;
        this.tableName = tableName;

        this.columns = columns;

        // On a read-only database the insert statement stays null.
        if (!this.db.isReadOnly())
            insertStatement = buildInsertStatement();
    }

    /**
     * Rows come back by ascending _id.
     */
    protected List queryWhere(String filter) {
        return queryWhereOrdered(filter, "_id asc");
    }

    protected List queryWhereOrdered(String filter, String order) {
        Cursor cursor = db.query(true, tableName, columns, filter, null, null, null, order, null);

        if (cursor == null)
            return null;

        return readAll(cursor);
    }

    /**
     * Reads every row from the first one and then closes the cursor, so callers must not reuse it;
     * an empty cursor gives an empty list.
     */
    protected List readAll(Cursor cursor) {
        cursor.moveToFirst();

        List result = new ArrayList(cursor.getCount());
        for (int i = 0; i < cursor.getCount(); ++i) {
            T obj = mapRow(cursor);
            result.add(obj);

            cursor.moveToNext();
        }

        cursor.close();

        return result;
    }

    /**
     * Limits the query to one row. Returns null when the cursor is null or empty, and closes the
     * cursor in the empty case.
     */
    protected T queryFirst(String filter) {
        Cursor cursor = db.query(true, tableName, columns, filter, null, null, null, null, "1");

        if (cursor == null)
            return null;

        if (cursor.getCount() < 1) {
            cursor.close();
            return null;
        }

        cursor.moveToFirst();

        T obj = mapRow(cursor);

        cursor.close();

        return obj;
    }

    /**
     * Leaves out columns[0] and adds one placeholder per remaining column: for ProfileDao's six
     * columns it builds INSERT INTO profiles (name, sex, height, age, weight) values (?, ?, ?, ?,
     * ?).
     */
    protected SQLiteStatement buildInsertStatement() {
        StringBuilder buf = new StringBuilder();

        buf.append("INSERT INTO ");
        buf.append(tableName);
        buf.append(" (");
        for (int i = 1; i < columns.length - 1; ++i) {
            buf.append(columns[i]);
            buf.append(", ");
        }
        buf.append(columns[columns.length - 1]);
        buf.append(") values (");
        for (int i = 1; i < columns.length - 1; ++i) {
            buf.append("?, ");
        }
        buf.append("?)");

        return db.compileStatement(buf.toString());
    }

    protected abstract T mapRow(Cursor cursor);
}
