package no.garvavo.diabetesdiary.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Special-purpose {@link ContentProvider} that provides temporary {@link android.net.Uri}s to files
 * inside a folder in the application's cache directory.
 * <p/>
 * Files must be created with {@link #getUriFromFilename} in order to be
 * properly exported. This class un-wraps {@link android.net.Uri} through
 * {@link #getFileFromUri} and handles requests through
 * {@link #openFile} and {@link #query}.
 */
public class ExportDatabaseContentProvider extends ContentProvider {
    /**
     * Exported files live in this subfolder of the app cache directory; getFileBaseDir joins the
     * two.
     */
    private static final String EXPORTED_FILES_DIR = "export_db_content_provider_files";
    private static final String PREAUTHORIZED_URI_TOKEN = "perm_token";
    private static final int FILE_ID = 1;

    //The authority of our content provider. Used as part of internal @link android.net.Uri
    public static final String AUTHORITY = "no.garvavo.diabetesdiary.databaseprovider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Add internal @link android.net.Uri.
        sURIMatcher.addURI(AUTHORITY, "file/*", FILE_ID);
    }

    /**
     * Source of the random part of each pre-authorization token.
     */
    private final SecureRandom mRandom = new SecureRandom();
    /**
     * Lifetime of a pre-authorized URI: 5 × 60000 = 300000 ms.
     */
    private long mPreAuthorizedUriDuration = DateUtils.MINUTE_IN_MILLIS * 5;

    /**
     * Keyed by the full URI including its token query parameter, valued by an elapsedRealtime
     * expiry. Entries are pruned only inside isValidPreAuthorizedUri.
     */
    private final Map<Uri, Long> mPreAuthorizedUris = new HashMap<Uri, Long>();

    @Override
    public boolean onCreate() {
        // No initialization required.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // This method checks no permission. It throws for an unmatched URI or a missing file, and
        // returns null for names ending in neither .sqlite nor .csv.
        switch (sURIMatcher.match(uri)) {
            case FILE_ID:
                File file = getFileFromUri(getContext(), uri);
                if (!file.exists()) {
                    throw new IllegalArgumentException("Path is invalid - file does not exist");
                }
                if (file.getName().endsWith(".sqlite")) {
                    return "application/diabetesdagboka";
                } else if (file.getName().endsWith(".csv")) {
                    return "text/csv";
                } else {
                    return null;
                }
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
        // mimeTypeFilter is ignored; the single element is null when getType finds no known
        // extension.
        return new String[] {
                getType(uri)
        };
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The permission is checked before matching, so a caller without the permission or a live
        // token gets a SecurityException even for an unknown URI.
        enforcePermission(uri);
        switch (sURIMatcher.match(uri)) {
            case FILE_ID:
                File file = getFileFromUri(getContext(), uri);
                if (!file.exists()) {
                    throw new FileNotFoundException();
                }
                // Always read-only, whatever mode was requested.
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            default:
                throw new FileNotFoundException();
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // method must be non-null; any method other than AUTHORIZATION_METHOD returns null.
        if(method.equals(Authorization.AUTHORIZATION_METHOD)) {
            Uri toAuthorize = extras.getParcelable(Authorization.KEY_URI_TO_AUTHORIZE);
            // Minting a token needs the same check as reading, so only a caller holding the
            // permission or an unexpired token URI gets one.
            enforcePermission(toAuthorize);
            Uri authorizedUri = preAuthorizeUri(toAuthorize);

            Bundle result = new Bundle();
            result.putParcelable(Authorization.KEY_AUTHORIZED_URI, authorizedUri);
            return result;
        }

        return null;
    }

    //Query the given URI, returning a {@link Cursor} over the result set
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Unlike openFile, the URI is matched before the permission check.
        if (sURIMatcher.match(uri) != FILE_ID) {
            throw new IllegalArgumentException();
        }
        enforcePermission(uri);
        File file = getFileFromUri(getContext(), uri);
        if (!file.exists()) {
            throw new IllegalArgumentException("Path is invalid - file does not exist");
        }
        final String[] cols;
        // A null projection yields these three default columns.
        if (projection == null) {
            cols = new String[] {
                    Columns.DATA,
                    Columns.DISPLAY_NAME,
                    Columns.SIZE
            };
        } else {
            // A copy, so the cursor does not share the caller's array.
            cols = Arrays.asList(projection).toArray(new String[0]);
        }
        final MatrixCursor cursor = new MatrixCursor(cols);
        final MatrixCursor.RowBuilder b = cursor.newRow();
        for (String col : cols) {
            if (Columns.DISPLAY_NAME.equals(col)) {
                b.add(file.getName());
            } else if (Columns.SIZE.equals(col)) {
                b.add(file.length());
            } else if (Columns.DATA.equals(col)) {
                // The data column carries the content URI itself, not a filesystem path.
                b.add(uri);
            } else {
                // Unknown columns get null, so the row always has one value per requested column.
                b.add(null);
            }
        }
        return cursor;
    }

    /**
     * Creates a {@link Uri} to access the given file.
     */
    public static Uri getUriFromFilename(Context context, String fileName) {
        Uri uri = AUTHORITY_URI.buildUpon().appendPath("file").appendPath(fileName).build();
        return uri;
    }

    /**
     * Get a file from the original {@code uri}.
     */
    public static File getFileFromUri(Context context, Uri uri) {
        if (sURIMatcher.match(uri) != FILE_ID) {
            throw new IllegalArgumentException();
        } else {
            List<String> paths = uri.getPathSegments();
            // Segment 0 is "file" and segment 1 the file name. The file's existence is not checked
            // here, but the file must lie inside the base directory.
            File baseDir = getFileBaseDir(context);
            File file = new File(baseDir, paths.get(1));
            try {
                if (!file.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
                    throw new IllegalArgumentException();
                }
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
            return file;
        }
    }

    public static File getFileBaseDir(Context context) {
        // The directory is not created here.
        return new File(context.getCacheDir(), EXPORTED_FILES_DIR);
    }

    /**
     * Check that the caller has the
     * {@code no.garvavo.diabetesdiary.permission.CONTENT_PROVIDER_EXPORTED_FILE} permission.
     * If the {@link android.net.Uri} has been pre-authorized, it's validity is checked
     * rather and permission check is skipped.
     *
     * @param uri - the Uri to check
     */
    private void enforcePermission( Uri uri ) {
        // A URI bearing a live token skips the permission check. Any other URI must pass
        // enforceCallingOrSelfPermission, which throws SecurityException.
        if(!isValidPreAuthorizedUri(uri)) {
            getContext().enforceCallingOrSelfPermission(
                    "no.garvavo.diabetesdiary.permission.CONTENT_PROVIDER_EXPORTED_FILE", "Not granted");
        }
    }

    /**
     * Add a a permission token to the requested {@code uri} and store it in a map
     * keeping track of the allowed pre-authorized Uris.
     *
     * @param uri - the uri to pre-authorize
     * @return a copy of {@code uri} with added permission token.
     */
    private synchronized Uri preAuthorizeUri(Uri uri) {
        // The token is a signed 64-bit value in decimal and may be negative.
        String permissionToken = String.valueOf(mRandom.nextLong());

        Uri authorizedUri = uri.buildUpon()
                .appendQueryParameter(PREAUTHORIZED_URI_TOKEN, permissionToken)
                .build();

        // elapsedRealtime is unaffected by wall-clock changes, so changing the device time neither
        // extends nor cuts a token's life.
        long expirationTime = SystemClock.elapsedRealtime() + mPreAuthorizedUriDuration;
        // Validation needs an exact match on this whole URI, token included.
        mPreAuthorizedUris.put(authorizedUri, expirationTime);
        return authorizedUri;
    }

    /**
     * Checks {@code uri} for a permission token and verifies that it have not expired.
     *
     * @param uri
     * @return boolean - true if valid token is present and the Uri has not expired, else false.
     */
    public synchronized boolean isValidPreAuthorizedUri(final Uri uri) {
        boolean isValid = false;
        // A URI without the token returns false at once, and nothing is pruned.
        if(uri.getQueryParameter(PREAUTHORIZED_URI_TOKEN) != null) {
            final long currTime = SystemClock.elapsedRealtime();
            // Expired keys are gathered first and removed afterwards, since removing while
            // iterating keySet would throw ConcurrentModificationException.
            Set<Uri> expired = new HashSet<Uri>();

            for (Uri uriToCheck : mPreAuthorizedUris.keySet()) {
                // The comparison is strict, so a token is still valid in the millisecond of its
                // expiry.
                if (mPreAuthorizedUris.get(uriToCheck) < currTime) {
                    expired.add(uriToCheck);
                }
            }

            for (Uri uriToRemove : expired) {
                mPreAuthorizedUris.remove(uriToRemove);
            }
            isValid = mPreAuthorizedUris.containsKey(uri);
        }
        return isValid;
    }

    //Public constants for the authorization call and the keys of its @link android.os.Bundle
    public static final class Authorization {
        //The method to call to start authorizing a uri
        public static final String AUTHORIZATION_METHOD = "authorize";
        //Key for retreiving the @link android.net.Uri provided as part of the call to the @link Authorization#AUTHORIZATION_METHOD
        public static final String KEY_URI_TO_AUTHORIZE = "uri_to_authorize";
        //Key used to store the authorized @link android.net.Uri in the @link android.os.Bundle
        public static final String KEY_AUTHORIZED_URI = "authorized_uri";
    }

    @Override
    public int delete( Uri uri, String selection, String[] selectionArgs ) {
        // Mutations are ignored and report that nothing changed.
        return 0;
    }

    @Override
    public Uri insert( Uri uri, ContentValues values ) {
        return null;
    }

    @Override
    public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs ) {
        return 0;
    }

    /**
     * Columns expected to be supplied through {@link #query}.
     */
    private static class Columns {
        /**
         * Column names that query answers; any other name gets null.
         */
        public static final String DATA = "_data";
        public static final String DISPLAY_NAME = "_display_name";
        public static final String SIZE = "_size";
    }
}
