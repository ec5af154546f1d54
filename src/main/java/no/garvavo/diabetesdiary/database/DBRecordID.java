/*
 * Identifies a stored record by its table name and row ID. Two IDs are equal exactly when both
 * parts match, and hashCode combines the same two parts, so IDs work as hash keys.
 */
package no.garvavo.diabetesdiary.database;

import no.garvavo.diabetesdiary.record.RecordID;

public class DBRecordID extends RecordID {

	private static final long serialVersionUID = -4597256996148678331L;

	public final String mTableName;
	public final long mRowID;


	public DBRecordID(final String tableName,final long rowId) {
		mTableName=tableName;
		mRowID=rowId;
	}

	public DBRecordID(final DBRecordID id) {
		mTableName=id.mTableName;
		mRowID=id.mRowID;
	}

	@Override
	public final boolean equals(Object o) {
		if (this==o) return true;
		if (!(o instanceof DBRecordID)) return false;
		final DBRecordID r=(DBRecordID)o;
		return (this.mRowID==r.mRowID && this.mTableName.equals(r.mTableName));
	}

	@Override
	public final int hashCode() {
		// Uses the usual 31-multiplier combination of the name's hash and the row ID folded from
		// 64 to 32 bits.
		int res=17;
		res=31*res+(mTableName==null?0:mTableName.hashCode());
		res=31*res+(int)(mRowID ^ (mRowID >>> 32)); // same as Long.hashCode()
		return res;
	}

	@Override
	public String toString() {
		return "DBRecordID, tableName = "+mTableName+", row id = "+mRowID;
	}

}
