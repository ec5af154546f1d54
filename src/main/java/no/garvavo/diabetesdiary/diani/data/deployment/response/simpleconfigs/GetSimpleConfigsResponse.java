/*
 * Holds the key/value list that the Simple XML framework reads from a GetSimpleConfigsResult
 * element. SimpleConfigsBody nests it inside the SOAP Body, and each entry is a
 * KeyValueOfstringstring.
 */
package no.garvavo.diabetesdiary.diani.data.deployment.response.simpleconfigs;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;

public class GetSimpleConfigsResponse {

    /**
     * Each child of GetSimpleConfigsResult becomes one list entry, in document order, and the
     * namespace prefixes b and i are declared for these children.
     */
    @ElementList(name = "GetSimpleConfigsResult")
    @NamespaceList({
            @Namespace(prefix = "b", reference = "http://schemas.microsoft.com/2003/10/Serialization/Arrays"),
            @Namespace(prefix = "i", reference = "http://www.w3.org/2001/XMLSchema-instance")})
    private List<KeyValueOfstringstring> values;

    public List<KeyValueOfstringstring> getValues() {
        return values;
    }

    /**
     * Returns this so that setter calls can be chained, as in every class of this response
     * mapping.
     */
    public GetSimpleConfigsResponse setValues(List<KeyValueOfstringstring> values) {
        this.values = values;
        return this;
    }

    @Override
    public String toString() {
        return "GetSimpleConfigsResponse{" +
                "values=" + values +
                '}';
    }
}
