/*
 * Wraps the operation's result element. It carries no data of its own and only holds
 * GetDeploymentByCodeResult, the step between the Body and the deployment fields.
 */
package no.garvavo.diabetesdiary.diani.data.deployment.response.deployment;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;

public class GetDeploymentByCodeResponse {

    /**
     * Declares two prefixes on the result element: a for the data-contract namespace its child
     * fields use, and i for XML Schema instance, which the result's nil attribute belongs to.
     */
    @NamespaceList({
            @Namespace(prefix = "a", reference = "http://schemas.datacontract.org/2004/07/CleverTech.Web.SeniorInspect"),
            @Namespace(prefix = "i", reference = "http://www.w3.org/2001/XMLSchema-instance")})
    @Element(name = "GetDeploymentByCodeResult", required = false)
    private GetDeploymentByCodeResult getDeploymentByCodeResult;

    public GetDeploymentByCodeResult getGetDeploymentByCodeResult() {
        return getDeploymentByCodeResult;
    }

    public GetDeploymentByCodeResponse setGetDeploymentByCodeResult(GetDeploymentByCodeResult getDeploymentByCodeResult) {
        this.getDeploymentByCodeResult = getDeploymentByCodeResult;
        return this;
    }

    @Override
    public String toString() {
        return "GetDeploymentByCodeResponse{" +
                "getDeploymentByCodeResult=" + getDeploymentByCodeResult +
                '}';
    }
}
