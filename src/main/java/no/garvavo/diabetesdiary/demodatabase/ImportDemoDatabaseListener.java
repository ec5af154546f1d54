/*
 * Callbacks and data source that the demo database import dialog needs from its activity.
 */
package no.garvavo.diabetesdiary.demodatabase;

public interface ImportDemoDatabaseListener {

	void onDemoDatabaseImportOk();

	void onDemoDatabaseImportError(String errorMsg);

	DemoDatabase getDemoDatabase();
}
