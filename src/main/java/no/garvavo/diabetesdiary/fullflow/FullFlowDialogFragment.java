package no.garvavo.diabetesdiary.fullflow;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.HomeScreenActivity;
import no.garvavo.diabetesdiary.R;

/**
 * Main FullFlow dialog fragment component. Responsible for coordinating the process as well as
 * making accessible to the uploader (hubro client) what it needs to work correctly.
 */
public class FullFlowDialogFragment extends DialogFragment implements FSMStateChangeHandler{

    private FullFlowUploadCommons fullFlowUploadCommons;

    public FullFlowDialogFragment() {
        // Empty constructor is required for DialogFragment
        // Make sure not to add arguments to the constructor, use setArguments instead
    }

    /**
     * Invoked when the DialogFragment is started. When this happens it is set up and then executed
     * the first time. From there and on the FSM is followed to continue upload logic, or in case
     * of failure is caused, it's tracked & stopped.
     */
    @Override
    public void onStart() {
        final Activity activity = getActivity();

        if (fullFlowUploadCommons != null) {
            super.onStart();
            return;
        }

        fullFlowUploadCommons = new FullFlowUploadCommons();

        // Setup encryptor file with database paths
        String sysDbPath = activity.getDatabasePath(DiabetesDiaryApplication.getDatabaseName()).toString();
        String encDbPath = activity.getApplicationInfo().dataDir + "/" +
                FullFlowUploadCommons.sHubroEncryptedDbFile;

        fullFlowUploadCommons.encryptor = new FullFlowFileEncryptor(
                (HomeScreenActivity) activity,
                sysDbPath,
                encDbPath);

        // Set callback set dialog title text
        getDialog().setTitle(fullFlowUploadCommons.hubroStateMachine
                .getCurrentState().getStateDialogTitle((HomeScreenActivity) activity));

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fullFlowUploadCommons.hubroStateMachine.execute(FullFlowDialogFragment.this, getActivity());
            }
        }, 500);

        super.onStart();
    }

    public static FullFlowDialogFragment newInstance(String title) {
        FullFlowDialogFragment frag = new FullFlowDialogFragment();
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(
                R.layout.fullflow_enabler_fragment, null);
        getDialog().setCanceledOnTouchOutside(false);
        setCancelable(false);
        return view;
    }

    /**
     * A change to this STATE, has taken place. According to it's descendants the appropriate GUI
     * changes will be made for the current state.
     * @param state the new current state.
     */
    public void handleStateChange(FullFlowUploadCommons.State state) {
        Dialog dialog = getDialog();

        // In case the user killed the dialog, we don't want to do any UI changes
        if(dialog == null)
            return;
        getDialog().setTitle(state.getStateDialogTitle((HomeScreenActivity) getActivity()));
        if(state instanceof FullFlowUploadCommons.ActionFailedState) {
            getView().findViewById(R.id.spinning_wheel_loader).setVisibility(View.GONE);
            getDialog().setCanceledOnTouchOutside(true);
            setCancelable(true);
        }
        else if(state instanceof FullFlowUploadCommons.KeyExchangeState) {
            // Let's keep a permanent and local username reference
            String generatedUsername = ((FullFlowUploadCommons.UsernameGenerationState)fullFlowUploadCommons.hubroStateMachine
                    .getState(FullFlowUploadCommons.UsernameGenerationState.class)).getGeneratedUsername();

            FullFlowPreferences preferences = new FullFlowPreferences(this.getActivity());
            preferences.setUsername(generatedUsername);
            fullFlowUploadCommons.hubroStateMachine.execute(this, this.getActivity());
        }
        else if(state instanceof FullFlowUploadCommons.SendDatabaseState) {
            String pregenUsername = ((FullFlowUploadCommons.UsernameGenerationState)fullFlowUploadCommons.hubroStateMachine
                    .getState(FullFlowUploadCommons.UsernameGenerationState.class)).getGeneratedUsername();

            // Options menu may change, as we're done here
            this.getActivity().invalidateOptionsMenu();

            getView().findViewById(R.id.spinning_wheel_loader).setVisibility(View.GONE);
            ((TextView) getView().findViewById(R.id.status_message)).setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.status_message)).setText(this.getActivity()
                    .getString(R.string.fullflow_use_your_pregenerated_username) + " " + pregenUsername);

            ((TextView) getView().findViewById(R.id.info_message)).setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.confirm_upload_button)).setVisibility(View.VISIBLE);
            getDialog().setCanceledOnTouchOutside(true);
            setCancelable(true);

            ((TextView) getView().findViewById(R.id.confirm_upload_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getView().findViewById(R.id.spinning_wheel_loader).setVisibility(View.VISIBLE);
                    ((TextView) getView().findViewById(R.id.info_message)).setVisibility(View.GONE);
                    ((TextView) getView().findViewById(R.id.status_message)).setVisibility(View.GONE);
                    ((TextView) getView().findViewById(R.id.confirm_upload_button)).setVisibility(View.GONE);

                    getDialog().setCanceledOnTouchOutside(false);
                    setCancelable(false);
                    fullFlowUploadCommons.hubroStateMachine.execute(FullFlowDialogFragment.this, getActivity());
                }
            });
        }
        else if(state instanceof FullFlowUploadCommons.ActionFinishedState) {
            getView().findViewById(R.id.spinning_wheel_loader).setVisibility(View.GONE);
            ((TextView) getView().findViewById(R.id.info_message)).setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.status_message)).setVisibility(View.GONE);
            ((TextView) getView().findViewById(R.id.confirm_upload_button)).setVisibility(View.VISIBLE);

            ((TextView) getView().findViewById(R.id.info_message)).setText(getActivity().
                    getString(R.string.fullflow_your_db_was_uploaded));
            ((TextView) getView().findViewById(R.id.confirm_upload_button)).setText("OK");
            getDialog().setCanceledOnTouchOutside(true);
            setCancelable(true);

            ((TextView) getView().findViewById(R.id.confirm_upload_button)).setOnClickListener(
                    new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().dismiss();
                }
            });
        }
        else if(state instanceof FullFlowUploadCommons.DbEncryptionState) {
            String symmetricKey = ((FullFlowUploadCommons.KeyExchangeState)fullFlowUploadCommons.hubroStateMachine.getState(
                    FullFlowUploadCommons.KeyExchangeState.class)).getGeneratedKey();
            FullFlowPreferences preferences = new FullFlowPreferences(this.getActivity());
            preferences.setSymmetricKey(symmetricKey);
            fullFlowUploadCommons.hubroStateMachine.execute(this, this.getActivity());
        }
        else if(state instanceof FullFlowUploadCommons.ActionFinishedState) {
            getDialog().setCanceledOnTouchOutside(true);
            setCancelable(true);
        }
        else {
            // General case, continue execution
            fullFlowUploadCommons.hubroStateMachine.execute(this, this.getActivity());
        }
    }
}
