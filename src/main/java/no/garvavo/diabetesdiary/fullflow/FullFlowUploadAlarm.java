/*
 * Alarm receiver that fires about every 25 hours. On each alarm it resets the shared failure count
 * and tries an automatic upload, enabling the connectivity receiver when none starts. It then
 * schedules the next alarm.
 */
package no.garvavo.diabetesdiary.fullflow;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.TimeUnit;

public class FullFlowUploadAlarm extends BroadcastReceiver {

	public final static int DEFAULT_ALARM_TIMEOUT_HOURS = 25;
	
	public FullFlowUploadAlarm() {
		super();
	}
	
	public FullFlowUploadAlarm(Context context, Bundle extras) {
		super();
		// Constructing with a context schedules the first alarm; extras is not read.
		setAlarm(context);
	}
	
	private void setAlarm(Context context) {
		if (context == null) {
			return;
		}
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, FullFlowUploadAlarm.class);
		// Request code 0 and the same explicit intent yield the same PendingIntent each time, so
		// cancel drops any earlier alarm and only the new one-shot, device-waking alarm remains.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
		am.cancel(pi);
		
		am.set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + TimeUnit.HOURS.toMillis(DEFAULT_ALARM_TIMEOUT_HOURS),
                pi);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		FullFlowSilentUpload.uploaderAttempts = 0;
		
		if (! new FullFlowSilentUpload(context).doAutomaticUpload(context)) {
			FullFlowConnectivityReceiver.enableReceiver(context);
		}
		
		setAlarm(context);
	}

}
