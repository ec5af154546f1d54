/*
 * Maps the Security header of a reply with Simple XML. Because the roots are not strict, other
 * elements are skipped, and a missing Timestamp, Created or Expires leaves its field null.
 */
package no.garvavo.diabetesdiary.diani.data.deployment.response.base;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * WS-Security header of a reply; only its Timestamp is read.
 */
@Root(name = "Security", strict = false)
public class ResponseSecurity {

	@Element(name = "Timestamp", required = false)
	private Timestamp timestamp;

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public ResponseSecurity setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
		return this;
	}

	@Root(name = "Timestamp", strict = false)
	public static class Timestamp {
		/**
		 * Created and Expires keep their raw text; nothing here parses them as times.
		 */
		@Element(name = "Created", required = false)
		private String created;

		@Element(name = "Expires", required = false)
		private String expires;

		public String getCreated() {
			return created;
		}

		public String getExpires() {
			return expires;
		}
	}
}
