package no.garvavo.diabetesdiary.diani.data.deployment.response.base;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * SOAP envelope of a reply; the subclass maps the Body. Parts this class does not map are skipped.
 */
@Root(name = "Envelope", strict = false)
public abstract class SoapResponse {

	@Element(name = "Header", required = false)
	private ResponseHeader header;

	public ResponseHeader getHeader() {
		return header;
	}

	public SoapResponse setHeader(ResponseHeader header) {
		this.header = header;
		return this;
	}
}
