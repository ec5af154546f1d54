/*
 * Envelope for the GetSimpleConfigs call, which sends no parameters. The constructor hands the
 * fixed action, endpoint and credentials to SoapRequest, then buildBody installs a body with no
 * parameters.
 */
package no.garvavo.diabetesdiary.diani.data.deployment.request.simpleconfigs;

import no.garvavo.diabetesdiary.diani.data.deployment.request.base.SoapRequest;

import org.simpleframework.xml.Root;

@Root(name = "s:Envelope")
public class SimpleConfigsRequest extends SoapRequest {

	private static final String ACTION = "http://tempuri.org/IUpload/GetSimpleConfigs";

	public SimpleConfigsRequest(final String username, final String password, final String to) {
		super(ACTION, to, username, password);
		buildBody();
	}

	@Override
	public void buildBody() {
		setRequestBody(new SimpleConfigsRequestBody());
	}

	@Override
	public SimpleConfigsRequest get() {
		return this;
	}
}
