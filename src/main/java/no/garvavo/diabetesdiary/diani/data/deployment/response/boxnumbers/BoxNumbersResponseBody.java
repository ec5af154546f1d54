/*
 * Reads the reply Body for GetAvailableBoxNumbers. Its single optional child in the tempuri.org
 * namespace wraps the result list, and it stays null when the reply omits it.
 */
package no.garvavo.diabetesdiary.diani.data.deployment.response.boxnumbers;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;

public class BoxNumbersResponseBody {

	@Element(name = "GetAvailableBoxNumbersResponse", required = false)
	@Namespace(reference="http://tempuri.org/")
	private GetAvailableBoxNumbersResponse getAvailableBoxNumbersResponse;


	public GetAvailableBoxNumbersResponse getGetAvailableBoxNumbersResponse() {
		return getAvailableBoxNumbersResponse;
	}

	public BoxNumbersResponseBody setGetAvailableBoxNumbersResponse(GetAvailableBoxNumbersResponse getAvailableBoxNumbersResponse) {
		this.getAvailableBoxNumbersResponse = getAvailableBoxNumbersResponse;
		return this;
	}

	/**
	 * Nests the inner object's toString, so logging the whole response shows the box numbers.
	 */
	@Override
	public String toString() {
		return "BoxNumbersResponseBody{" +
				"getAvailableBoxNumbersResponse=" + getAvailableBoxNumbersResponse +
				'}';
	}
}
