package no.garvavo.diabetesdiary.backup;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.File;

import no.garvavo.diabetesdiary.AsyncTaskProgressDialogFragment;
import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.LogUtils;
import no.garvavo.diabetesdiary.MessageDialogFragment;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.provider.ExportDatabaseContentProvider;

/**
 * Exports into the export content provider's directory, then opens a share chooser with a
 * pre-authorized URI to the file.
 */
public class PrepareForAndSendDialogFragment extends AsyncTaskProgressDialogFragment<DatabaseExporter, Integer, String> {
    private static final String TAG = LogUtils.makeLogTag("PrepareForAndSendDialogFragment");

    /**
     * Id of file to send, without extension.
     */
    private static final String DATABASE_SEND_NAME = "bloodglucose";

    /**
     * Constructor
     */
    public PrepareForAndSendDialogFragment() {
    }

    /**
     * Create a new progress dialog ready to show.
     * @param fmt format to export in
     * @param msg progress message
     * @param chooserTitle title to use in chooser intent
     * @param emailSubject title to use in email subject
     * @return new progress dialog
     */
    public static PrepareForAndSendDialogFragment newInstance(DatabaseFormat fmt, int msg, 
    		String chooserTitle, String emailSubject) {
        PrepareForAndSendDialogFragment frag = new PrepareForAndSendDialogFragment();
        Bundle args = new Bundle();
        args.putInt("msgid", msg);
        args.putSerializable("format", fmt);
        args.putString("choosertitle", chooserTitle);
        args.putString("sendsubject", emailSubject);
        frag.setArguments(args);
        frag.setCancelable(false);
        return frag;
    }

    @Override
    protected String doInBackground(DatabaseExporter... exporter) {
        String res = null;
        
        try {
            exporter[0].exportDatabase();
        } catch (Exception e) {
            // A null result means success. An exception without a message becomes "" so it still
            // counts as a failure.
            res = e.getMessage() != null ? e.getMessage() : "";
        }
        
        return res;
    }

    @Override
    protected DatabaseExporter[] getTaskArguments() {
        DatabaseExporter exporter = null;
        DatabaseFormat fmt = (DatabaseFormat) getArguments().getSerializable("format");
        
        switch (fmt) {
        case SQLITE3:
            exporter = new SQLite3ImporterExporter(
                ((DiabetesDiaryApplication) getActivity().getApplication()).getDBInstance(),
                getDestinationProvider());
            break;
        case CSV:
            exporter = new CSVImporterExporter(getActivity(), 
                ((DiabetesDiaryApplication) getActivity().getApplication()).getDBInstance(),
                getDestinationProvider());
            break;
        default:
            break;
        }

        return new DatabaseExporter[] {exporter};
    }

    @Override
    protected void onPostExecute(String res) {
        dismiss();
        
        // Try to send database, if it fails display warning to user
        boolean sent = false;
        // The file is sent only after a successful export. An export failure and a failed send
        // show the same error dialog.
        if (res == null) {
            sent = doSendDatabase(); 
        }
        
        if (!sent) {
            new MessageDialogFragment.Builder(getActivity())
                .setTitle(R.string.error_send_db_title)
                .setMsg(R.string.error_send_db_message).create()
                .show(getActivity().getSupportFragmentManager(), "dialog");
        }
    }
    
    /**
     * Get destination provider.
     * @return destination provider
     */
    private DestinationProvider getDestinationProvider() {
        // A new provider is made on each call. getFilename reads the format argument, so export
        // and send agree on the file name.
        return new DestinationProvider() {
            public File getDestDirectory() {
                return ExportDatabaseContentProvider.getFileBaseDir(getActivity());
            }
            public String getFilename() {
                DatabaseFormat fmt = (DatabaseFormat) getArguments().getSerializable("format");
                switch (fmt) {
                case SQLITE3:
                    return DATABASE_SEND_NAME + ".sqlite";
                case CSV:
                    return DATABASE_SEND_NAME + ".csv";
                default:
                    return null;
                }
            }

            // mkdir creates only the last directory, so its parent must already exist. A failure
            // is not reported here.
            public void createDestDirectory() {
                if (!getDestDirectory().exists()) {
                    getDestDirectory().mkdir();
                }
            }

            // External storage state is not checked for this destination.
            public void checkDestDirectory() {
                // no check
            }
            
        };
    }

    /**
     * Send database to selected target
     * @return true if the send chooser was started
     */
    private boolean doSendDatabase() {
        boolean sent = false;
        
        DestinationProvider destProvider = getDestinationProvider();
        
        // The URI is derived from the file name alone, so it must match the name the exporter
        // wrote to.
        Uri uri = getPreAuthorizedUri(ExportDatabaseContentProvider.getUriFromFilename(getActivity(), destProvider.getFilename()));

        // The URI is null below Honeycomb or when the provider does not authorize it. In that case
        // nothing is sent.
        if (uri != null) {
            String chooserTitle = getArguments().getString("choosertitle");
            String emailSubject = getArguments().getString("sendsubject");
            
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // The MIME type comes from the provider for this URI.
            intent.setType(getActivity().getContentResolver().getType(uri));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);

            startActivity(Intent.createChooser(intent , chooserTitle));
            
            // true means the chooser was started, not that the user chose a target.
            sent = true;
        }
        
        return sent;
    }

    /**
     * Get pre-authorized export uri.
     * On Honeycomb and above it asks the provider to authorize the uri, on previous versions
     * it returns null since we won't be able to use them to pre-authorize.
     * @param uri uri to preauthorize
     * @return uri, or null
     */
    private Uri getPreAuthorizedUri(Uri uri) {
        Uri authorizedUri = null;
        
        // ContentResolver.call exists only from Honeycomb (API 11) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Bundle userData = new Bundle();
            userData.putParcelable("uri_to_authorize", uri);
            // The provider's "authorize" call takes "uri_to_authorize" and returns
            // "authorized_uri". A null bundle leaves the result null.
            Bundle bundle = getActivity().getContentResolver().call(
                ExportDatabaseContentProvider.AUTHORITY_URI, "authorize", null, userData);
            if (bundle != null) {
                authorizedUri = (Uri) bundle.getParcelable("authorized_uri");
            }
        }
        
        return authorizedUri;
    }
}
