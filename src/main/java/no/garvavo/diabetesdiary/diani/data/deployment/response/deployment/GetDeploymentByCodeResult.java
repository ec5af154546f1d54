/*
 * Holds the deployment found for a code: its code, name, version and web service base URL, each
 * read from a child element in the data-contract namespace, plus the xsi nil flag. The fields are
 * plain strings with no parsing or checks, and every one is optional, so a missing element leaves
 * its field null.
 */
package no.garvavo.diabetesdiary.diani.data.deployment.response.deployment;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;

public class GetDeploymentByCodeResult {

    /**
     * Read from the XML Schema instance nil attribute. When the server sends i:nil="true", the
     * result element has no children and every string field below stays null. If the attribute is
     * absent, the primitive keeps its default of false.
     */
    @Namespace(prefix = "i", reference = "http://www.w3.org/2001/XMLSchema-instance")
    @Attribute(name = "nil", required = false)
    private boolean nil;

    @Namespace(reference = "http://schemas.datacontract.org/2004/07/CleverTech.Web.SeniorInspect")
    @Element(name = "Code", required = false)
    private String code;

    @Namespace(reference = "http://schemas.datacontract.org/2004/07/CleverTech.Web.SeniorInspect")
    @Element(name = "Name", required = false)
    private String name;

    @Namespace(reference = "http://schemas.datacontract.org/2004/07/CleverTech.Web.SeniorInspect")
    @Element(name = "Version", required = false)
    private String version;

    /**
     * Kept as the raw string from the response; nothing here validates or normalises it as a URL.
     */
    @Namespace(reference = "http://schemas.datacontract.org/2004/07/CleverTech.Web.SeniorInspect")
    @Element(name = "WebServiceBaseUrl", required = false)
    private String webServiceBaseUrl;


    public boolean isNil() {
        return nil;
    }

    public GetDeploymentByCodeResult setNil(boolean nil) {
        this.nil = nil;
        return this;
    }

    public String getCode() {
        return code;
    }

    public GetDeploymentByCodeResult setCode(String code) {
        this.code = code;
        return this;
    }

    public String getName() {
        return name;
    }

    public GetDeploymentByCodeResult setName(String name) {
        this.name = name;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public GetDeploymentByCodeResult setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getWebServiceBaseUrl() {
        return webServiceBaseUrl;
    }

    public GetDeploymentByCodeResult setWebServiceBaseUrl(String webServiceBaseUrl) {
        this.webServiceBaseUrl = webServiceBaseUrl;
        return this;
    }

    @Override
    public String toString() {
        return "GetDeploymentByCodeResult{" +
                "nil='" + nil + '\'' +
                ", code='" + code + '\'' +
                ", name='" + name + '\'' +
                ", version='" + version + '\'' +
                ", webServiceBaseUrl='" + webServiceBaseUrl + '\'' +
                '}';
    }
}
