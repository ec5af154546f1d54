/*
 * Imports diary records delivered in batches by IPCClientService into the local database, shows
 * the progress, and then closes itself. On resume the dialog starts and binds the service. Once
 * connected, it registers as a listener and asks for all records. The statistics callback must
 * arrive first because it sets the expected total; batches received before that, or while it is
 * zero, are dropped. Each batch goes to AsyncRecordAdder, which skips records that already have a
 * near-identical timestamp, stores the rest and then calls onImportFinished to restart a 25 second
 * auto-close. Closing records the FINISHED state in TailoringPreferences and dismisses the dialog.
 */
package no.garvavo.diabetesdiary.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Timer;
import java.util.TimerTask;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.database.FieldName;
import no.garvavo.diabetesdiary.database.Query;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.db.pojo.RecordList;
import no.garvavo.diabetesdiary.db.pojo.RecordsConverter;
import no.garvavo.diabetesdiary.db.pojo.Statistics;
import no.garvavo.diabetesdiary.ipc.IPCClientService;
import no.garvavo.diabetesdiary.ipc.IPCClientServiceListener;
import no.garvavo.diabetesdiary.record.Record;

public class TailoringImportToolDialog extends DialogFragment implements IPCClientServiceListener {
	/**
	 * Half-width in seconds of the window used to treat a record as already stored. The bounds are
	 * strict, so with 2 a record at secs 1000 matches stored secs 999 to 1001.
	 */
	private static int sImportSecsOffset = 2;
	private static String sImportTag = "TailoringImportToolDialog";
	/**
	 * True only between onServiceConnected and the next pause or disconnect; it decides whether
	 * onResume binds and whether onPause unbinds.
	 */
	private boolean boundToIPCClient = false;
	/**
	 * Counts records processed across all batches, skipped duplicates included, while
	 * mReceivedRecords sums batch sizes. Both only grow when a whole batch finishes without an
	 * exception.
	 */
	private int mImportedRecords = 0;
	private int mReceivedRecords = 0;
	private Statistics mImportStatistics = null;

	/**
	 * Created by onImportFinished, so a non-null timer in onResume means at least one batch has
	 * already been handled.
	 */
	private Timer timer;

	private IPCClientService mIpcService = null;
	private ServiceConnection mIpcConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			IPCClientService.LocalBinder binder = (IPCClientService.LocalBinder) iBinder;
			mIpcService = binder.getService();
			mIpcService.addListener(TailoringImportToolDialog.this);
			boundToIPCClient = true;
			// Records are requested only after the listener is registered, so batches and
			// statistics sent in reply reach this dialog.
			mIpcService.getAllRecords();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Android calls this only when the connection is lost unexpectedly, not after
			// unbindService, so onPause does its own cleanup.
			mIpcService.removeListener(TailoringImportToolDialog.this);
			mIpcService = null;
			boundToIPCClient = false;
		}
	};
	private SyncDBSession session = null;
	private Context mContext = null;

	public static TailoringImportToolDialog newInstance(String param1) {
		TailoringImportToolDialog fragment = new TailoringImportToolDialog();
		return fragment;
	}

	public TailoringImportToolDialog() {
		// Required empty public constructor
	}

	@Override
	public void onStart() {
		// Captured here, before onResume uses it to start and bind the service; the background
		// task and closeDiablogAfterImport also rely on it.
		mContext = getActivity();
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag becomes true only once onServiceConnected runs. The client service connects to
		// the other version when it is started, so it is started before it is bound.
		if (!boundToIPCClient) {
			mContext.startService(new Intent(mContext, IPCClientService.class));
			mContext.bindService(new Intent(mContext, IPCClientService.class), mIpcConnection, Context.BIND_AUTO_CREATE);
		}
		// The auto-close cancelled at pause starts again once a batch has been added.
		if (timer != null) {
			onImportFinished();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The listener is removed before unbinding, so no batch callback reaches the dialog while
		// it is paused.
		if (boundToIPCClient) {
			mIpcService.removeListener(this);
			mContext.unbindService(mIpcConnection);
			boundToIPCClient = false;
		}
		// The session opened by the first batch is closed on every pause; the next batch opens a
		// new one. The auto-close must not dismiss the dialog after its state is saved.
		if (session != null) {
			session.close();
			session = null;
		}
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The progress bar, message, time-left and confirm views in this layout are looked up
		// later by id through getDialog().
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.tailoring_import_dialog, null);
		builder.setView(dialogView);
		// Stops the pending auto-close first so it cannot run the close path again after this
		// click.
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				if (timer != null) {
					timer.cancel();
				}
				closeDiablogAfterImport();
			}
		});
		AlertDialog dialog = builder.create();
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// A back press or a touch outside takes the same path as the cancel button.
		if (timer != null) {
			timer.cancel();
		}
		closeDiablogAfterImport();
	}

	/**
	 * A null record counts as a duplicate, so it is never added. Otherwise the method queries
	 * records of the same runtime class whose secs lie strictly inside the window: for secs 5000
	 * the condition is RECORD_SECS>4998 AND RECORD_SECS<5002.
	 */
	private boolean duplicateExists(SyncDBSession session, Record record) {
		if (record == null) {
			return true;
		}

		final int startSecsRange = record.secs - sImportSecsOffset;
		final int endSecsRange = record.secs + sImportSecsOffset;

		boolean exists = !session
				.queryRecords(record.getClass(),
						Query.where(FieldName.RECORD_SECS + ">" + startSecsRange + " AND " + FieldName.RECORD_SECS + "<" + endSecsRange))
				.isEmpty();

		return exists;
	}


	@Override
	public void onRecordListReceived(RecordList recordList) {
		// A rejected batch is only logged. It is not counted and does not restart the auto-close
		// timer.
		if (recordList != null && recordList.getRecordList() != null && !recordList.getRecordList().isEmpty() && mImportStatistics != null
				&& mImportStatistics.getNumberOfRecords() != 0) {
			// AsyncTask.execute runs tasks one at a time on a shared background thread, so batches
			// touch the counters and the session one after another.
			new AsyncRecordAdder().execute(recordList);
		} else {
			Log.w(sImportTag, "Empty list of records");
		}
	}

	@Override
	public void onStatisticsReceived(Statistics statistics) {
		mImportStatistics = statistics;
		((ProgressBar) getDialog().findViewById(R.id.import_progress_indicator)).setMax(mImportStatistics.getNumberOfRecords());
		Log.w(sImportTag, "AsyncRecordAdder  EXPECTING " + mImportStatistics.getNumberOfRecords() + " records");
	}


	@Override
	public void onError(int messageType) {
		// An error is only logged; it neither stops the import nor closes the dialog.
		Log.w(sImportTag, "c:" + messageType);
	}

	@Override
	public void onImportFinished() {
		// Runs after every batch and on resume, so the 25 second auto-close restarts each time and
		// fires 25 s after the last batch.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				closeDiablogAfterImport();
			}
		};
		timer.schedule(tt, 25 * 1000);

		// The confirm view appears only once the received count reaches the expected total. For
		// example, with 2500 expected and batches of 1000, 1000 and 500, it appears after the
		// third batch.
		if (mReceivedRecords >= mImportStatistics.getNumberOfRecords()) {
			try {
				TextView cancelButton = (TextView) getDialog().findViewById(R.id.confirm_upload_button);
				cancelButton.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				Log.w(sImportTag, "Exception while updating current import status in dialog text");
			}
			Log.w(sImportTag, "Finished importing " + mReceivedRecords + " of expected " + mImportStatistics.getNumberOfRecords() + " records");
		} else {
			Log.w(sImportTag, "Has imported " + mReceivedRecords + " of expected " + mImportStatistics.getNumberOfRecords() + " records. Continuing...");
		}
	}

	/**
	 * Reached from the cancel button, from onCancel and from the timer task, and it always stores
	 * FINISHED.
	 */
	public void closeDiablogAfterImport() {
		TailoringPreferences preferences = new TailoringPreferences(mContext);
		preferences.setTailoringDatabaseImportStatus(TailoringPreferences.TAILORING_DATABASE_IMPORT_STATE.FINISHED);
		dismiss();
	}


	/**
	 * This async task will add all records in one RecordList into the database through SyncDBSession
	 */
	private class AsyncRecordAdder extends AsyncTask<RecordList, Integer, Integer> {

		/**
		 * These stay null if the dialog is gone at onPreExecute; the view update in onPostExecute
		 * then throws, and the exception is caught and logged.
		 */
		ProgressBar mProgressBar = null;
		TextView mInfoMessageTextView = null;
		TextView mTimeLeft = null;

		@Override
		protected void onPreExecute() {
			if (getDialog() != null) {
				mProgressBar = ((ProgressBar) getDialog().findViewById(R.id.import_progress_indicator));
				mInfoMessageTextView = ((TextView) getDialog().findViewById(R.id.import_info_message));

				mTimeLeft = ((TextView) getDialog().findViewById(R.id.import_time_left));
			}
		}

		@Override
		protected Integer doInBackground(RecordList... input) {

			// Opened on the first batch after creation or after each pause and reused for later
			// batches, on the application's database instance.
			if (session == null) {
				DiabetesDiaryApplication application = (DiabetesDiaryApplication) mContext.getApplicationContext();
				session = new SyncDBSession(application.getDBInstance());
			}

			int importedThisRound = 0;
			try {
				Log.w(sImportTag, "AsyncRecordAdder BEGIN import at total "
						+ mImportedRecords + " imported, working on " + input[0].getRecordList().size() + ", expecting " + mImportStatistics.getNumberOfRecords());
				for (Record record : RecordsConverter.convertRecordsToOldRecords(input[0].getRecordList())) {
					if (!duplicateExists(session, record)) {
						session.addRecord(record);
					}
					// Counts every processed record, duplicates included
					importedThisRound++;
				}

				// If an exception interrupts the loop, records already added stay stored, but
				// neither counter advances for that batch.
				mImportedRecords += importedThisRound;
				mReceivedRecords += input[0].getRecordList().size();
			} catch (Exception e) {
				Log.e(sImportTag, "Exception when adding records:" + e);
			}

			Log.w(sImportTag, "AsyncRecordAdder  END  " + importedThisRound + " of total received " + mReceivedRecords);

			return importedThisRound;
		}

		@Override
		protected void onPostExecute(Integer progress) {
			try {
				// Estimate of 20 seconds per 1000 remaining records
				int secsLeft = (mImportStatistics.getNumberOfRecords() - mImportedRecords) / 1000 * 20;
				int minutesLeft = secsLeft / 60;
				secsLeft = secsLeft % 60;

				mInfoMessageTextView.setText(String.format("%d %s", mImportedRecords, mContext.getString(R.string.tailoring_records_imported)));
				// Progress follows records received, not records newly stored.
				mProgressBar.setProgress(mReceivedRecords);
				mTimeLeft.setText(mContext.getString(R.string.tailoring_time_left, minutesLeft, secsLeft));
			} catch (Exception e) {
				Log.w(sImportTag, "Exception in AsyncRecordAdder.onPostExecute while updating dialog views");
			}

			// Runs even when the view update failed, so the auto-close restarts after every batch.
			onImportFinished();
		}
	}
}
