/*
 * Builds plain-text crash reports with CRLF line endings: a common header of title, date, app
 * version and the git_sha string resource, followed by a message body. CrashDetector uses
 * createUncaughtExceptionReport for crashes, and createANRMessage followed by createReport for
 * ANRs.
 */
package no.garvavo.diabetesdiary.crashdetector;

import android.app.ActivityManager;
import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import no.garvavo.diabetesdiary.R;

public class CrashReportBuilder {

	public static String createReport(Context ctx, String title, String message) {
		if (ctx == null || title == null || message == null) {
			throw new NullPointerException();
		}

		Date date = new Date();
		DateFormat format = DateFormat.getDateTimeInstance();
		String packageName = ctx.getPackageName();

		// Kept when the package lookup fails with any exception, so the report is still built.
		String version = "<not found>";
		try {
			version = ctx.getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (Exception e) {
		}

		String titlePart = title + "\r\n";
		String datePart = "Date: " + format.format(date) + "\r\n";
		String versionPart = "DiabetesDiary version: " + version + "\r\n";
		String gitCommitPart = "Git commit: " + ctx.getString(R.string.git_sha) + "\r\n";
		String messagePart = message + "\r\n";

		// Layout: a fixed first line, a blank line, the header lines, another blank line, then the
		// message.
		String report = "NEW ERROR REPORT\r\n\r\n" + titlePart + datePart + versionPart + gitCommitPart + "\r\n" + messagePart;

		return report;
	}

	public static String createANRMessage(ActivityManager.ProcessErrorStateInfo errorInfo) {
		if (errorInfo == null)
			throw new NullPointerException();

		StringBuilder sb = new StringBuilder();
		// Each null string field is written as "(null)", so a missing field never drops its line.
		sb.append("processName: ").append(errorInfo.processName != null ? errorInfo.processName : "(null)").append("\r\n");

		sb.append("shortMsg: ").append(errorInfo.shortMsg != null ? errorInfo.shortMsg : "(null)").append("\r\n");

		sb.append("longMsg: ").append(errorInfo.longMsg != null ? errorInfo.longMsg : "(null)").append("\r\n");

		sb.append("stacktrace: ").append(errorInfo.stackTrace != null ? errorInfo.stackTrace : "(null)").append("\r\n");

		sb.append("tag: ").append(errorInfo.tag != null ? errorInfo.tag : "(null)").append("\r\n");

		sb.append("Condition: ").append(errorInfo.condition).append("\r\n");

		// Stacks of all live threads at the moment of the call, not only the unresponsive one, so
		// the main thread is included even though the call comes from the detector's polling
		// thread.
		Map<Thread, StackTraceElement[]> allStack = Thread.getAllStackTraces();
		sb.append("Full stacktrace:\r\n");
		for (Thread key : allStack.keySet()) {
			sb.append("\r\nThread: ").append(key.getName()).append("\r\n");

			for (StackTraceElement elm : allStack.get(key)) {
				sb.append(elm.toString() != null ? elm.toString() : "(elm.toString() null)");
				sb.append("\r\n");
			}
		}
		sb.append("\r\n");

		return sb.toString();
	}

	public static String createUncaughtExceptionReport(Context ctx, Thread thread, Throwable ex) {
		String title = "Uncaught exception from Thread '" + thread.getName() + "'";
		String message = createUncaughtExceptionMessage(ex);

		return createReport(ctx, title, message);
	}

	private static String createUncaughtExceptionMessage(Throwable ex) {
		StringWriter sw = new StringWriter();

		sw.write(ex.toString());
		ex.printStackTrace(new PrintWriter(sw));
		// Line breaks become CRLF to match the header, e.g. "a\nb" becomes "a\r\nb".
		return sw.toString().replace("\n", "\r\n");
	}
}
