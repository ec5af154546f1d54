/*
 * Unchecked base exception for database errors, with nested subclasses naming each failure so
 * callers can catch one case or all of them as DBException. Only CursorInvalidException carries a
 * message; the other subclasses are thrown without one.
 */
package no.garvavo.diabetesdiary.database;

public class DBException extends RuntimeException {

	private static final long serialVersionUID = -2547374088513598710L;

	public DBException() {
		super();
	}
	
	public DBException(String msg) {
		super(msg);
	}

	public static class NotOpenException extends DBException {
		private static final long serialVersionUID = -7999327390465465277L;
	}
	
	public static class TooLongStringException extends DBException {
		private static final long serialVersionUID = 5030259297854324264L;
	}
	
	public static class TypeUnhandledException extends DBException {
		private static final long serialVersionUID = -2187171717156128295L;
	}
	
	public static class NegativeValueException extends DBException {
		private static final long serialVersionUID = -7447461899232560033L;
	}
	
	public static class CursorInvalidException extends DBException {
		private static final long serialVersionUID = -1491524500025909625L;
		/**
		 * Thrown by ExternalFormatDatabase.createRecord when a column it reads is missing from the
		 * cursor.
		 */
		public CursorInvalidException(String msg) {
			super(msg);
		}
	}
	
	public static class InvalidRecordIDException extends DBException {
		private static final long serialVersionUID = -5200303019332160780L;
	}

}
