/*
 * One configuration entry: Simple XML fills key and value from the Key and Value child elements,
 * and GetSimpleConfigsResponse keeps a list of these entries.
 */
package no.garvavo.diabetesdiary.diani.data.deployment.response.simpleconfigs;

import org.simpleframework.xml.Element;

public class KeyValueOfstringstring {
    /**
     * Both elements keep the annotation's default required setting, unlike the Body and response
     * elements, which are marked optional.
     */
    @Element(name = "Key")
    private String key;

    @Element(name = "Value")
    private String value;

    public String getKey() {
        return key;
    }

    public KeyValueOfstringstring setKey(String key) {
        this.key = key;
        return this;
    }

    public String getValue() {
        return value;
    }

    public KeyValueOfstringstring setValue(String value) {
        this.value = value;
        return this;
    }

    @Override
    public String toString() {
        return "KeyValueOfstringstring{" +
                "key='" + key + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
