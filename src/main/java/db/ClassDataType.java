/*
 * Stores LocationFix values as Gson JSON in a plain string column by reusing ObjectStringDataType,
 * and exposes one shared instance.
 */
package db;

import app.geo.LocationFix;

import com.j256.ormlite.field.SqlType;

public class ClassDataType extends ObjectStringDataType {
    private static final ClassDataType instance = new ClassDataType();

    public ClassDataType() {
        super(SqlType.STRING, LocationFix.class);
    }

    public static ClassDataType getSingleton() {
        return instance;
    }
}
