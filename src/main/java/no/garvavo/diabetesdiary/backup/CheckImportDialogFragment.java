/*
 * Runs the pre-import check on a background task: getTaskArguments builds an importer for the
 * format stored in the arguments, and doInBackground validates the file, counts the current
 * database's non-deleted records and latest time, and asks the importer for the same two figures
 * about the file. onPostExecute then either opens ConfirmImportDialogFragment with both sets of
 * figures or shows an error dialog. Errors travel as text in the result object.
 */
package no.garvavo.diabetesdiary.backup;

import android.database.sqlite.SQLiteException;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import no.garvavo.diabetesdiary.AsyncTaskProgressDialogFragment;
import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.MessageDialogFragment;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.database.DBException;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.record.RecordDateComparator;

public class CheckImportDialogFragment
  extends AsyncTaskProgressDialogFragment<DatabaseImporter, Integer, CheckImportDialogFragment.ConfirmImportTaskResult> {

  /**
   * A null errorMessage means success. Otherwise it holds an exception message, an exception's
   * toString, or an empty string for database errors.
   */
  protected static class ConfirmImportTaskResult implements Serializable {
    String errorMessage;
    int nrOldRecords;
    int nrNewRecords;
    int timeOldLatestRecord;
    int timeNewLatestRecord;
    String importName;
  }
  
  /**
   * The "format" argument is read back in getTaskArguments, and "msgid" holds the progress text
   * shown while the task runs.
   */
  public static CheckImportDialogFragment newInstance(DatabaseFormat dbFormat) {
    CheckImportDialogFragment frag = new CheckImportDialogFragment();
    Bundle args = new Bundle();
    args.putSerializable("format", dbFormat);
    args.putInt("msgid", R.string.validating_exported_copy);
    frag.setArguments(args);
    return frag;
  }

  @Override
  protected ConfirmImportTaskResult doInBackground(DatabaseImporter... importObject) {

    ConfirmImportTaskResult result = new ConfirmImportTaskResult();
    
    // Get args
    DatabaseImporter importClass = importObject[0];

    try {
      importClass.validateExportedCopy();
    } catch (Exception e) {
      // Validation errors end the task early with no record counts. The exception message is used
      // as an error key, with toString as the fallback.
      result.errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
      return result;
    }
    
    SyncDBSession dbSession = null;
    try {
      dbSession = new SyncDBSession(((DiabetesDiaryApplication)getActivity().getApplication()).getDBInstance());
      List<Record> recs = dbSession.queryAllRecords();
      Collections.sort(recs, RecordDateComparator.NEWEST_FIRST);
      // This counts the same way as the importer's getRecordsInfo, skipping deleted records and
      // taking the newest time from the sorted list, so the old and new figures can be compared.
      result.nrOldRecords = 0;
      for (Record r : recs) {
        if (!r.getMarkedAsDeleted())
          result.nrOldRecords++;
      }
      if (recs.size() > 0)
        result.timeOldLatestRecord = recs.get(0).secs;
      
      // Index 0 is the count of non-deleted records and index 1 is the latest time in seconds.
      int []infoArr = importClass.getRecordsInfo();
      result.nrNewRecords = infoArr[0];
      result.timeNewLatestRecord = infoArr[1];

    } catch (DBException e) {
      // Database and SQLite failures get an empty message. The message is still non-null, so it
      // takes the error path in onPostExecute.
      result.errorMessage = "";
      return result;
    } catch (SQLiteException e) {
      result.errorMessage = "";
      return result;
    } catch (Exception e) {
      result.errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
      return result;
    } finally {
      if (dbSession != null)
        dbSession.close();
    }

    // Nu er alt ok! Her kan eventuelt sjekkes om noen datoer skal overskrives
    // Om datoer oeverskrives, er det ikke ok!

    result.errorMessage = null;
    
    result.importName = importClass.getName();
    
    return result;
  }

  @Override
  protected DatabaseImporter[] getTaskArguments() {
    // Tell the async task what database source to import from
    DatabaseFormat dbFormat = (DatabaseFormat)this.getArguments().getSerializable("format");
    
    DatabaseImporter dbClass;
    // The activity must implement ImportDialogListener to supply the source. For any other format
    // the importer is null, so the task fails in validateExportedCopy, and the generic catch
    // reports that failure.
    switch (dbFormat) {
      case SQLITE3: {
        DestinationProvider dstProvider = ((ImportDialogListener)getActivity()).onGetImportSource();
        dbClass = new SQLite3ImporterExporter(((DiabetesDiaryApplication)getActivity().getApplication()).getDBInstance(), dstProvider);
        break;
      }
      case CSV: {
        DestinationProvider dstProvider = ((ImportDialogListener)getActivity()).onGetImportSource();
        dbClass = new CSVImporterExporter(getActivity(), ((DiabetesDiaryApplication)getActivity().getApplication()).getDBInstance(), dstProvider);
        break;
      }
      default:
        dbClass = null;
    }
    return new DatabaseImporter[] {dbClass};
  }

  @Override
  protected void onPostExecute(ConfirmImportTaskResult result) {
    // The progress dialog is dismissed first, and then exactly one follow-up dialog is shown under
    // the tag "dialog".
    dismiss();

    if (result.errorMessage == null) {
      // We're okay. Go on to confirm what's new vs old - so we won't overwrite old data.
      
      Bundle args = new Bundle();
      
      // The importer name, record counts and latest times are handed to the confirmation dialog
      // under these keys.
      args.putString("confirm_import_db_source", result.importName);
      args.putInt("confirm_import_db_nrold", result.nrOldRecords);
      args.putInt("confirm_import_db_nrnew", result.nrNewRecords);
      args.putInt("confirm_import_db_oldtime", result.timeOldLatestRecord);
      args.putInt("confirm_import_db_newtime", result.timeNewLatestRecord);

      DialogFragment frag = new ConfirmImportDialogFragment();
      frag.setArguments(args);
      frag.show(getActivity().getSupportFragmentManager(), "dialog");
      
    } else {
      new MessageDialogFragment.Builder(getActivity())
        .setTitle(R.string.error_import_db_pretext)
        .setMsg(ImportExportUI.getImportExportErrorMsg(getResources(), result.errorMessage))
        .create()
        .show(getActivity().getSupportFragmentManager(), "dialog");
    }

    // TODO: Clean up local imported files if possible?
  }

}
