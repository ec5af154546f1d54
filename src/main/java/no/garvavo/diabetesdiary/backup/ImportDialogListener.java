package no.garvavo.diabetesdiary.backup;

/**
 * Contract for dialog container, when import dialogs needs passing on.
 */
public interface ImportDialogListener {
    /**
     * Get the source of activities that requires import.
     * This might be called more than once for a single import, so the returned
     * DestinationProvider ideally should be made to cache file lookup.
     * @return source
     */
    DestinationProvider onGetImportSource();
}
