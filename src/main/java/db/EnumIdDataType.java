/*
 * Persists enum constants by the integer id they get from HasId. Subclasses pass the enum class
 * and the column type, and reads map the stored int back to a constant by a linear search over the
 * enum's constants.
 */
package db;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;

import java.sql.SQLException;

import ru.ixrevia.common.model.HasId;

public abstract class EnumIdDataType extends BaseDataType {
    private final Enum[] enumValues;

    public EnumIdDataType(SqlType sqlType, Class cls) {
        super(sqlType, new Class[]{cls});
        // Precondition: cls must be an enum whose constants implement HasId, because
        // getEnumConstants returns null for a class that is not an enum.
        this.enumValues = (Enum[]) cls.getEnumConstants();
    }

    @Override
    public Integer javaToSqlArg(FieldType fieldType, Object javaObject) {
        if (javaObject instanceof HasId) {
            return ((HasId) javaObject).getId();
        }
        return null;
    }

    @Override
    public Enum sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
        if (sqlArg == null) {
            return null;
        }
        return findById(((Integer)sqlArg).intValue());
    }

    /**
     * Returns the first constant whose id matches, or null when none does; with ids 1, 2 and 3,
     * findById(2) gives the second constant and findById(7) gives null.
     */
    public Enum findById(int id) {
        Enum[] enumArr = this.enumValues;
        int length = enumArr.length;
        for (int index = 0; index < length; index++) {
            Enum result = enumArr[index];
            if (((HasId) result).getId() == id) {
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
        // A default such as "2" goes through the same lookup, and text that is not a number throws
        // NumberFormatException.
        return findById(Integer.parseInt(defaultStringValue));
    }

    @Override
    public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
        return Integer.valueOf(results.getInt(columnPos));
    }
}
