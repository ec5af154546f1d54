package no.garvavo.diabetesdiary.record;

import java.io.Serializable;

/**
 * Base class for a record's ID value.
 */
public abstract class RecordID implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized IDs readable after this class is recompiled.
	 */
	private static final long serialVersionUID = -330303717801145755L;
}
