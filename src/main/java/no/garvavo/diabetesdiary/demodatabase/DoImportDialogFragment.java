/*
 * Imports the demo database on a background task while a progress dialog shows, then reports the
 * outcome to the hosting activity. The activity must implement ImportDemoDatabaseListener, since
 * it supplies the source and destination and receives the result callbacks.
 */
package no.garvavo.diabetesdiary.demodatabase;

import android.os.Bundle;

import no.garvavo.diabetesdiary.Actions;
import no.garvavo.diabetesdiary.AsyncTaskProgressDialogFragment;
import no.garvavo.diabetesdiary.R;

public class DoImportDialogFragment extends AsyncTaskProgressDialogFragment<AdjustingSQLite3Importer, Integer, String>
{
	/**
	 * Create a new dialog that imports the demo database
	 */
	public static DoImportDialogFragment newInstance() {
		DoImportDialogFragment frag = new DoImportDialogFragment();

		Bundle args = new Bundle();
		args.putInt("msgid", R.string.demo_database_importing);
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Fires up the import (in background)
	 */
	@Override
	protected String doInBackground(AdjustingSQLite3Importer... importers) {
		String rv = null;
		// Only the first importer is used; getTaskArguments always supplies exactly one.
		AdjustingSQLite3Importer importer = importers[0];
		try {
			importer.importDatabase();
		} catch (Exception e) {
			// Any failure becomes a non-null message, which onPostExecute treats as the error
			// signal. toString is the fallback when the exception has no message.
			rv = e.getMessage() != null ? e.getMessage() : e.toString();
		}

		return rv;
	}

	/**
	 * Get the arguments required
	 */
	@Override
	protected AdjustingSQLite3Importer[] getTaskArguments() {
		// The source and destination come from the activity's DemoDatabase, so this cast fails if
		// the host does not implement the listener.
		return new AdjustingSQLite3Importer[]{
				new AdjustingSQLite3Importer(
						((ImportDemoDatabaseListener) getActivity()).getDemoDatabase().getSrc(),
						((ImportDemoDatabaseListener) getActivity()).getDemoDatabase().getDstDB())
		};
	}

	/**
	 * Once the import is done, send info to owner.
	 */
	@Override
	protected void onPostExecute(String aResult) {
		dismiss();

		// A null result means success, so the data-imported broadcast is sent before the activity
		// is told.
		if ( aResult == null ) {
			Actions.broadcastDatabaseImported(getActivity());
			((ImportDemoDatabaseListener)getActivity()).onDemoDatabaseImportOk();
		} else {
			((ImportDemoDatabaseListener)getActivity()).onDemoDatabaseImportError(aResult);
		}
	}
}
