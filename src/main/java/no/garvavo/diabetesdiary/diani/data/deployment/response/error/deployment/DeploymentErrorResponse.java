/*
 * Envelope model for deployment errors. It extends SoapResponse and maps one optional Body
 * element, which has no namespace annotation on the field, into a DeploymentErrorResponseBody
 * whose Fault carries the fault code, text and detail.
 */
package no.garvavo.diabetesdiary.diani.data.deployment.response.error.deployment;

import no.garvavo.diabetesdiary.diani.data.deployment.response.base.SoapResponse;

import org.simpleframework.xml.Element;

public class DeploymentErrorResponse extends SoapResponse {

    @Element(name = "Body", required = false)
    private DeploymentErrorResponseBody errorResponseBody;

    public DeploymentErrorResponseBody getErrorResponseBody() {
        return this.errorResponseBody;
    }

    public DeploymentErrorResponse setErrorResponseBody(DeploymentErrorResponseBody errorResponseBody) {
        this.errorResponseBody = errorResponseBody;
        return this;
    }

    @Override
    public String toString() {
        return "DeploymentErrorResponse{" +
                "errorResponseBody=" + errorResponseBody +
                '}';
    }
}
