/*
 * Loads the research_files rows of one research and attaches them to it as LanlavikFile objects.
 */
package app.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Locale;

import ru.ixrevia.common.model.LanlavikFile;
import ru.ixrevia.common.model.Research;

/**
 * Research file accessor class
 *
 */
public class ResearchFileDao extends BaseDao<LanlavikFile> {

    public static final String[] COLUMNS = {"_id", "research_id", "file", "start", "channel", "temp"};

    protected ResearchFileDao(SQLiteDatabase db) {
        super(db, "research_files", COLUMNS);
    }

    public void attachFiles(Research ex) {
        // Files come back by ascending _id, and a research with no files gets an empty list.
        List c = queryWhere(String.format(Locale.US, "%s = %d", "research_id", ex.getId()));

        ex.setFiles(c);
    }

    @Override
    protected LanlavikFile mapRow(Cursor cursor) {
        LanlavikFile rs = new LanlavikFile();
        // research_id in column 1 is used only in the query and is not copied into the file.
        rs.setRecordId(cursor.getInt(0));

        rs.setPath(cursor.getString(2));
        rs.setStartTime(cursor.getLong(3));

        rs.setChannel(cursor.getInt(4));
        // Only a stored 1 marks the file as temporary.
        rs.setTemporary(cursor.getInt(5) == 1);

        return rs;
    }
}
