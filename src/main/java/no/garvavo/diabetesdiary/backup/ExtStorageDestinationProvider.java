/*
 * Base for destination providers on external storage: it checks the storage state and creates the
 * destination directory, while subclasses supply the directory and filename. Failures are
 * RuntimeExceptions whose messages are ErrorCode values.
 */
package no.garvavo.diabetesdiary.backup;

import android.os.Environment;

import java.io.File;

public abstract class ExtStorageDestinationProvider implements DestinationProvider {
    private static void checkExternalStorage() {
        String state = Environment.getExternalStorageState();

        // Only the mounted, writable state passes; this empty branch is the success case.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // read/write available
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            throw new RuntimeException(ErrorCode.MEDIA_READ_ONLY);
        } else if (Environment.MEDIA_SHARED.equals(state)) {
            throw new RuntimeException(ErrorCode.MEDIA_SHARED);
        } else if (Environment.MEDIA_REMOVED.equals(state)
                || Environment.MEDIA_BAD_REMOVAL.equals(state)) {
            throw new RuntimeException(ErrorCode.MEDIA_REMOVED);
        } else {
            // any other state
            throw new RuntimeException(ErrorCode.MEDIA_OTHER);
        }
    }

    public void checkDestDirectory() {
        checkExternalStorage();
    }

    public void createDestDirectory() {
        File destDirectory = this.getDestDirectory();
        
        // An existing directory passes without mkdirs; a null directory or a failed mkdirs throws
        // CREATE_DEST_DIR.
        if (destDirectory == null || (!destDirectory.exists() && !destDirectory.mkdirs())) {
            throw new RuntimeException(ErrorCode.CREATE_DEST_DIR);
        }
    }
}
