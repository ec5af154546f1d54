/*
 * Names the two file formats used for database export and sending.
 */
package no.garvavo.diabetesdiary.backup;

public enum DatabaseFormat {
    SQLITE3,
    CSV;
}
