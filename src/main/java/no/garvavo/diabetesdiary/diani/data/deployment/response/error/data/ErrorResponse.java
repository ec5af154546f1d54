/*
 * Envelope model for error replies. It extends SoapResponse and adds one mapped field: the Body in
 * the SOAP 1.1 envelope namespace, which holds an ErrorResponseBody that leads to the fault.
 */
package no.garvavo.diabetesdiary.diani.data.deployment.response.error.data;

import no.garvavo.diabetesdiary.diani.data.deployment.response.base.SoapResponse;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;

public class ErrorResponse extends SoapResponse {

    @Namespace(prefix = "s", reference = "http://schemas.xmlsoap.org/soap/envelope/")
    @Element(name = "Body", required = false)
    private ErrorResponseBody errorResponseBody;

    public ErrorResponseBody getErrorResponseBody() {
        return this.errorResponseBody;
    }

    public ErrorResponse setErrorResponseBody(ErrorResponseBody errorResponseBody) {
        this.errorResponseBody = errorResponseBody;
        return this;
    }

    @Override
    public String toString() {
        return "ErrorResponse{" +
                "errorResponseBody=" + errorResponseBody +
                '}';
    }
}
