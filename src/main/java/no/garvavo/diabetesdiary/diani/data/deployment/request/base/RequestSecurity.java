package no.garvavo.diabetesdiary.diani.data.deployment.request.base;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;

/**
 * WS-Security header content: a UsernameToken with the password in plain text (the transport is
 * HTTPS).
 */
public class RequestSecurity {

	@Element(name = "UsernameToken")
	@Namespace(reference = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd")
	private UsernameToken usernameToken;

	public UsernameToken getUsernameToken() {
		return usernameToken;
	}

	public RequestSecurity setUsernameToken(UsernameToken usernameToken) {
		this.usernameToken = usernameToken;
		return this;
	}

	public static class UsernameToken {
		@Element(name = "Username")
		@Namespace(reference = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd")
		private String username;

		@Element(name = "Password")
		@Namespace(reference = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd")
		private String password;

		public String getUsername() {
			return username;
		}

		public UsernameToken setUsername(String username) {
			this.username = username;
			return this;
		}

		public String getPassword() {
			return password;
		}

		public UsernameToken setPassword(String password) {
			this.password = password;
			return this;
		}
	}
}
