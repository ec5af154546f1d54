package no.garvavo.diabetesdiary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Prepare for import from another app. This activity takes the file given in the intent (the db
 * file to import), copies it to local cache, and then opens HomeScreenActivity with the copied
 * db file as input. The intent is received in {@link #onCreate} or {@link #onNewIntent},
 * but the intent handling is performed in {@link #onResume}.
 *
 */
public class PrepareForImportActivity extends DiabetesDiaryActivity {
  private static final String TAG = LogUtils.makeLogTag("ImportActivity");

  private static final String IMPORT_CACHE_SUBDIR = "import_from_external_app";
  private static final long IMPORT_CACHE_SUBDIR_MAXSIZE = 5 * 1024 * 1024; // 5 MB

  /**
   * Holds an intent still to be handled. It is set in onCreate and onNewIntent and cleared in
   * onResume, so each delivered intent is handled once, not on every resume.
   */
  private Intent mPendingIntent;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Track app usage.
    DiabetesDiaryApplication app = (DiabetesDiaryApplication) getApplication();
    app.trackScreenView(this.getClass().getName(), this.getClass().getName());

    checkStartup();

    setContentView(R.layout.empty_activity);

    verifyStoragePermissions(this);

    mPendingIntent = getIntent();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    mPendingIntent = intent;
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (mPendingIntent != null) {
      Intent i = mPendingIntent;
      mPendingIntent = null;
      // Handling is deferred to onResume so the copy dialog fragment is shown only while the
      // activity is resumed.
      handleIntent(i);
    }
  }

  private boolean handleIntent(Intent intent) {
    boolean handled = false;
    if (Intent.ACTION_VIEW.equals(intent.getAction())) {
      final Uri uri = intent.getData();
      if (uri != null) {
        // Only content and file URIs are copied. Other actions and schemes are ignored.
        if ("content".equals(uri.getScheme()) || "file".equals(uri.getScheme())) {
          // Dispatch to dialog that copies input file to cache
          DialogFragment newFragment = CopyToCacheDialogFragment.newInstance(uri);
          newFragment.show(getSupportFragmentManager(), "copy_to_cache_dialog");
        }
      }
    }
    return handled;
  }

  public static class ErrorAndExitDialogFragment extends DialogFragment {
    public static ErrorAndExitDialogFragment newInstance(int titleId, int msgId) {
      ErrorAndExitDialogFragment frag = new ErrorAndExitDialogFragment();
      Bundle args = new Bundle();
      args.putInt("title", titleId);
      args.putInt("msg", msgId);
      frag.setArguments(args);
      return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      Bundle args = getArguments();
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
          .setNeutralButton(getResources().getText(R.string.ok), null)
          .setMessage(args.getInt("msg"))
          .setTitle(args.getInt("title"));
      return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
      // Finish the activity when the dialog is dismissed
      getActivity().finish();
    }
  }

  public static class CopyToCacheDialogFragment extends
      AsyncTaskProgressDialogFragment<Uri, Integer, String> {

    /**
     * Cancelling the copy dialog, e.g. with back, closes this activity without importing.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
      // Finish the activity if the copy to cache is canceled
      getActivity().finish();
    }

    public static CopyToCacheDialogFragment newInstance(Uri fileUri) {
      CopyToCacheDialogFragment frag = new CopyToCacheDialogFragment();
      Bundle args = new Bundle();
      // The URI is stored as a string in the arguments so it is kept if the fragment is recreated.
      args.putString("uri", fileUri.toString());
      args.putInt("msgid", R.string.preparing_exported_copy);
      frag.setArguments(args);
      return frag;
    }

    @Override
    protected Uri[] getTaskArguments() {
      Bundle args = getArguments();
      final Uri uri = Uri.parse(args.getString("uri"));
      return new Uri[]{uri};
    }

    @Override
    protected String doInBackground(Uri... params) {
      String filename = null;

      File destFile = null;
      BufferedInputStream in = null;
      OutputStream out = null;

      try {
        // Create cache dir and temp file for copy
        File cacheDir = new File(getActivity().getCacheDir(), IMPORT_CACHE_SUBDIR);
        if (!cacheDir.exists()) {
          cacheDir.mkdir();
        }
        // Make sure cache for imports is limited
        DirectoryHelper.checkDirSize(new File(getActivity().getCacheDir(), IMPORT_CACHE_SUBDIR), IMPORT_CACHE_SUBDIR_MAXSIZE);

        // Then copy the source file to cache so it can be used by home screen activity
        final Uri uri = params[0];

        // Strip the '.sqlite' suffix from the source name, the temp file gets it back as its suffix.
        String localFilename;
        // Example: "diary.sqlite" gives the prefix "diary-", and createTempFile then yields
        // "diary-<random>.sqlite". Any other name, or no last segment, uses the "bloodglucose-"
        // prefix.
        String uriLastPathSegment = uri.getLastPathSegment();
        if (uriLastPathSegment != null && uriLastPathSegment.endsWith(".sqlite")) {
          localFilename = uriLastPathSegment.substring(0, uriLastPathSegment.length() - ".sqlite".length());
          localFilename = localFilename + "-";
        } else {
          localFilename = "bloodglucose-";
        }
        destFile = File.createTempFile(localFilename, ".sqlite", cacheDir);
        // Create a stream from the file to copy
        if ("content".equals(uri.getScheme())) {
          in = new BufferedInputStream(getActivity().getContentResolver().openInputStream(uri));
        } else if ("file".equals(uri.getScheme())) {
          File srcFile = new File(uri.getPath()).getCanonicalFile();
          // A file URI that resolves inside this app's own data directory is refused. The
          // IOException is caught below and ends in the error dialog.
          if (isInAppDataDir(srcFile)) {
            throw new IOException("Cannot import from application data directory: " + srcFile);
          }
          in = new BufferedInputStream(new FileInputStream(srcFile));
        }
        out = new BufferedOutputStream(new FileOutputStream(destFile));
        // Read & write the file
        int c = in.read();
        while (c != -1) {
          out.write(c);
          c = in.read();
        }
        out.close();
        filename = destFile.getAbsolutePath();
      } catch (IOException e) {
        Log.d(TAG, "IOException while copying file from content provider", e);
        filename = null;
      } finally {
        if (out != null) {
          try {
            out.close();
          } catch (IOException ignore) {
          }
        }
        if (in != null) {
          try {
            in.close();
          } catch (IOException ignore) {
          }
        }
      }
      // Returns the absolute path of the copy, or null if any IOException occurred. onPostExecute
      // shows the error dialog on null.
      return filename;
    }

    private boolean isInAppDataDir(File file) throws IOException {
      File dataDir = new File(getActivity().getApplicationInfo().dataDir).getCanonicalFile();
      // Both paths are canonical, so ".." segments and symlinks cannot move a path into or out of
      // the data directory unseen. The separator is appended so that a sibling such as "/data/xy"
      // does not match the prefix "/data/x".
      return file.equals(dataDir) || file.getPath().startsWith(dataDir.getPath() + File.separator);
    }

    @Override
    protected void onPostExecute(String result) {
      // The progress dialog is dismissed before either the home screen is started or the error
      // dialog is shown.
      dismiss();
      if (result != null) {
        Intent i;
        i = new Intent(getActivity(), HomeScreenActivity.class);
        i.setData(Uri.fromFile(new File(result)));
        i.setAction(Intent.ACTION_VIEW);
        getActivity().startActivity(i);
        getActivity().finish();
      } else {
        // Failed to open the file!
        DialogFragment errorDialog = ErrorAndExitDialogFragment.newInstance(R.string.error_import_db_pretext,
            R.string.error_import_export_read_db_file);
        // Not cancelable, so only the OK button dismisses it, and dismissing finishes the
        // activity.
        errorDialog.setCancelable(false);
        errorDialog.show(getActivity().getSupportFragmentManager(), "dialog");
      }
    }
  }
}
