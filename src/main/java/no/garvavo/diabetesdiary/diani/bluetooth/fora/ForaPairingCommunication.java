package no.garvavo.diabetesdiary.diani.bluetooth.fora;

import android.bluetooth.BluetoothDevice;

import no.garvavo.diabetesdiary.diani.bluetooth.base.ForaDevice;
import no.garvavo.diabetesdiary.diani.bluetooth.enums.ConnectionState;

import timber.log.Timber;

/**
 * This class is a 'state machine' for pairing with a device.
 * It synchronizes the device time if needed and then turns the device off.
 */
public abstract class ForaPairingCommunication extends ForaDevice {


    public ForaPairingCommunication(BluetoothDevice bluetoothDevice) {
        super(bluetoothDevice);
    }

    @Override
    public void manageResponse(byte[] response) {
        byte[] command = null;
        if (response.length < 8) {
            Timber.w("Response is not in valid format. Length=%s", response.length);
            Timber.w("Waiting for next");
            buffer = addTwoByteArrays(buffer, response);
            Timber.i("Buffer.length=%s", buffer.length);
            if (buffer.length == 8) {
                response = buffer.clone();
            } else {
                return;
            }

        } else if (response.length > 8) {
            command = oldCommand.clone();
            buffer = new byte[0];
        }

        if (!validateResponse(response)) {
            command = oldCommand.clone();
            response[1] = 0;
        }
        buffer = new byte[0];

        switch (response[1]) {
            // If device is waiting for command (After choosing a mode or pause)
            case 35:
                if (isTimeDifferent(response)) {
                    command = setTimeCommand();
                } else {
                    command = turnDeviceOffCommand();
                }
                break;
            case 84:
                command = readTimeCommand();
                break;
            // ACK Device is turned off. To wake it up press any button on the device keypad.
            case 80:
                Timber.i("Device turned off");
                setConnectionState(ConnectionState.DISCONNECTING);
                disconnect();
                break;
            // ACK Date is set
            case 51:
                setDeviceTime(getDateTime(response));
                command = turnDeviceOffCommand();
                break;
            default:
                Timber.d("Unknown ACK byte = 0x%2x", response[1]);
        }
        if (command != null) {
            oldCommand = command.clone();
            sendCommand(command);
        }
    }
}
