/*
 * Base class for column types that store an object as Gson JSON text. Writes serialize the value
 * with the shared Gson, and reads fetch the column string and parse it into the class given at
 * construction.
 */
package db;

import app.util.GsonHolder;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;

import java.sql.SQLException;

public abstract class ObjectStringDataType extends BaseDataType {
    /**
     * Every parse targets this class, so a value written from a subclass is read back as this
     * class.
     */
    private final Class dataClass;

    public ObjectStringDataType(Class cls) {
        super(SqlType.LONG_STRING, new Class[]{cls});
        this.dataClass = cls;
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
        if (javaObject == null) {
            return null;
        }
        return GsonHolder.getGson().toJson(javaObject);
    }

    @Override
    public Object parseDefaultString(FieldType fieldType, String defaultStringValue) {
        return defaultStringValue == null ? null : GsonHolder.getGson().fromJson(defaultStringValue, this.dataClass);
    }

    @Override
    public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
        return results.getString(columnPos);
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
        String value = (String) sqlArg;
        if (value == null) {
            return null;
        }
        return GsonHolder.getGson().fromJson(value, this.dataClass);
    }

    /**
     * Lets subclasses choose the column type; the single-argument constructor uses LONG_STRING,
     * while ClassDataType passes STRING.
     */
    public ObjectStringDataType(SqlType sqlType, Class cls) {
        super(sqlType, new Class[]{cls});
        this.dataClass = cls;
    }
}
