/*
 * Reads diary records of the given types from the synchronous database session for a time window,
 * leaves out records flagged deleted, and sorts the rest by time, oldest first. Callers pass the
 * window as epoch milliseconds in an androidx Pair. Each typed getter converts both ends to
 * seconds, runs the shared query and narrows the result to its own record class.
 */
package no.garvavo.diabetesdiary.diani.ui.pdf

import androidx.core.util.Pair
import no.garvavo.diabetesdiary.database.FieldName
import no.garvavo.diabetesdiary.database.Query
import no.garvavo.diabetesdiary.database.SyncDBSession
import no.garvavo.diabetesdiary.record.ActivityRecord
import no.garvavo.diabetesdiary.record.CarbRecord
import no.garvavo.diabetesdiary.record.GlucoseRecord
import no.garvavo.diabetesdiary.record.InsulinRecord
import no.garvavo.diabetesdiary.record.Record

class PdfRepository(private val db: SyncDBSession) {

    fun queryRecords(recordType: Class<out Record>, start: Long, end: Long): List<Record> {
        return queryRecords(setOf(recordType), start, end)
    }

    /**
     * Both bounds are inclusive seconds compared against RECORD_SECS, and they are inserted into
     * the query text as numbers.
     */
    fun queryRecords(recordTypes: Set<Class<out Record>>, start: Long, end: Long): List<Record> {
        return db.queryRecords(
            recordTypes,
            Query.where("${FieldName.RECORD_SECS} >= $start AND ${FieldName.RECORD_SECS} <= $end AND ${FieldName.RECORD_DELETED} == 0"),
            Query.orderby("${FieldName.RECORD_SECS} ASC"),
        )
    }

    /**
     * Integer division truncates, so an end of 1000999 ms becomes 1000 s. Because the bound is
     * inclusive, records stamped at second 1000 are still returned.
     */
    fun getInsulinRecords(selectionInterval: Pair<Long, Long>): List<InsulinRecord> =
        queryRecords(
            InsulinRecord::class.java,
            selectionInterval.first / 1000,
            selectionInterval.second / 1000,
        ).filterIsInstance<InsulinRecord>()

    fun getCarbsRecords(selectionInterval: Pair<Long, Long>): List<CarbRecord> =
        queryRecords(
            CarbRecord::class.java,
            selectionInterval.first / 1000,
            selectionInterval.second / 1000,
        ).filterIsInstance<CarbRecord>()

    fun getActivityRecords(selectionInterval: Pair<Long, Long>): List<ActivityRecord> =
        queryRecords(
            ActivityRecord::class.java,
            selectionInterval.first / 1000,
            selectionInterval.second / 1000,
        ).filterIsInstance<ActivityRecord>()

    fun getGlucoseRecords(selectionInterval: Pair<Long, Long>): List<GlucoseRecord> =
        queryRecords(
            GlucoseRecord::class.java,
            selectionInterval.first / 1000,
            selectionInterval.second / 1000,
        ).filterIsInstance<GlucoseRecord>()

}
