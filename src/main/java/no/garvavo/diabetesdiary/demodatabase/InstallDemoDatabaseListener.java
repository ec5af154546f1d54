/*
 * Callback through which the install dialog reports a completed demo database install.
 */
package no.garvavo.diabetesdiary.demodatabase;

public interface InstallDemoDatabaseListener {

	void onDemoDatabaseInstallCompleteOk();
}
