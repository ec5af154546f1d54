/*
 * Builds the request envelope that Simple XML writes out: the constructor fills the header with
 * the action, the destination address and a username token, and the body is set later through
 * setRequestBody. Header and Body are written in that order, both in the SOAP 1.2 envelope
 * namespace, with the s and a prefixes declared on the root element. Subclasses supply buildBody
 * and get.
 */
package no.garvavo.diabetesdiary.diani.data.deployment.request.base;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Order;

/**
 * SOAP 1.2 envelope for the upload service: a WS-Addressing and WS-Security header and the body that
 * the subclass builds.
 */
@NamespaceList({
		@Namespace(prefix = "s", reference = "http://www.w3.org/2003/05/soap-envelope"),
		@Namespace(prefix = "a", reference = "http://www.w3.org/2005/08/addressing")
})
@Order(elements = {"Header", "Body"})
public abstract class SoapRequest implements SoapBuilder {

	// The field's namespace is the one bound to the s prefix above, so the element is written as
	// s:Header.
	@Element(name = "Header")
	@Namespace(reference = "http://www.w3.org/2003/05/soap-envelope")
	private RequestHeader header;

	@Element(name = "Body")
	@Namespace(reference = "http://www.w3.org/2003/05/soap-envelope")
	private RequestBody body;

	protected SoapRequest(String action, String to, String username, String password) {
		// The argument order differs from the constructor's: here username and password come
		// first, then to and action.
		buildHeader(username, password, to, action);
	}

	public RequestHeader getHeader() {
		return header;
	}

	public RequestBody getRequestBody() {
		return body;
	}

	public void setRequestBody(RequestBody body) {
		this.body = body;
	}

	@Override
	public void buildHeader(String username, String password, String to, String action) {
		// Calling this again replaces the whole header rather than changing parts of it.
		header = new RequestHeader()
				.setAction(action)
				.setSecurity(new RequestSecurity().setUsernameToken(
						new RequestSecurity.UsernameToken().setUsername(username).setPassword(password)))
				.setTo(to);
	}

	@Override
	public abstract void buildBody();

	@Override
	public abstract SoapRequest get();
}
