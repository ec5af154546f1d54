/*
 * Reads the SOAP header of a reply: an Action and a WS-Security element. Both are optional, so a
 * reply missing either still parses and leaves that field null.
 */
package no.garvavo.diabetesdiary.diani.data.deployment.response.base;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;

public class ResponseHeader {

	/**
	 * Action carries no namespace annotation here, unlike in the request header.
	 */
	@Element(name = "Action", required = false)
	private String action;

	@Element(name = "Security", required = false)
	@Namespace(reference="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd")
	private ResponseSecurity security;


	public String getAction() {
		return action;
	}

	public ResponseHeader setAction(String action) {
		this.action = action;
		return this;
	}

	public ResponseSecurity getSecurity() {
		return security;
	}

	public ResponseHeader setSecurity(ResponseSecurity security) {
		this.security = security;
		return this;
	}
}
