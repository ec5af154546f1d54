package no.garvavo.diabetesdiary.fullflow;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Main receiver for FullFlow feature connectivity changes. On a connectivity change, this receiver
 * disables itself and triggers the FullFlowUploadCommons feature via FullFlowSilentUpload class.
 */
public class FullFlowConnectivityReceiver extends BroadcastReceiver {

    /**
     * Quick check if action is connectivity and call doAutomaticUpload function if true.
     * @param context the app context.
     * @param intent the intent which trigged the receiver.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            // Prevent a BroadcastReceiver to run more than once
            disableReceiver(context);

            // Start the full flow silent upload
            FullFlowSilentUpload silentUpload = new FullFlowSilentUpload(context);
            silentUpload.doAutomaticUpload(context);
        }
    }

    /**
     * Enables this receiver.
     * @param context the app context.
     */
    public static void enableReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, FullFlowConnectivityReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Disables this receiver.
     * @param context the app context.
     */
    public static void disableReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, FullFlowConnectivityReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
