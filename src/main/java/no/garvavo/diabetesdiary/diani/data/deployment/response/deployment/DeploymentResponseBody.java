/*
 * Holds the contents of the envelope's Body, where the only mapped child is the
 * GetDeploymentByCodeResponse element in its own declared namespace.
 */
package no.garvavo.diabetesdiary.diani.data.deployment.response.deployment;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;

public class DeploymentResponseBody {

    /**
     * Stays null when the Body lacks this element, because required=false lets parsing continue
     * without it.
     */
    @Namespace(reference = "http://tempuri.org/")
    @Element(name = "GetDeploymentByCodeResponse", required = false)
    private GetDeploymentByCodeResponse getDeploymentByCodeResponse;


    public GetDeploymentByCodeResponse getGetDeploymentByCodeResponse() {
        return getDeploymentByCodeResponse;
    }

    public DeploymentResponseBody setGetDeploymentByCodeResponse(GetDeploymentByCodeResponse getDeploymentByCodeResponse) {
        this.getDeploymentByCodeResponse = getDeploymentByCodeResponse;
        return this;
    }

    @Override
    public String toString() {
        return "DeploymentResponseBody{" +
                "getDeploymentByCodeResponse=" + getDeploymentByCodeResponse +
                '}';
    }
}
