/*
 * Wraps an optional BoxTypeCode element; with a null code the element is left out.
 */
package no.garvavo.diabetesdiary.diani.data.deployment.request.boxnumbers;

import org.simpleframework.xml.Element;

public class BoxTypeCode {

	@Element(name = "BoxTypeCode", required = false)
	private String code;

	public String getBoxTypeCode() {
		return code;
	}

	public BoxTypeCode setBoxTypeCode(String code) {
		this.code = code;
		return this;
	}
}
