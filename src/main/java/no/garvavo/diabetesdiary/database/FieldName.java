package no.garvavo.diabetesdiary.database;

import no.garvavo.diabetesdiary.diastat.PeriodSet;
import no.garvavo.diabetesdiary.diastat.TrendSet;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.Record;

/**
 * The type parameter tags which record class a column belongs to, so identical keys such as
 * "calculated_date" stay distinct constants.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class FieldName<T> {
    public final static FieldName<TrendSet> TRENDSET_CALCULATED_DATE = new FieldName<TrendSet>("calculated_date");

    public final static FieldName<PeriodSet> PERIODSET_CALCULATED_DATE = new FieldName<PeriodSet>("calculated_date");
    public final static FieldName<PeriodSet> PERIODSET_VALID_FLAG = new FieldName<PeriodSet>("valid");

    public final static FieldName<Record> RECORD_ROWID = new FieldName<Record>("_id");
    public final static FieldName<Record> RECORD_SECS = new FieldName<Record>("date");
    public final static FieldName<Record> RECORD_DELETED = new FieldName<Record>("markedDeleted");
    public final static FieldName<Record> RECORD_COMMENTS = new FieldName<Record>("comments");
    public final static FieldName<Record> RECORD_SERVERKEY = new FieldName<Record>("serverkey");

    public final static FieldName<GlucoseRecord> GLUCOSERECORD_VALUE = new FieldName<GlucoseRecord>("mgdl");

    private final String mKey;

    public FieldName(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }

    // Returning the bare key lets a constant be used directly wherever the column name is expected
    // as a string.
    @Override
    public String toString() {
        return getKey();
    }
}
