package no.garvavo.diabetesdiary.diani.data.deployment.response.error.data;

import org.simpleframework.xml.Element;

/**
 * SOAP 1.2 fault code: a Value such as "s:Sender" and an optional Subcode with its own Value, e.g.
 * "a:InvalidSecurity".
 */
public class Code {

    @Element(name = "Value", required = false)
    private String value;

    @Element(name = "Subcode", required = false)
    private Code subcode;

    public String getValue() {
        return value;
    }

    public Code setValue(String value) {
        this.value = value;
        return this;
    }

    public Code getSubcode() {
        return subcode;
    }

    public Code setSubcode(Code subcode) {
        this.subcode = subcode;
        return this;
    }

    @Override
    public String toString() {
        return "Code{" +
                "value='" + value + '\'' +
                ", subcode=" + subcode +
                '}';
    }
}
