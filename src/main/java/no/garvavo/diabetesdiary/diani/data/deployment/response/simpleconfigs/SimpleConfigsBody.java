/*
 * Middle layer of the SOAP reply mapping: SimpleConfigsSoapResponse holds this as its Body, and
 * this holds the GetSimpleConfigsResponse that carries the key/value list.
 */
package no.garvavo.diabetesdiary.diani.data.deployment.response.simpleconfigs;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;

public class SimpleConfigsBody {
    /**
     * Marked optional, so a Body without this element still parses and getResponse then returns
     * null.
     */
    @Element(name = "GetSimpleConfigsResponse", required = false)
    @Namespace(reference = "http://tempuri.org/")
    private GetSimpleConfigsResponse response;

    public GetSimpleConfigsResponse getResponse() {
        return response;
    }

    public SimpleConfigsBody setResponse(GetSimpleConfigsResponse response) {
        this.response = response;
        return this;
    }

    @Override
    public String toString() {
        return "SimpleConfigsBody{" +
                "response=" + response +
                '}';
    }
}
