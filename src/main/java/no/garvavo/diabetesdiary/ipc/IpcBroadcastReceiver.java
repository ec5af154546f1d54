/*
 * Starts this package's IpcService for every broadcast it receives, whatever the action or extras.
 */
package no.garvavo.diabetesdiary.ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IpcBroadcastReceiver extends BroadcastReceiver {
 @Override

 public void onReceive(Context context, Intent intent) {
 Log.d("IpcBroadcastReceiver", "Broadcast Detected, starting IPC service.");
 Intent iipc = new Intent(context, IpcService.class);
 context.startService(iipc);
 }
}
