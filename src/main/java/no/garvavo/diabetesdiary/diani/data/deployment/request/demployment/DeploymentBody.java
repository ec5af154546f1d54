/*
 * Maps the request Body holding one GetDeploymentByCode element in the tempuri.org namespace,
 * whose content is the numeric code; unlike the other bodies, it does not extend RequestBody.
 */
package no.garvavo.diabetesdiary.diani.data.deployment.request.demployment;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Body")
public class DeploymentBody {
	@Element(name = "GetDeploymentByCode")
	@Namespace(reference="http://tempuri.org/")
	private DeploymentCode deploymentCode;

	public DeploymentCode getDeploymentCode() {
		return deploymentCode;
	}

	public DeploymentBody setDeploymentCode(DeploymentCode deploymentCode) {
		this.deploymentCode = deploymentCode;
		return this;
	}
}
