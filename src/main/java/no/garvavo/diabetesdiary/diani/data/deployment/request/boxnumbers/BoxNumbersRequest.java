/*
 * Envelope for the GetAvailableBoxNumbers call. The constructor passes the fixed action, endpoint
 * and credentials to SoapRequest, stores the box type, then builds the body from it.
 */
package no.garvavo.diabetesdiary.diani.data.deployment.request.boxnumbers;

import no.garvavo.diabetesdiary.diani.data.deployment.request.base.SoapRequest;

import org.simpleframework.xml.Root;

@Root(name = "s:Envelope")
public class BoxNumbersRequest extends SoapRequest {

	private static final String ACTION = "http://tempuri.org/IUpload/GetAvailableBoxNumbers";
	private String boxType;

	public BoxNumbersRequest(final String username, final String password, final String to, final String boxType) {
		super(ACTION, to, username, password);
		// The box type must be stored before buildBody runs, because buildBody reads it.
		this.boxType = boxType;
		buildBody();
	}

	@Override
	public void buildBody() {
		setRequestBody(new BoxNumbersBody().setBoxTypeCode(new BoxTypeCode().setBoxTypeCode(this.boxType)));
	}

	@Override
	public BoxNumbersRequest get() {
		return this;
	}
}
