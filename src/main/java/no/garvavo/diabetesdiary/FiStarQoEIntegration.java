/*
 * Picks the QoE metering object for the app. It uses the shared BasicMetered instance when QoE is
 * switched on and the current time is before a fixed cutoff, and a NullMetered otherwise. In both
 * cases it points the object at the app's log service component.
 */
package no.garvavo.diabetesdiary;

import com.miderix.qoe.BasicMetered;
import com.miderix.qoe.Metered;
import com.miderix.qoe.NullMetered;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class FiStarQoEIntegration {

	public static final String APP_TAG = "Norway-DiabetesDiary-Android";

	public static Metered getMetered(DiabetesDiaryApplication app) {

		Metered metered;
		if (isEnabled(app))
			metered = BasicMetered.getInstance();
		else
			metered = new NullMetered();

		metered.setLogServiceComponentName("no.garvavo.diabetesdiary", "com.miderix.qoe.LogService");

		return metered;
	}

	private static boolean isEnabled(DiabetesDiaryApplication app) {
		if (app.isFiStarQoEEnabled()) {
			Calendar now = Calendar.getInstance();
			Calendar liveDate = new GregorianCalendar();
			liveDate.set(2015, 9, 1, 0, 0, 0);
			return now.before(liveDate);
		} else {
			return false;
		}
	}

}
