/*
 * Stores a RecordingSession as JSON text in a long-string column, with one shared instance.
 * Writing serializes through the session's own toJson, while reading and default parsing rebuild
 * the object through ResearchFactory.fromJson. A round trip therefore works only if the factory
 * accepts what toJson produces.
 */
package db;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

import app.ecg.RecordingSession;
import ru.ixrevia.common.model.ResearchFactory;

public class JsonDataType extends BaseDataType {
    private static final JsonDataType instance = new JsonDataType();

    public JsonDataType() {
        super(SqlType.LONG_STRING, new Class[]{RecordingSession.class});
    }

    public static JsonDataType getSingleton() {
        return instance;
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
        if (javaObject == null) {
            return null;
        }
        try {
            // The value must be a RecordingSession, because any other type fails the cast.
            return ((RecordingSession) javaObject).toJson().toString();
        } catch (JSONException e) {
            // javaToSqlArg declares no checked exceptions here, so a serialization failure is
            // wrapped in an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Object parseDefaultString(FieldType fieldType, String defaultStringValue) throws SQLException {
        try {
            // Malformed default JSON becomes an SQLException, the same as on the read path.
            return defaultStringValue == null ? null : ResearchFactory.getInstance().fromJson(new JSONObject(defaultStringValue));
        } catch (JSONException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
        return results.getString(columnPos);
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
        String value = (String) sqlArg;
        if (value == null) {
            return null;
        }
        try {
            // Malformed stored text fails here as an SQLException that wraps the JSONException.
            return ResearchFactory.getInstance().fromJson(new JSONObject(value));
        } catch (JSONException e) {
            throw new SQLException(e);
        }
    }
}
