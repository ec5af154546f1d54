/*
 * Maps the request Body, whose single child GetAvailableBoxNumbers in the tempuri.org namespace
 * carries the box type code; BoxNumbersRequest builds it in buildBody.
 */
package no.garvavo.diabetesdiary.diani.data.deployment.request.boxnumbers;

import no.garvavo.diabetesdiary.diani.data.deployment.request.base.RequestBody;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Body")
public class BoxNumbersBody extends RequestBody {

	@Element(name = "GetAvailableBoxNumbers")
	@Namespace(reference="http://tempuri.org/")
	private BoxTypeCode boxTypeCode;

	public BoxTypeCode getBoxTypeCode() {
		return boxTypeCode;
	}

	public BoxNumbersBody setBoxTypeCode(BoxTypeCode boxTypeCode) {
		this.boxTypeCode = boxTypeCode;
		return this;
	}
}
