package no.garvavo.diabetesdiary.backup;

import java.io.File;

/**
 * Supplies the directory and file name used as an export destination or an import source.
 */
public interface DestinationProvider {
    public File getDestDirectory();
    
    public String getFilename();
    
    /**
     * Create destination directory.
     */
    public void createDestDirectory();
    
    /**
     * Check this dir can be used.
     * throws exception describing the problem.
     */
    public void checkDestDirectory();
}
