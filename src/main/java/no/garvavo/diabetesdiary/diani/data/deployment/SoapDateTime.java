/*
 * Holds a timestamp as two XML elements, the DateTime text and OffsetMinutes, in the System
 * data-contract namespace with prefix b, written in that order by Simple XML. Callers set the two
 * either separately through the fluent setters or together from an OffsetDateTime.
 */
package no.garvavo.diabetesdiary.diani.data.deployment;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Order;
import org.threeten.bp.OffsetDateTime;
import org.threeten.bp.format.DateTimeFormatter;

@NamespaceList({
		@Namespace(prefix="b", reference="http://schemas.datacontract.org/2004/07/System"),
})
@Order(elements={"DateTime", "OffsetMinutes"})
public class SoapDateTime {

	@Element(name = "DateTime")
	@Namespace(reference="http://schemas.datacontract.org/2004/07/System")
	private String dateTime;

	@Element(name = "OffsetMinutes")
	@Namespace(reference="http://schemas.datacontract.org/2004/07/System")
	private int offsetMinutes;

	public String getDateTime() {
		return dateTime;
	}

	public SoapDateTime setDateTime(String dateTime) {
		this.dateTime = dateTime;
		return this;
	}

	public int getOffsetMinutes() {
		return offsetMinutes;
	}

	public SoapDateTime setOffsetMinutes(int offsetMinutes) {
		this.offsetMinutes = offsetMinutes;
		return this;
	}

	public SoapDateTime setDateTime(OffsetDateTime time) {
		this.dateTime = time.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
		// Offset seconds become whole minutes by integer division: +02:00 is 7200 s, giving 120,
		// and -05:30 gives -330. The formatted string carries the same offset as well.
		this.offsetMinutes = time.getOffset().getTotalSeconds() / 60;
		return this;
	}

	@Override
	public String toString() {
		return "SoapDateTime{" +
				"dateTime='" + dateTime + '\'' +
				", offsetMinutes=" + offsetMinutes +
				'}';
	}
}
