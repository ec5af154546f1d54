/*
 * Lists the Bluetooth devices that ScanViewModel reports during a scan, one row per distinct
 * address, and opens DeviceControlActivity for the tapped row. The view model's device LiveData
 * feeds addDevice, and its state LiveData drives the progress bar and the button label. The
 * devices list and the adapter's rows grow together, so a row's position indexes its device. A
 * scan starts by itself only on a fresh launch.
 */
package no.garvavo.diabetesdiary.diani.ui.scan;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.List;

import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.diani.bluetooth.enums.BluetoothState;
import no.garvavo.diabetesdiary.diani.ui.control.DeviceControlActivity;

/**
 * Lists the named Bluetooth devices found by a scan. Choosing one opens the device control screen
 * for it.
 */
public class ScanActivity extends AppCompatActivity {
    /**
     * Parallel to the adapter's rows, so index i in both refers to the same device; always add to
     * both together.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ScanViewModel viewModel;
    private Button scanButton;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diani_activity_scan);
        scanButton = findViewById(R.id.scan_button);
        progressBar = findViewById(R.id.scan_progress);
        ListView list = findViewById(R.id.device_list);
        // The rows are plain strings, so the click handler takes the device from devices by
        // position.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> openDevice(devices.get(position)));

        viewModel = new ViewModelProvider(this).get(ScanViewModel.class);
        viewModel.getDevice().observe(this, this::addDevice);
        viewModel.getBluetoothState().observe(this, this::showState);
        scanButton.setOnClickListener(v -> {
            // Progress bar visibility stands in for the scan state, because showState sets it from
            // SCANNING.
            if (progressBar.getVisibility() == View.VISIBLE) {
                viewModel.stopScan();
            } else {
                viewModel.startScan();
            }
        });
        // Not restarted on recreation, since the view model survives and keeps its own scan state.
        if (savedInstanceState == null) {
            viewModel.startScan();
        }
    }

    private void addDevice(BluetoothDevice device) {
        // Linear search by address, so a device reported again adds no second row.
        for (BluetoothDevice known : devices) {
            if (known.getAddress().equals(device.getAddress())) {
                return;
            }
        }
        devices.add(device);
        adapter.add(getString(R.string.scan_device_item, device.getName(), device.getAddress()));
    }

    private void showState(BluetoothState state) {
        // Every state other than SCANNING gets the idle look.
        boolean scanning = state == BluetoothState.SCANNING;
        // INVISIBLE keeps the bar's space in the layout, so the list does not shift when a scan
        // starts or stops.
        progressBar.setVisibility(scanning ? View.VISIBLE : View.INVISIBLE);
        scanButton.setText(scanning ? R.string.scan_stop : R.string.scan_start);
    }

    private void openDevice(BluetoothDevice device) {
        // The scan is stopped first so that it does not keep running under the next screen.
        viewModel.stopScan();
        Intent intent = new Intent(this, DeviceControlActivity.class);
        // BluetoothDevice is Parcelable, so the whole object travels in the intent under "DEVICE".
        intent.putExtra("DEVICE", device);
        startActivity(intent);
    }
}
