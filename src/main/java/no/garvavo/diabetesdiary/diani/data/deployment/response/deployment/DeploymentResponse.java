/*
 * Maps the envelope returned for a deployment lookup. Simple XML reads the root s:Envelope, bound
 * to the SOAP 1.2 envelope namespace, and places its single Body element into a
 * DeploymentResponseBody, which leads down to the deployment result.
 */
package no.garvavo.diabetesdiary.diani.data.deployment.response.deployment;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "s:Envelope")
@NamespaceList({@Namespace(prefix = "s", reference = "http://www.w3.org/2003/05/soap-envelope")})
@Order(elements = {"Body"})
public class DeploymentResponse {


    // Optional, so an envelope without a Body still parses and leaves this null. Callers must
    // check it before going deeper.
    @Element(name = "Body", required = false)
    private DeploymentResponseBody deploymentResponseBody;

    public DeploymentResponseBody getDeploymentResponseBody() {
        return this.deploymentResponseBody;
    }

    public DeploymentResponse setDeploymentResponseBody(DeploymentResponseBody deploymentResponseBody) {
        this.deploymentResponseBody = deploymentResponseBody;
        return this;
    }

    @Override
    public String toString() {
        return "DeploymentResponse{" +
                "deploymentResponseBody=" + deploymentResponseBody +
                '}';
    }
}
