/*
 * Steps for assembling a SOAP request: body, credential header, then result.
 */
package no.garvavo.diabetesdiary.diani.data.deployment.request.base;

public interface SoapBuilder {
	void buildBody();
	void buildHeader(String username, String password, String to, String action);
	SoapRequest get();
}
