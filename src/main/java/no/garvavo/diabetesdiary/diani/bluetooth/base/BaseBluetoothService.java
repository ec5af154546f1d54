package no.garvavo.diabetesdiary.diani.bluetooth.base;

import android.app.Service;

/**
 * Base of the services that wait for the saved meter and download its readings.
 */
public abstract class BaseBluetoothService extends Service {
}
