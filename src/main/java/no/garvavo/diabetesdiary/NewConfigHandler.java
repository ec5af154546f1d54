/*
 * Asks the user to confirm a fetched configuration and then applies it as a chain of steps.
 * onNewConfig shows ConfirmNewConfigDialogFragment, which keeps the Config in its arguments and
 * fills the dialog from it. On Yes, the fragment builds a new Config carrying the Bluetooth
 * checkbox state and enters acceptConfiguration at the initial state. acceptConfiguration runs one
 * step per call and then calls itself with the next step. It stops at the end state, or when a
 * dialog or pairing must finish first; the dialog buttons then re-enter it at the step after. The
 * steps run in order: write preferences, try project activation, show an "applied" toast, offer
 * Bluetooth pairing, start pairing.
 */
package no.garvavo.diabetesdiary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import no.garvavo.diabetesdiary.statsTools.OnClickDialogListenerStats;

public class NewConfigHandler {

    private static final String TAG = LogUtils.makeLogTag("NewConfigHandler");

    /**
     * Step codes for acceptConfiguration. The two negative values are stop codes: END finishes the
     * chain, and WAITING_FOR_DIALOG halts the automatic recursion because a dialog button or the
     * pairing flow decides what comes next.
     */
    private static final int ACCEPT_CONFIG_END = -1;
    private static final int ACCEPT_CONFIG_WAITING_FOR_DIALOG = -2;
    private static final int ACCEPT_CONFIG_INITIAL = 0;
    private static final int ACCEPT_CONFIG_TRY_ENABLE_PROJECT = 1;
    private static final int ACCEPT_CONFIG_SHOW_CONFIG_APPLIED = 2;
    private static final int ACCEPT_CONFIG_ASK_PAIR_BLUETOOTH = 3;
    private static final int ACCEPT_CONFIG_DO_PAIR_BLUETOOTH = 4;

    /**
     * Entry point for a fetched result; nothing is written to preferences until the user presses
     * Yes in the confirm dialog.
     */
    public static void onNewConfig(FragmentActivity activity,
                                   FetchConfigClient.Result result) {
        // Show a dialog to ask the user if he really
        // wants to change these settings
        ConfirmNewConfigDialogFragment.newInstance(result)
                .show(activity.getSupportFragmentManager(), "confirm");

    }

    public static class ConfirmNewConfigDialogFragment extends DialogFragment {

        /**
         * Only the Config from the result is kept. It is serialized into the fragment arguments,
         * so it is still available when the fragment is recreated and when the buttons are pressed
         * later.
         */
        public static ConfirmNewConfigDialogFragment newInstance(FetchConfigClient.Result result) {
            ConfirmNewConfigDialogFragment frag = new ConfirmNewConfigDialogFragment();
            Bundle b = new Bundle();
            b.putSerializable("config", result.getConfig());
            frag.setArguments(b);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.new_config_dialog_title);

            final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_new_config, null);

            // Each optional section is filled only when its field is set. The Bluetooth section
            // shows only when enableBluetooth is true, and the project section only when
            // enableProject is non-empty; otherwise its header and field are hidden. A null or
            // empty activationCode leaves the layout's text as it is.
            final FetchConfigClient.Config config = (FetchConfigClient.Config) getArguments().getSerializable("config");
            if (config.activationCode != null && !"".equals(config.activationCode)) {
                ((TextView) view.findViewById(R.id.activation_code)).setText(config.activationCode);
            }
            // The checkbox label is built from a format string that includes bluetoothAddress, so
            // the user sees which adapter will be used.
            if (config.enableBluetooth != null && config.enableBluetooth) {
                ((CheckBox) view.findViewById(R.id.enable_bluetooth)).setChecked(config.enableBluetooth);
                ((CheckBox) view.findViewById(R.id.enable_bluetooth)).setText(
                        getResources().getString(R.string.new_config_connect_to_a_bluetooth_adapter, config.bluetoothAddress));
            } else {
                view.findViewById(R.id.enable_bluetooth_header).setVisibility(View.GONE);
                view.findViewById(R.id.enable_bluetooth).setVisibility(View.GONE);
            }
            if (config.enableProject != null && !"".equals(config.enableProject)) {
                ((TextView) view.findViewById(R.id.enable_research_project)).setText(config.enableProject);
            } else {
                view.findViewById(R.id.enable_research_project_header).setVisibility(View.GONE);
                view.findViewById(R.id.enable_research_project).setVisibility(View.GONE);
            }


            builder.setView(view);


            // Yes reads the config back from the arguments rather than using the outer local. It
            // then sets enableBluetooth from the checkbox on a new Config, so enableBluetooth is
            // never null on the chain started here; the applied step relies on that when it
            // unboxes the value.
            builder.setPositiveButton(R.string.yes, new OnClickDialogListenerStats((DiabetesDiaryApplication)getActivity().getApplication(), getClass().getSimpleName(), "NewCOnfig") {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            FetchConfigClient.Config config = (FetchConfigClient.Config) getArguments().getSerializable("config");
                                            FetchConfigClient.Config updatedConfig = new FetchConfigClient.Config(config);
                                            // Update what the user did in the dialog
                                            updatedConfig.enableBluetooth =
                                                    ((CheckBox) view.findViewById(R.id.enable_bluetooth)).isChecked();

                                            NewConfigHandler.acceptConfiguration(getActivity(), ACCEPT_CONFIG_INITIAL, updatedConfig);
                                        }
                                    }
            );
            builder.setNegativeButton(R.string.no, new OnClickDialogListenerStats((DiabetesDiaryApplication)getActivity().getApplication(), getClass().getSimpleName(), "NoNewConfig") {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }
            );
            return builder.create();
        }
    }

    /**
     * Writes the value only when it is a String or a Boolean. Null and any other type leave the
     * key untouched, so a field missing from the config keeps the earlier preference instead of
     * clearing it.
     */
    private static void putPrefIfNotNull(SharedPreferences.Editor editor, String key, Object value) {
        if (value != null) {
            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            }
        }
    }

    /**
     * Runs the step named by readyToContinue and chooses nextState. Dialog callbacks re-enter with
     * the step to resume at, which is why activity and config are final: the anonymous listeners
     * capture them.
     */
    private static void acceptConfiguration(final FragmentActivity activity,
                                            final int readyToContinue,
                                            final FetchConfigClient.Config config) {
        int nextState = ACCEPT_CONFIG_END;
        switch (readyToContinue) {
            case ACCEPT_CONFIG_INITIAL:
                // Write the config to shared preferences
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = sharedPref.edit();

                // Some keys are fixed strings and some come from resources. adapterPin is the key
                // that PairingActivity reads to show the pairing code.
                putPrefIfNotNull(editor, "projectUrl", config.projectURL);
                putPrefIfNotNull(editor, "projectSupport", config.projectSupport);

                putPrefIfNotNull(editor, activity.getResources().getString(R.string.pref_kitid_key),
                        config.kitId);

                putPrefIfNotNull(editor, activity.getResources().getString(R.string.bluetooth_pref_enabled_key),
                        config.enableBluetooth);
                putPrefIfNotNull(editor, "serviceName", config.serviceName);
                putPrefIfNotNull(editor, "adapterPin", config.servicePIN);

                // We want the preferences to take effect now, as they change what is
                // displayed in the next methods
                editor.commit();

                nextState = ACCEPT_CONFIG_TRY_ENABLE_PROJECT;
                break;
            case ACCEPT_CONFIG_TRY_ENABLE_PROJECT:

                // A null enableProject skips activation and goes straight on to the "applied"
                // toast and the Bluetooth offer.
                if (config.enableProject != null) {
                    ResearchProjectEnabler.ProjectStatus projectStatus =
                            ResearchProjectEnabler.tryActivationCodeFromServer(activity, config.enableProject);
                    // tryActivationCodeFromServer is called on the current thread, and its status
                    // picks the path. Only NOW_ACTIVATED pauses the chain on a dialog; every other
                    // status, including NO_SUCH_PROJECT, goes straight on to the applied step.
                    switch (projectStatus) {
                        case NO_SUCH_PROJECT:
                            Log.d(TAG, "Unknown project to activate [" + config.enableProject + "]");
                            nextState = ACCEPT_CONFIG_SHOW_CONFIG_APPLIED;
                            break;
                        case NOW_ACTIVATED:
                            int alertMsg = ResearchProjectEnabler.getDialogMsgForNowActivated(config.enableProject);
                            AlertDialog.Builder builderSuccess = new AlertDialog.Builder(activity);
                            builderSuccess.setMessage(alertMsg);
                            // The dialog is not cancelable, so the chain can only resume through
                            // OK. A dismissed dialog would leave it stopped in the waiting state.
                            builderSuccess.setCancelable(false);
                            builderSuccess.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    acceptConfiguration(activity, ACCEPT_CONFIG_SHOW_CONFIG_APPLIED, config);
                                }
                            });
                            builderSuccess.show();
                            nextState = ACCEPT_CONFIG_WAITING_FOR_DIALOG;
                            break;
                        default:
                            nextState = ACCEPT_CONFIG_SHOW_CONFIG_APPLIED;
                            break;
                    }
                } else {
                    nextState = ACCEPT_CONFIG_SHOW_CONFIG_APPLIED;
                }
                break;
            case ACCEPT_CONFIG_SHOW_CONFIG_APPLIED:
                // Tell the user the config was applied before
                // asking whether to pair the device now

                Toast.makeText(activity, activity.getResources().getText(R.string.new_config_applied), Toast.LENGTH_SHORT).show();

                // enableBluetooth is unboxed here. It is non-null because the Yes handler always
                // sets it before the chain starts.
                if (config.enableBluetooth) {
                    // Enabled bluetooth, ask to pair
                    nextState = ACCEPT_CONFIG_ASK_PAIR_BLUETOOTH;
                } else {
                    nextState = ACCEPT_CONFIG_END;
                }
                break;
            case ACCEPT_CONFIG_ASK_PAIR_BLUETOOTH:
                final AlertDialog.Builder builderSetupBT = new AlertDialog.Builder(activity);
                builderSetupBT.setMessage(R.string.new_config_do_you_want_to_pair_now);
                builderSetupBT.setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                acceptConfiguration(activity, ACCEPT_CONFIG_DO_PAIR_BLUETOOTH, config);
                            }
                        });
                // No dismisses the dialog and re-enters with END. END has no case, so that call
                // passes through the switch with nextState still END and returns without doing
                // anything.
                builderSetupBT.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                                acceptConfiguration(activity, ACCEPT_CONFIG_END, config);
                            }
                        }
                );
                builderSetupBT.show();
                nextState = ACCEPT_CONFIG_WAITING_FOR_DIALOG;
                break;
            // Pairing is handed to PairingHandlerFragment and the chain stops here; nothing in
            // this class runs after it.
            case ACCEPT_CONFIG_DO_PAIR_BLUETOOTH:
                PairingHandlerFragment.startPairing(activity);
                nextState = ACCEPT_CONFIG_WAITING_FOR_DIALOG;
                break;
        }

        // Continue executing step by step, without having to call the method
        // every time to go to the next step
        if (nextState != ACCEPT_CONFIG_END && nextState != ACCEPT_CONFIG_WAITING_FOR_DIALOG) {
            // Example: with enableProject null and enableBluetooth false, one click runs INITIAL,
            // then TRY_ENABLE_PROJECT, then SHOW_CONFIG_APPLIED, which sets END, all as nested
            // calls. A dialog step instead returns WAITING and the recursion unwinds.
            acceptConfiguration(activity, nextState, config);
        }
    }

}
