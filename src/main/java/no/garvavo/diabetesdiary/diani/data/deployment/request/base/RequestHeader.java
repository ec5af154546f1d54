/*
 * Maps the SOAP header of an outgoing request: a WS-Addressing Action and To, plus a WS-Security
 * element, each in its own namespace. The setters return this, so a header can be built in one
 * chained expression.
 */
package no.garvavo.diabetesdiary.diani.data.deployment.request.base;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Header")
public class RequestHeader {

	/**
	 * Simple XML treats all three elements as required, since none gives required = false.
	 */
	@Element(name = "Action")
	@Namespace(reference="http://www.w3.org/2005/08/addressing")
	private String action;

	@Element(name = "Security")
	@Namespace(reference="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd")
	private RequestSecurity security;

	@Element(name = "To")
	@Namespace(reference="http://www.w3.org/2005/08/addressing")
	private String to;


	public String getAction() {
		return action;
	}

	public RequestHeader setAction(String action) {
		this.action = action;
		return this;
	}

	public String getTo() {
		return to;
	}

	public RequestHeader setTo(String to) {
		this.to = to;
		return this;
	}

	public RequestSecurity getSecurity() {
		return security;
	}

	public RequestHeader setSecurity(RequestSecurity security) {
		this.security = security;
		return this;
	}
}
