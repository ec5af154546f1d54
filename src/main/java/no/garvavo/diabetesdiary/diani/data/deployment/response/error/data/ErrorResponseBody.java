/*
 * Holds the Body of an error envelope. Its only mapped child is the SOAP Fault element, read into
 * a DataFault and left null when the Body has no Fault.
 */
package no.garvavo.diabetesdiary.diani.data.deployment.response.error.data;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;

public class ErrorResponseBody {

    @Namespace(prefix = "s", reference = "http://schemas.xmlsoap.org/soap/envelope/")
    @Element(name = "Fault", required = false)
    private DataFault dataFault;

    public DataFault getDataFault() {
        return dataFault;
    }

    public ErrorResponseBody setDataFault(DataFault dataFault) {
        this.dataFault = dataFault;
        return this;
    }

    @Override
    public String toString() {
        return "ErrorResponseBody{" +
                "dataFault=" + dataFault +
                '}';
    }
}
