/*
 * Maps a SOAP 1.1 style fault with faultcode, faultstring and detail children, all optional and
 * null when missing. The detail element is parsed into Detail, which reaches the server's
 * exception message, type and stack trace through ExceptionDetail.
 */
package no.garvavo.diabetesdiary.diani.data.deployment.response.error.deployment;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;

/**
 * These type-level annotations name the element Fault and declare prefix a for the SOAP 1.1
 * envelope namespace. The field that holds this type in DeploymentErrorResponseBody also sets its
 * own namespace.
 */
@Element(name = "Fault")
@Namespace(prefix = "a", reference = "http://schemas.xmlsoap.org/soap/envelope/")
public class DeploymentFault {


    @Element(name = "faultcode", required = false)
    private String faultCode;

    @Element(name = "faultstring", required = false)
    private String faultString;

    @Element(name = "detail", required = false)
    private Detail detail;


    public String getFaultCode() {
        return faultCode;
    }

    public DeploymentFault setFaultCode(String faultCode) {
        this.faultCode = faultCode;
        return this;
    }

    public String getFaultString() {
        return faultString;
    }

    public DeploymentFault setFaultString(String faultString) {
        this.faultString = faultString;
        return this;
    }

    public Detail getDetail() {
        return detail;
    }

    public DeploymentFault setDetail(Detail detail) {
        this.detail = detail;
        return this;
    }

    @Override
    public String toString() {
        return "DeploymentFault{" +
                "faultCode=" + faultCode +
                ", faultString=" + faultString +
                ", detail=" + detail +
                '}';
    }
}
