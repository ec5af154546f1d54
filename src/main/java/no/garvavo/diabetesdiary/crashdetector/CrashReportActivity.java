/*
 * Shows a yes/no dialog offering to send a crash report passed in by intent. On yes it writes the
 * report to a private file and opens a share chooser with that file attached. CrashDetector starts
 * it with the report text and an optional recipient address as extras. The activity finishes when
 * the user declines or cancels, when the chooser returns, or at once if no report arrived.
 */
package no.garvavo.diabetesdiary.crashdetector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.LogUtils;
import no.garvavo.diabetesdiary.R;

public class CrashReportActivity extends Activity {
	private static final String TAG = LogUtils.makeLogTag("CrashReportActivity");

	private static final int REQUEST_CODE_SEND_REPORT = 1;
	private static final int DIALOG_ID_SEND_CRASH_REPORT = 1;

	/**
	 * Extras read in onCreate: EXTRA_REPORT is required for the dialog to show, and EXTRA_EMAIL_TO
	 * may be absent.
	 */
	public static final String EXTRA_REPORT = "no.garvavo.diabetesdiary.CrashReportActivity.EXTRA_REPORT";
	public static final String EXTRA_EMAIL_TO = "no.garvavo.diabetesdiary.CrashReportActivity.EXTRA_EMAIL_TO";

	private String mReport;
	private String mEmailTo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((DiabetesDiaryApplication) this.getApplication()).trackScreenView(
				getClass().getName(), getClass().getName());
		setContentView(R.layout.crash_report);

		Intent intent = getIntent();

		if (intent != null) {
			mReport = intent.getStringExtra(EXTRA_REPORT);
			mEmailTo = intent.getStringExtra(EXTRA_EMAIL_TO);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mReport != null) {
			// Managed dialog: the first call builds it through onCreateDialog with this id.
			showDialog(DIALOG_ID_SEND_CRASH_REPORT);
		} else {
			// If for some reason we don't have a report, just close the activity directly
			this.finish();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		AlertDialog dialog = null;

		if (id == DIALOG_ID_SEND_CRASH_REPORT) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setPositiveButton(getResources().getText(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sendReport(mReport, mEmailTo);
				}
			});

			builder.setNegativeButton(getResources().getText(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CrashReportActivity.this.finish();
				}
			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					CrashReportActivity.this.finish();
				}
			});

			builder.setTitle(R.string.crash_report_dialog_title).setMessage(R.string.crash_report_dialog_text);

			dialog = builder.create();
		}

		// Null for any id other than the crash report dialog.
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not checked, so the activity closes whether the report was sent or
		// the chooser was backed out of.
		if (requestCode == REQUEST_CODE_SEND_REPORT) {
			CrashReportActivity.this.finish();
		}
	}

	private void sendReport(String report, String emailTo) {
		try {
			try {
				// Remove previous file
				File file = getFileStreamPath("crashreport.txt");
				// Deleting returns false when there is no earlier file; the result is ignored and
				// writing goes on.
				file.delete();

				// Write report to file
				FileOutputStream out = openFileOutput("crashreport.txt", Context.MODE_PRIVATE);
				try {
					// The bytes come from the platform default charset.
					out.write(report.getBytes());
				} finally {
					out.close();
				}

				// Start an intent for sending the report; the file is lent through the app's
				// FileProvider, as file: URIs may not leave the app from API 24 on
				Uri fileUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);

				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The URI comes from getUriForFile, which needs a provider declared with this
				// authority whose paths cover the app's files directory; otherwise it throws
				// IllegalArgumentException, which neither catch handles.
				intent.putExtra(Intent.EXTRA_STREAM, fileUri);
				// Lets the app picked in the chooser read the content URI.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				if (emailTo != null) {
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailTo });
				}

				intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(R.string.crash_report_email_title));

				startActivityForResult(Intent.createChooser(intent, getResources().getText(R.string.crash_report_choose_how_to_send)), REQUEST_CODE_SEND_REPORT);
			} catch (IOException e) {
				Log.d(TAG, "Exception while sending crash report", e);
			} catch (ActivityNotFoundException e) {
				Log.d(TAG, "ActivityNotFoundException while sending crash report");
			}
		} finally {
		}
	}
}
