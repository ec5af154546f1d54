/*
 * Decides whether the demo source database file is present and hands its source provider and
 * destination database to the dialog fragments in this package through package-private getters.
 */
package no.garvavo.diabetesdiary.demodatabase;

import java.io.File;

import no.garvavo.diabetesdiary.backup.DestinationProvider;
import no.garvavo.diabetesdiary.database.DBManager;

public class DemoDatabase {

	private static final String DEFAULT_SRC_FILENAME = "bloodglucose.sqlite";
	private final DestinationProvider mSrc;
	private final DBManager mDstDB;

	public DemoDatabase(DestinationProvider src, DBManager dstDB) {
		mSrc = src;
		mDstDB = dstDB;
	}

	/**
	 * Looks in the provider's directory for the provider's file name, or for the default name when
	 * the provider gives none. Returns false when no directory is set, without touching the file
	 * system.
	 */
	public boolean srcExists() {
		if ( getSrc().getDestDirectory() != null ) {
			String filename;
			if ( getSrc().getFilename() != null ) {
				filename = getSrc().getFilename();
			} else {
				filename = DEFAULT_SRC_FILENAME;
			}

			File srcfile = new File(getSrc().getDestDirectory(), filename);
			return srcfile.exists();
		} else {
			return false;
		}
	}

	DestinationProvider getSrc() {
		return mSrc;
	}

	DBManager getDstDB() {
		return mDstDB;
	}
}
