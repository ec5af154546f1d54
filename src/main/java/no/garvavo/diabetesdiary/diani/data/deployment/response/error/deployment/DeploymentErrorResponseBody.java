/*
 * Holds the Body of a deployment error envelope. The only mapped child is Fault in the SOAP 1.1
 * envelope namespace, read into a DeploymentFault and null when absent, so callers must check it
 * before reading fault fields.
 */
package no.garvavo.diabetesdiary.diani.data.deployment.response.error.deployment;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;

public class DeploymentErrorResponseBody {
    @Namespace(prefix = "s", reference = "http://schemas.xmlsoap.org/soap/envelope/")
    @Element(name = "Fault", required = false)
    private DeploymentFault deploymentFault;

    public DeploymentFault getDeploymentFault() {
        return deploymentFault;
    }

    public DeploymentErrorResponseBody setDeploymentFault(DeploymentFault deploymentFault) {
        this.deploymentFault = deploymentFault;
        return this;
    }

    @Override
    public String toString() {
        return "DeploymentErrorResponseBody{" +
                "deploymentFault=" + deploymentFault +
                '}';
    }
}
