package no.garvavo.diabetesdiary.backup;

/**
 * Callers compare getName with "CSV" to choose the import format. A CSV importer must report
 * exactly that name.
 */
public interface DatabaseImporter {
    /**
     * Get name, of this importer.
     * 
     * @return name
     */
    public String getName();

    /**
     * Check source file validity.
     */
    public void validateExportedCopy();

    /**
     * Import database
     */
    public void importDatabase();

    /**
     * Get information about the records in the file.
     * 
     * @return record information
     */
    public int[] getRecordsInfo();
}
