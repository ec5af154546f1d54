/*
 * Reply to GetAvailableBoxNumbers, adding an optional Body element to what SoapResponse maps.
 * Callers reach the numbers through getBody, getGetAvailableBoxNumbersResponse, then
 * getBoxNumbers, and each of these can return null.
 */
package no.garvavo.diabetesdiary.diani.data.deployment.response.boxnumbers;

import no.garvavo.diabetesdiary.diani.data.deployment.response.base.SoapResponse;

import org.simpleframework.xml.Element;

public class BoxNumbersSoapResponse extends SoapResponse {

	@Element(name = "Body", required = false)
	private BoxNumbersResponseBody body;

	public BoxNumbersResponseBody getBody() {
		return body;
	}

	public BoxNumbersSoapResponse setBody(BoxNumbersResponseBody body) {
		this.body = body;
		return this;
	}

	@Override
	public String toString() {
		return "BoxNumbersSoapResponse{" +
				"body=" + body +
				'}';
	}
}
