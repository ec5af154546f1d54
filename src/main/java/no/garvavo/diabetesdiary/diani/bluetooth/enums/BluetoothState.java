/*
 * Three states for the local Bluetooth side: idle, scanning, or switched off.
 */
package no.garvavo.diabetesdiary.diani.bluetooth.enums;

public enum BluetoothState {
    IDLE,
    SCANNING,
    OFF
}
