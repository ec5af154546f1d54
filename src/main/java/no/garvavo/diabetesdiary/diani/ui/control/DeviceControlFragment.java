/*
 * A screen for bonding and connecting one Bluetooth device, which the hosting activity passes in
 * its "DEVICE" extra. The buttons delegate to the view model. An observer on the view model's live
 * device redraws the bond and connection state. Reaching the bonded state reveals the done button
 * and saves the device. Done saves again and returns to the home screen.
 */
package no.garvavo.diabetesdiary.diani.ui.control;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import no.garvavo.diabetesdiary.HomeScreenActivity;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.databinding.DianiFragmentDeviceControlBinding;
import no.garvavo.diabetesdiary.diani.bluetooth.base.BaseBluetoothDevice;
import no.garvavo.diabetesdiary.diani.bluetooth.enums.ConnectionState;

import timber.log.Timber;

public class DeviceControlFragment extends Fragment {
    private DianiFragmentDeviceControlBinding binding;

    private DeviceControlViewModel mViewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The binding is inflated without attaching to the container, because the fragment
        // framework attaches the returned root.
        binding = DianiFragmentDeviceControlBinding.inflate(inflater, container, false);
        binding.bondBtn.setOnClickListener(this::bondClick);
        binding.connectBtn.setOnClickListener(this::connectClick);
        binding.doneFab.setOnClickListener(this::doneClick);

        return binding.getRoot();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Scoped to this fragment, so the view model survives configuration changes and is cleared
        // when the fragment is destroyed.
        mViewModel = new ViewModelProvider(this).get(DeviceControlViewModel.class);
        Intent intent = getActivity().getIntent();
        if (intent != null) {
            BluetoothDevice device = intent.getParcelableExtra("DEVICE");
            if (device != null) {
                // The device is handed to the view model before getDevice is observed. The name
                // and address are shown straight from the raw device.
                mViewModel.setDevice(device);

                binding.deviceNameTv.setText(device.getName());
                binding.deviceAddressTv.setText(device.getAddress());
            }
        }
        // getDevice must run here before any button can call saveToPreferences, which reads the
        // field this call fills. The view lifecycle owner detaches the observer when the view is
        // destroyed.
        mViewModel.getDevice().observe(getViewLifecycleOwner(), deviceObserver);
    }

    public Observer<BaseBluetoothDevice> deviceObserver = device -> {
        Timber.i("deviceObserver");
        if (device != null) {
            // Each emission redraws both states. A null device is only logged.
            setBondState(device.getBluetoothDevice().getBondState());
            setConnectionState(device.getConnectionState());
        } else {
            Timber.e("deviceObserver: Device is null");
        }
    };

    public void bondClick(View v) {
        mViewModel.bondDevice();
    }

    public void connectClick(View v) {
        mViewModel.connect();
    }

    /**
     * Saves the device again even if the bonded state already saved it, then returns to home with
     * CLEAR_TOP and closes this activity.
     */
    public void doneClick(View v) {
        mViewModel.saveToPreferences();

        Intent intent = new Intent(getActivity(), HomeScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Maps the platform bond constant to a label. Only BOND_BONDED also reveals the done button,
     * and any unlisted value shows the unknown label.
     */
    private void setBondState(int bondState) {
        String bondStateText;
        switch (bondState) {
            case BluetoothDevice.BOND_NONE: {
                bondStateText = getString(R.string.bond_state_none);
                break;
            }
            case BluetoothDevice.BOND_BONDING: {
                bondStateText = getString(R.string.bond_state_bonding);
                break;
            }
            case BluetoothDevice.BOND_BONDED: {
                bondStateText = getString(R.string.bond_state_bonded);
                showDoneButton();
                break;
            }
            default: {
                bondStateText = getString(R.string.bond_state_unknown);
                break;
            }
        }
        binding.bondStateTv.setText(bondStateText);
    }

    /**
     * Each listed state shows its own enum name, and any other constant shows DISCONNECTED. A null
     * state would throw in the switch.
     */
    private void setConnectionState(ConnectionState connectionState) {
        switch (connectionState){
            case CONNECTING: {
                binding.connectStateTv.setText(connectionState.name());
                break;
            }
            case CONNECTED: {
                binding.connectStateTv.setText(connectionState.name());
                break;
            }
            case DISCONNECTING: {
                binding.connectStateTv.setText(connectionState.name());
                break;
            }
            case DISCONNECTED: {
                binding.connectStateTv.setText(connectionState.name());
                break;
            }
            default:{
                binding.connectStateTv.setText(ConnectionState.DISCONNECTED.name());
                break;
            }
        }
    }

    /**
     * Saving here writes the device to preferences as soon as bonding succeeds, even if Done is
     * never tapped, and again on every bonded emission.
     */
    private void showDoneButton() {
        binding.doneFab.show();
        mViewModel.saveToPreferences();
    }
}
