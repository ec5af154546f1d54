package no.garvavo.diabetesdiary.diani.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import no.garvavo.diabetesdiary.diani.util.DianiUtils;

/**
 * The alarm of a missing-carbs reminder on devices without JobScheduler: shows the notification.
 */
public class ShowCarbNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DianiUtils.createCarbNotification();
    }
}
