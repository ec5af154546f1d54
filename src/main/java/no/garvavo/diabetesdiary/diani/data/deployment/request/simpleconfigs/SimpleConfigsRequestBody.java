/*
 * Body for GetSimpleConfigs, whose only child is an element in the tempuri.org namespace.
 */
package no.garvavo.diabetesdiary.diani.data.deployment.request.simpleconfigs;

import no.garvavo.diabetesdiary.diani.data.deployment.request.base.RequestBody;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Body")
public class SimpleConfigsRequestBody extends RequestBody {

	@Element(name = "GetSimpleConfigs")
	@Namespace(reference="http://tempuri.org/")
	private String getSimpleConfigs = "";

	public String getGetSimpleConfigs() {
		return getSimpleConfigs;
	}

	public SimpleConfigsRequestBody setGetSimpleConfigs(String getSimpleConfigs) {
		this.getSimpleConfigs = getSimpleConfigs;
		return this;
	}
}
