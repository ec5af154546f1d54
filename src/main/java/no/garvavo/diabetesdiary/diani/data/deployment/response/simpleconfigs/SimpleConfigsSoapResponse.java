/*
 * Top of the reply mapping for the simple configs call: it adds a Body element to the SoapResponse
 * base, leading through SimpleConfigsBody to the key/value list.
 */
package no.garvavo.diabetesdiary.diani.data.deployment.response.simpleconfigs;

import no.garvavo.diabetesdiary.diani.data.deployment.response.base.SoapResponse;

import org.simpleframework.xml.Element;

public class SimpleConfigsSoapResponse extends SoapResponse {

    /**
     * Optional, so when the reply has no Body element, getBody returns null.
     */
    @Element(name = "Body", required = false)
    private SimpleConfigsBody body;

    public SimpleConfigsBody getBody() {
        return body;
    }

    public SimpleConfigsSoapResponse setBody(SimpleConfigsBody body) {
        this.body = body;
        return this;
    }

    @Override
    public String toString() {
        return "SimpleConfigsSoapResponse{" +
                "body=" + body +
                '}';
    }
}
