/*
 * Standalone SOAP envelope for GetDeploymentByCode. It declares prefix s for the SOAP envelope
 * namespace and places Body in it, with no header, action or credentials, unlike the SoapRequest
 * subclasses.
 */
package no.garvavo.diabetesdiary.diani.data.deployment.request.demployment;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "s:Envelope")
@NamespaceList({
		@Namespace(prefix="s", reference="http://schemas.xmlsoap.org/soap/envelope/")
})
@Order(elements="Body")
public class DeploymentRequest {

	@Element(name = "Body")
	@Namespace(reference="http://schemas.xmlsoap.org/soap/envelope/")
	private DeploymentBody deploymentBody;

	public DeploymentBody getDeploymentBody() {
		return deploymentBody;
	}

	public DeploymentRequest setDeploymentBody(DeploymentBody deploymentBody) {
		this.deploymentBody = deploymentBody;
		return this;
	}
}
