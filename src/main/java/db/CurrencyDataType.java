/*
 * Maps java.util.Currency fields to a string column that holds the ISO 4217 code, and exposes one
 * shared instance. Writes go through javaToSqlArg, and reads go through resultToSqlArg and then
 * sqlArgToJava.
 */
package db;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;

import java.sql.SQLException;
import java.util.Currency;

public class CurrencyDataType extends BaseDataType {
    private static final CurrencyDataType instance = new CurrencyDataType();

    public CurrencyDataType() {
        super(SqlType.STRING, new Class[]{Currency.class});
    }

    public static CurrencyDataType getSingleton() {
        return instance;
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
        // Any value that is not a Currency, null included, is written as SQL NULL; a euro value is
        // stored as "EUR".
        if (javaObject instanceof Currency) {
            return ((Currency) javaObject).getCurrencyCode();
        }
        return null;
    }

    @Override
    public Object parseDefaultString(FieldType fieldType, String defaultCurrencyCode) {
        return defaultCurrencyCode == null ? null : Currency.getInstance(defaultCurrencyCode);
    }

    @Override
    public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int column) throws SQLException {
        return results.getString(column);
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
        String currencyCode = (String) sqlArg;
        if (currencyCode == null) {
            return null;
        }
        // Currency.getInstance throws IllegalArgumentException for a code it does not know, so an
        // unrecognised stored code makes the read fail.
        return Currency.getInstance(currencyCode);
    }
}
