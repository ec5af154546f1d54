/*
 * Maps a SOAP Fault element that may arrive in either of two shapes. The first group of fields
 * holds Code, Reason, Node, Role and DataDetail. The second holds the SOAP 1.1 children faultcode,
 * faultstring and detail. Every element is optional, so the group that is absent stays null, and
 * callers must check both groups to find the error text.
 */
package no.garvavo.diabetesdiary.diani.data.deployment.response.error.data;

import no.garvavo.diabetesdiary.diani.data.deployment.response.error.deployment.Detail;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;

@Element(name = "Fault")
public class DataFault {


    /**
     * These five elements are read with the s prefix, which is bound to the SOAP 1.1 envelope
     * namespace.
     */
    @Namespace(prefix = "s", reference = "http://schemas.xmlsoap.org/soap/envelope/")
    @Element(name = "Code", required = false)
    private Code code;

    @Namespace(prefix = "s", reference = "http://schemas.xmlsoap.org/soap/envelope/")
    @Element(name = "Reason", required = false)
    private Reason reason;

    @Namespace(prefix = "s", reference = "http://schemas.xmlsoap.org/soap/envelope/")
    @Element(name = "Node", required = false)
    private String node;

    @Namespace(prefix = "s", reference = "http://schemas.xmlsoap.org/soap/envelope/")
    @Element(name = "Role", required = false)
    private String role;

    @Namespace(prefix = "s", reference = "http://schemas.xmlsoap.org/soap/envelope/")
    @Element(name = "DataDetail", required = false)
    private DataDetail dataDetail;


    /**
     * Lowercase faultcode, faultstring and detail are the SOAP 1.1 fault children, and they carry
     * no namespace annotation of their own.
     */
    @Element(name = "faultcode", required = false)
    private String faultCode;

    @Element(name = "faultstring", required = false)
    private String faultString;

    /**
     * Typed with the deployment package's Detail, so the exception detail is parsed the same way
     * as in DeploymentFault.
     */
    @Element(name = "detail", required = false)
    private Detail detail;


    public String getFaultCode() {
        return faultCode;
    }

    public DataFault setFaultCode(String faultCode) {
        this.faultCode = faultCode;
        return this;
    }

    public String getFaultString() {
        return faultString;
    }

    public DataFault setFaultString(String faultString) {
        this.faultString = faultString;
        return this;
    }

    public Detail getDetail() {
        return detail;
    }

    public DataFault setDetail(Detail detail) {
        this.detail = detail;
        return this;
    }

    public Code getCode() {
        return code;
    }

    public DataFault setCode(Code code) {
        this.code = code;
        return this;
    }

    public Reason getReason() {
        return reason;
    }

    public DataFault setReason(Reason reason) {
        this.reason = reason;
        return this;
    }

    public String getNode() {
        return node;
    }

    public DataFault setNode(String node) {
        this.node = node;
        return this;
    }

    public String getRole() {
        return role;
    }

    public DataFault setRole(String role) {
        this.role = role;
        return this;
    }

    public DataDetail getDataDetail() {
        return dataDetail;
    }

    public DataFault setDataDetail(DataDetail dataDetail) {
        this.dataDetail = dataDetail;
        return this;
    }

    /**
     * Prints both field groups, so the received shape shows its values and the other group appears
     * as null.
     */
    @Override
    public String toString() {
        return "DataFault{" +
                "code=" + code +
                ", reason=" + reason +
                ", node='" + node + '\'' +
                ", role='" + role + '\'' +
                ", dataDetail=" + dataDetail +
                ", faultCode='" + faultCode + '\'' +
                ", faultString='" + faultString + '\'' +
                ", detail=" + detail +
                '}';
    }
}
