/*
 * Holds the comment-length cap that validate checks in imported files.
 */
package no.garvavo.diabetesdiary.database;

public class DBUtils {

	public static final int MAX_STRING_LENGTH=4096;
}
