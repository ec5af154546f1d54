/*
 * Installs the demo database on a background task: it copies the source file into the provider's
 * location and then imports that copy into the destination database. The result then goes to the
 * user in a message dialog. The host activity has to implement both listener interfaces. One
 * supplies the task arguments and the other is told on success.
 */
package no.garvavo.diabetesdiary.demodatabase;

import android.os.Bundle;

import java.io.File;

import no.garvavo.diabetesdiary.Actions;
import no.garvavo.diabetesdiary.AsyncTaskProgressDialogFragment;
import no.garvavo.diabetesdiary.MessageDialogFragment;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.Utils;
import no.garvavo.diabetesdiary.backup.DatabaseImporter;
import no.garvavo.diabetesdiary.backup.DestinationProvider;
import no.garvavo.diabetesdiary.database.DBManager;

public class DoInstallAndImportDialogFragment extends AsyncTaskProgressDialogFragment<Object, Integer, String> {

	public static DoInstallAndImportDialogFragment newInstance(String srcfilename) {
		DoInstallAndImportDialogFragment frag = new DoInstallAndImportDialogFragment();

		Bundle args = new Bundle();
		args.putInt("msgid", R.string.demo_database_installing);
		args.putString("src_filename", srcfilename);
		frag.setArguments(args);
		return frag;
	}

	@Override
	protected String doInBackground(Object... args) {
		String rv = null;

		// The argument order must match getTaskArguments: source path, then the destination
		// provider, then the destination DBManager.
		File srcfile = new File((String) args[0]);
		DestinationProvider dstdb = (DestinationProvider) args[1];
		DBManager dstdbm = (DBManager) args[2];
		
		// The copy target is the same file the importer reads, because the provider is passed to
		// it as the import source.
		File dstfile = new File(dstdb.getDestDirectory(), dstdb.getFilename());
		
		DatabaseImporter importer = new AdjustingSQLite3Importer(dstdb, dstdbm);
		try {
			// Creates the target directory first, so the copy does not fail when it is missing.
			dstfile.getParentFile().mkdirs();
			Utils.copyFile(srcfile, dstfile);
			// Runs only after the copy has finished. The import shifts record dates to the current
			// day and deletes records dated after now.
			importer.importDatabase();
		} catch (Exception e) {
			rv = e.getMessage() != null ? e.getMessage() : e.toString();
		}

		return rv;
	}

	@Override
	protected Object[] getTaskArguments() {
		return new Object[]{
				getArguments().getString("src_filename"),
				((ImportDemoDatabaseListener) getActivity()).getDemoDatabase().getSrc(),
				((ImportDemoDatabaseListener) getActivity()).getDemoDatabase().getDstDB()
		};
	}

	@Override
	protected void onPostExecute(String aResult) {
		dismiss();

		// A null result means both the copy and the import succeeded.
		if ( aResult == null ) {
			Actions.broadcastDatabaseImported(getActivity());
			((InstallDemoDatabaseListener)getActivity()).onDemoDatabaseInstallCompleteOk();
			
			MessageDialogFragment frag = new MessageDialogFragment.Builder(getActivity())
			.setMsg(R.string.demo_database_install_ok)
			.create();
			frag.show(getFragmentManager(), "dialog");
		} else {
			// The error text from doInBackground is not shown. The user sees only the generic
			// install error message.
			MessageDialogFragment frag = new MessageDialogFragment.Builder(getActivity())
			.setMsg(R.string.demo_database_install_error)
			.create();
			frag.show(getFragmentManager(), "dialog");
		}
	}
}
