/*
 * Reads cloud research payment rows from cardio_cloud_research, looks one up by research id and
 * maps each row to a CardioCloudResearch.
 */
package app.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

import ru.ixrevia.common.model.CardioCloudResearch;

/**
 * Research result object accessor class
 *
 */
public class CardioCloudResearchDao extends BaseDao<CardioCloudResearch> {

    public static final String[] COLUMNS = {"_id", "research_id", "request_id",
            "price", "currency", "sku", "status"};

    public CardioCloudResearchDao(SQLiteDatabase db) {
        super(db, "cardio_cloud_research", COLUMNS);
    }

    public CardioCloudResearch findByResearchId(int researchId) {
        // Locale.US keeps the integer written in ASCII digits, giving a filter such as research_id
        // = 42.
        return queryFirst(String.format(Locale.US, "%s = %d", "research_id", researchId));
    }

    @Override
    protected CardioCloudResearch mapRow(Cursor cursor) {
        CardioCloudResearch rs = new CardioCloudResearch();
        rs.setRecordId(cursor.getInt(0));

        rs.setResearchId(cursor.getInt(1));

        rs.setRequestId(cursor.getString(2));
        rs.setAmount(cursor.getDouble(3));
        rs.setCurrencyStr(cursor.getString(4));

        rs.setIapSku(cursor.getString(5));
        // The stored number is read as a PaymentStatus ordinal, so reordering that enum changes
        // what saved rows mean. A value outside its range throws ArrayIndexOutOfBoundsException.
        int status = cursor.getInt(6);
        rs.setStatus(CardioCloudResearch.PaymentStatus.values()[status]);

        return rs;
    }
}
