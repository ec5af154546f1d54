/*
 * Holds the box numbers returned by the service.
 */
package no.garvavo.diabetesdiary.diani.data.deployment.response.boxnumbers;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;

public class GetAvailableBoxNumbersResponse {
	/**
	 * GetAvailableBoxNumbersResult is the wrapping element, and each child entry is parsed as a
	 * Long; the declared b and i prefixes cover the array and schema-instance namespaces. A
	 * missing element leaves the list null, not empty.
	 */
	@ElementList(required = false, name = "GetAvailableBoxNumbersResult")
	@NamespaceList({
			@Namespace(prefix="b", reference="http://schemas.microsoft.com/2003/10/Serialization/Arrays"),
			@Namespace(prefix="i", reference="http://www.w3.org/2001/XMLSchema-instance")
	})
	private List<Long> boxNumbers;

	public List<Long> getBoxNumbers() {
		return boxNumbers;
	}

	public GetAvailableBoxNumbersResponse setBoxNumbers(List<Long> boxNumbers) {
		this.boxNumbers = boxNumbers;
		return this;
	}

	@Override
	public String toString() {
		return "GetAvailableBoxNumbersResponse{" +
				"boxNumbers=" + boxNumbers +
				'}';
	}
}
