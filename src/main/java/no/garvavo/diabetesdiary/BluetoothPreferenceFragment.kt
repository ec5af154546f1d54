/*
 * Shows the Bluetooth settings screen and keeps its enable checkbox in step with a shared
 * preference, asking for runtime permissions whenever that preference is on. A preference-change
 * listener, active only between onStart and onStop, reacts to the enable key by reloading the
 * checkbox and calling checkPermissionsIfNeeded, which picks the Bluetooth or the location check
 * by API level. Each check does nothing when the permissions are granted, shows a non-cancellable
 * rationale dialog when one is due, or launches one of two result launchers. A denial from either
 * launcher shows a snackbar and writes false to the enable key, which fires the listener again and
 * unchecks the box.
 */
package no.garvavo.diabetesdiary

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.core.content.ContextCompat
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.Preference.OnPreferenceClickListener
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import no.garvavo.diabetesdiary.diani.ui.scan.ScanActivity

class BluetoothPreferenceFragment : PreferenceFragmentCompat() {

    /**
     * Kept in a field so the same instance is passed to register in onStart and to unregister in
     * onStop; changes to any key other than the enable key are ignored.
     */
    private val mSharedPreferenceListener = OnSharedPreferenceChangeListener { preferences, key ->

        if (resources.getString(R.string.bluetooth_pref_enabled_key) == key) {
            val preference = findPreference<CheckBoxPreference>(resources.getString(R.string.bluetooth_pref_enabled_key))!!
            // Notifies dependents before the checked state is reloaded from storage, falling back
            // to the resource default when the key has no stored value.
            preference.notifyDependencyChange(true)
            preference.isChecked = preferences!!.getBoolean(
                key,
                resources.getBoolean(R.bool.bluetooth_pref_enabled_default)
            )
            // Only the on state triggers a permission check. For example, a denial writes false,
            // this listener runs again, the box unchecks, and no new request is made.
            if (preference.isChecked) {
                checkPermissionsIfNeeded()
            }
        }
    }

    /**
     * Created as a property so registration happens while the fragment is constructed; a false
     * result goes to permissionDeniedInfo.
     */
    private val requestLocationPermissionLauncher =
        registerForActivityResult(RequestPermission()) { isGranted: Boolean ->
            if (!isGranted) {
                permissionDeniedInfo()
            }
        }

    private val requestBluetoothPermissionLauncher =
        registerForActivityResult(RequestMultiplePermissions()) { permissions ->
            if (!(permissions[Manifest.permission.BLUETOOTH_CONNECT] == true &&  permissions[Manifest.permission.BLUETOOTH_SCAN] == true)) {
                permissionDeniedInfo()
            }
        }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val app = requireActivity().application as DiabetesDiaryApplication?
        app!!.trackScreenView(
            javaClass.name,
            javaClass.name
        )

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.bluetooth_preferencescreen)
        setupActionBar()


        // The FORA_BLE entry opens ScanActivity; returning true marks the click as handled.
        val preference = findPreference<Preference>("FORA_BLE")!!
        preference.onPreferenceClickListener =
            OnPreferenceClickListener {
                startActivity(
                    Intent(
                        activity,
                        ScanActivity::class.java
                    )
                )
                true
            }
    }

    override fun onStart() {
        super.onStart()
        PreferenceManager.getDefaultSharedPreferences(requireActivity())
            .registerOnSharedPreferenceChangeListener(mSharedPreferenceListener)
    }

    override fun onStop() {
        super.onStop()
        PreferenceManager.getDefaultSharedPreferences(requireActivity())
            .unregisterOnSharedPreferenceChangeListener(mSharedPreferenceListener)
    }

    /**
     * Set up the [android.app.ActionBar], if the activity has one.
     */
    private fun setupActionBar() {
        val actionBar = requireActivity().actionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Also switches the feature off: the false written here reaches the listener while the
     * fragment is started and unchecks the box.
     */
    private fun permissionDeniedInfo() {
        Snackbar.make(
            requireView(),
            R.string.permission_not_granted,
            BaseTransientBottomBar.LENGTH_SHORT
        ).show()
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
            .putBoolean(
                getString(R.string.bluetooth_pref_enabled_key),
                false
            ).apply()
    }

    private fun checkBluetoothPermissions() {
        // The order matters: if both permissions are granted nothing happens; if a rationale is
        // due for either one, the dialog explains first; otherwise the request goes straight to
        // the launcher.
        when {
            ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.BLUETOOTH_SCAN
                    ) == PackageManager.PERMISSION_GRANTED -> {
            }
            shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT) ||
                    shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN) -> {
                showInContextUI(
                    R.string.bluetooth_permission_title,
                    R.string.bluetooth_permission_message
                )
            }
            else -> {
                requestBluetoothPermissionLauncher.launch(
                    arrayOf(Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                )
            }
        }
    }

    private fun checkLocationPermission() {
        // Uses the same three-way order as checkBluetoothPermissions, but for fine location alone.
        when {
            ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED -> {
            }
            shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) -> {
                showInContextUI(
                    R.string.location_permission_title,
                    R.string.location_permission_message
                )
            }
            else -> {
                requestLocationPermissionLauncher.launch(
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so the user has to press OK, and OK requests the
     * permissions.
     */
    private fun showInContextUI(title: Int, message: Int) {
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setNeutralButton(android.R.string.ok) { _, _ ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    requestBluetoothPermissionLauncher.launch(
                        arrayOf(Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                    )
                } else {
                    requestLocationPermissionLauncher.launch(
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                }
            }
            .create()
            .show()
    }

    private fun checkPermissionsIfNeeded() {
        when  {
            // API level S and higher needs the Bluetooth runtime permissions, M up to S needs fine
            // location, and below M nothing is requested.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                checkBluetoothPermissions()
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                checkLocationPermission()
            }
            else -> {
            }
        }
    }
}
