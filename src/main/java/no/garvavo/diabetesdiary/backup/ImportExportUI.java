package no.garvavo.diabetesdiary.backup;

import android.content.res.Resources;

import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.record.Record;

/**
 * Builds the user-facing strings for the backup dialogs from error codes and record counts.
 */
public class ImportExportUI {

    /**
     * Get error message that can be displayed in ui automatically.
     * @param resourceInfo application resource info.
     * @param errorCode error code from backup library
     * @return error message
     */
    public static String getImportExportErrorMsg(Resources resourceInfo, String errorCode) {
        // An unknown or null code returns null, and callers pass that on to the message dialog.
        String msg = null;

        if (ErrorCode.MEDIA_READ_ONLY.equals(errorCode)) {
            msg = resourceInfo.getString(R.string.error_external_media_read_only);
        } else if (ErrorCode.MEDIA_SHARED.equals(errorCode)) {
            msg = resourceInfo.getString(R.string.error_external_media_shared);
        } else if (ErrorCode.MEDIA_REMOVED.equals(errorCode)) {
            msg = resourceInfo.getString(R.string.error_external_media_removed);
        } else if (ErrorCode.MEDIA_OTHER.equals(errorCode)) {
            msg = resourceInfo.getString(R.string.error_external_media_other);
        } else if (ErrorCode.CREATE_DEST_DIR.equals(errorCode)) {
            msg = resourceInfo.getString(R.string.error_export_create_dest_dir);
        }  else if (ErrorCode.READ_DB_FILE.equals(errorCode)) {
            msg = resourceInfo.getString(R.string.error_import_export_read_db_file);
        } else if (ErrorCode.COPY_DBFILE.equals(errorCode)) {
            msg = resourceInfo.getString(R.string.error_import_export_copy_db_file);
        } else if (ErrorCode.NO_DEST_FILE.equals(errorCode)) {
            msg = resourceInfo.getString(R.string.error_import_export_no_file_to_import);
        }
      
        return msg;
    }

    /**
     * Get message to be displayed and presented as confirmation if it is ok to
     * overwrite all db records with records from backup.
     * 
     * @param resourceInfo used to load resources
     * @param nrCurrent number of records for current dataset
     * @param curEarliest record whose date is shown for current dataset
     * @param nrBackup number of records for backup dataset
     * @param backupEarliest record whose date is shown for backup dataset
     * @return confirmation message.
     */
    public static String getConfirmImportOverwriteMessage(
            Resources resourceInfo, int nrCurrent, Record curEarliest, int nrBackup, Record backupEarliest) {
        return resourceInfo.getString(R.string.import_db_overwrite_confirmation,
                nrCurrent,
                nrCurrent > 0 ? curEarliest.formatDateTime("d MMM yyyy"): "",
                nrBackup,
                nrBackup > 0 ? backupEarliest.formatDateTime("d MMM yyyy") : "");
    }

    /**
     * Get message to be displayed and presented as confirmation if it is ok to
     * append all db records from backup to current dataset.
     * 
     * @param resourceInfo used to load resources
     * @param nr number of records currently in backup dataset
     * @param earliest record whose date is shown for backup dataset
     * @return confirmation message.
     */
    public static String getConfirmImportAppendMessage(
            Resources resourceInfo, int nr, Record earliest) {
        // With a zero count the record is not read, and the date slot is empty.
        return resourceInfo.getString(R.string.import_db_append_confirmation,
                nr,
                nr > 0 ? earliest.formatDateTime("d MMM yyyy"): "");
    }
}
