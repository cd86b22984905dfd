/*
 * Persists enum constants in a string column by their Identifiable string id. On read, the column
 * is fetched as a string and compared with each constant's id.
 */
package db;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;

import java.sql.SQLException;

import ru.ixrevia.common.model.HasId;
import ru.ixrevia.common.model.Identifiable;

public abstract class EnumStringDataType extends BaseDataType {
    private final Enum[] enumValues;

    public EnumStringDataType(Class cls) {
        super(SqlType.STRING, new Class[]{cls});
        // Every constant must implement Identifiable and have a non-null id, because
        // findByStringId casts each constant and calls equals on its id.
        this.enumValues = (Enum[]) cls.getEnumConstants();
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
        // This returns the Identifiable string id, which reads compare against.
        if (javaObject instanceof Identifiable) {
            return ((Identifiable) javaObject).getId();
        }
        return null;
    }

    @Override
    public Enum sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
        if (sqlArg == null) {
            return null;
        }
        return findByStringId((String)sqlArg);
    }

    /**
     * The match is exact and case-sensitive, and the first equal constant wins. An unknown or null
     * string gives null rather than an error, so an id that no longer exists reads back as null.
     */
    public Enum findByStringId(String str) {
        if (str == null) {
            return null;
        }
        Enum[] enumArr = this.enumValues;
        int length = enumArr.length;
        for (int index = 0; index < length; index++) {
            Enum result = enumArr[index];
            if (((Identifiable) result).getId().equals(str)) {
                return result;
            }
        }
        return null;
    }

    @Override
    public Object parseDefaultString(FieldType fieldType, String defaultStringValue) {
        if (defaultStringValue == null) {
            return null;
        }
        // Defaults use the same lookup, so a default must be an id string; a constant name matches
        // only if it equals that constant's id.
        return findByStringId(defaultStringValue);
    }

    @Override
    public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
        return results.getString(columnPos);
    }
}
