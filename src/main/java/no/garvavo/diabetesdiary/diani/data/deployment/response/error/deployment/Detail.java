/*
 * Wraps the fault detail element around a single ExceptionDetail. Both DataFault and
 * DeploymentFault use it, so a change here affects both fault paths.
 */
package no.garvavo.diabetesdiary.diani.data.deployment.response.error.deployment;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;

public class Detail {

    /**
     * Declares a default namespace for the exception detail and the i prefix for XML Schema
     * instance attributes inside it.
     */
    @NamespaceList({
            @Namespace(reference = "http://schemas.datacontract.org/2004/07/System.ServiceModel"),
            @Namespace(prefix = "i", reference = "http://www.w3.org/2001/XMLSchema-instance")})
    @Element(name = "ExceptionDetail", required = false)
    private ExceptionDetail exceptionDetail;


    public ExceptionDetail getExceptionDetail() {
        return exceptionDetail;
    }

    public Detail setExceptionDetail(ExceptionDetail exceptionDetail) {
        this.exceptionDetail = exceptionDetail;
        return this;
    }

    @Override
    public String toString() {
        return "Detail{" +
                "exceptionDetail=" + exceptionDetail +
                '}';
    }
}
