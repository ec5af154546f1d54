package no.garvavo.diabetesdiary.backup;

import java.io.File;

/**
 * Writes the database to a file. getExportedFile may be called before exportDatabase to learn the
 * expected destination.
 */
public interface DatabaseExporter {
    /**
     * Export database
     */
    public void exportDatabase();
    
    /**
     * After export, query exported file.
     * @return the exported file, or null.
     */
    public File getExportedFile();
}
