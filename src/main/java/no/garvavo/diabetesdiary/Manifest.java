/*
 * Holds the names of the app's two custom permissions as string constants, for code that declares,
 * checks or requests them.
 */
package no.garvavo.diabetesdiary;

public final class Manifest {
    public static final class permission {
        public static final String ACTION_BROADCAST_PERMISSION="no.garvavo.diabetesdiary.ACTION_BROADCAST_PERMISSION";
        public static final String CONTENT_PROVIDER_EXPORTED_FILE="no.garvavo.diabetesdiary.permission.CONTENT_PROVIDER_EXPORTED_FILE";
    }
}
