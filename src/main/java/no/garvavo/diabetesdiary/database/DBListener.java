package no.garvavo.diabetesdiary.database;

/**
 * Listener for events of a {@link DBManager}.
 * 
 */
public interface DBListener {
	
	/**
	 * Called when the database content has changed.
	 */
	public void onContentChanged(DBManager dbManager);
	
	/**
	 * Called when the database has been created.
	 */
	public void onDatabaseCreated(DBManager dbManager);

}
