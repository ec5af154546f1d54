/*
 * Holds the integer written as the required code child; if unset, it serialises as 0.
 */
package no.garvavo.diabetesdiary.diani.data.deployment.request.demployment;

import org.simpleframework.xml.Element;

public class DeploymentCode {

	@Element(name = "code")
	private int code;

	public int getCode() {
		return code;
	}

	public DeploymentCode setCode(int code) {
		this.code = code;
		return this;
	}
}
