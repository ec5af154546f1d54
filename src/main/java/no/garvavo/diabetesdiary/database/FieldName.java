/*
 * Names database columns as typed keys: each constant wraps a column string, and the type
 * parameter only marks which record or set class the column belongs to. Generic code can then ask
 * for a FieldName<Record> and be kept from receiving another class's column. The key string is the
 * only state, and it is fixed at construction.
 */
package no.garvavo.diabetesdiary.database;

import no.garvavo.diabetesdiary.diastat.PeriodSet;
import no.garvavo.diabetesdiary.diastat.TrendSet;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.InsulinRecord;
import no.garvavo.diabetesdiary.record.Record;

@SuppressWarnings({"UnusedDeclaration"})
public class FieldName<T> {
    // The TrendSet and PeriodSet constants both use the key calculated_date; they hold equal
    // strings but are distinct objects with different type arguments.
    public final static FieldName<TrendSet> TRENDSET_CALCULATED_DATE = new FieldName<TrendSet>("calculated_date");

    public final static FieldName<PeriodSet> PERIODSET_CALCULATED_DATE = new FieldName<PeriodSet>("calculated_date");
    public final static FieldName<PeriodSet> PERIODSET_VALID_FLAG = new FieldName<PeriodSet>("valid");

    public final static FieldName<Record> RECORD_ROWID = new FieldName<Record>("_id");
    public final static FieldName<Record> RECORD_SECS = new FieldName<Record>("date");
    public final static FieldName<Record> RECORD_DELETED = new FieldName<Record>("markedDeleted");
    public final static FieldName<Record> RECORD_COMMENTS = new FieldName<Record>("comments");
    public final static FieldName<Record> RECORD_SERVERKEY = new FieldName<Record>("serverkey");
    // Keys taken from Scheme constants share their string with that class rather than repeating a
    // literal, so the two stay in step.
    public final static FieldName<Record> RECORD_LASTMODIFIED = new FieldName<Record>(Scheme.KEY_LASTMODIFIED);
    public final static FieldName<Record> RECORD_LAST_UPLOAD = new FieldName<Record>(Scheme.KEY_LAST_UPLOAD);
    public final static FieldName<Record> RECORD_DIANIID = new FieldName<Record>(Scheme.KEY_DIANIID);

    public final static FieldName<InsulinRecord> RECORD_IS_BASAL = new FieldName<InsulinRecord>(Scheme.KEY_IS_BASAL);
    public final static FieldName<InsulinRecord> RECORD_VALUE_SUBTYPE = new FieldName<InsulinRecord>(Scheme.KEY_VALUE_SUBTYPE);

    public final static FieldName<GlucoseRecord> GLUCOSERECORD_VALUE = new FieldName<GlucoseRecord>("mgdl");

    private final String mKey;

    public FieldName(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }

    // Returning the bare key lets a FieldName be concatenated straight into a query or used
    // wherever a column name string is expected.
    @Override
    public String toString() {
        return getKey();
    }
}
