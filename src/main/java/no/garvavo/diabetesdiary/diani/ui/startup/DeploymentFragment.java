/*
 * First onboarding step. A checkbox switches between a deployment code field and a web-service
 * address field, and Next checks whichever is shown. An address is checked locally, stored with
 * SoapConstants.PREFIX on the shared LoginViewModel, and leads straight to LoginFragment. A code
 * becomes a call on the io scheduler whose result is handled on the activity's main-thread
 * scheduler. Only a result with a non-empty web-service base URL moves on, and failures show on
 * the code field through StartupActivity.showError.
 */
package no.garvavo.diabetesdiary.diani.ui.startup;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.diani.data.deployment.SoapConstants;
import no.garvavo.diabetesdiary.diani.data.deployment.response.deployment.GetDeploymentByCodeResult;
import no.garvavo.diabetesdiary.diani.util.DianiUtils;

/**
 * First onboarding step: the deployment code, which the deployment service turns into the
 * web-service address, or that address entered by hand.
 */
public class DeploymentFragment extends Fragment {
    private LoginViewModel viewModel;
    /**
     * The host activity must implement OnFragmentInteractionListener, or the cast in onViewCreated
     * throws ClassCastException.
     */
    private OnFragmentInteractionListener listener;
    /**
     * Holds the code lookup so onDestroyView can dispose it.
     */
    private Disposable request;

    private TextInputLayout codeLayout, urlLayout;
    private EditText codeText, urlText;
    private CheckBox useUrl;
    private View progress, next;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.diani_fragment_startup_code, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        viewModel = new ViewModelProvider(requireActivity()).get(LoginViewModel.class);
        listener = (OnFragmentInteractionListener) requireActivity();
        codeLayout = view.findViewById(R.id.startup_code_layout);
        urlLayout = view.findViewById(R.id.startup_url_layout);
        codeText = view.findViewById(R.id.startup_code);
        urlText = view.findViewById(R.id.startup_url);
        useUrl = view.findViewById(R.id.startup_use_url);
        progress = view.findViewById(R.id.startup_progress);
        next = view.findViewById(R.id.startup_next);

        // Only the visible field matters, because onNext reads the checkbox to choose which branch
        // runs.
        useUrl.setOnCheckedChangeListener((button, checked) -> {
            codeLayout.setVisibility(checked ? View.GONE : View.VISIBLE);
            urlLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
        });
        next.setOnClickListener(v -> onNext());
    }

    private void onNext() {
        // Errors from an earlier attempt are cleared, so only the current one shows.
        codeLayout.setError(null);
        urlLayout.setError(null);
        if (useUrl.isChecked()) {
            // The address is entered without its scheme; the services are reached over HTTPS.
            String url = urlText.getText().toString().trim();
            // Invalid text stops here with a field error, and no state on the ViewModel changes.
            if (!DianiUtils.isValidUrl(url)) {
                urlLayout.setError(getString(R.string.startup_url_invalid));
                return;
            }
            viewModel.setDeploymentUrl(SoapConstants.PREFIX + url);
            // The address branch makes no network call and goes straight to the login step.
            listener.showNextFragment(new LoginFragment());
            return;
        }

        // Building the call can throw NumberFormatException, for example for the code "12a". That
        // happens before any request starts and becomes a field error.
        Observable<GetDeploymentByCodeResult> call;
        try {
            call = viewModel.getDeploymentUrl(codeText.getText().toString().trim());
        } catch (NumberFormatException e) {
            codeLayout.setError(getString(R.string.startup_code_not_number));
            return;
        }
        final StartupActivity activity = (StartupActivity) requireActivity();
        // Next stays disabled while the lookup runs, so it cannot be started twice.
        showProgress(true);
        request = call.subscribeOn(Schedulers.io())
                .observeOn(activity.mainThread())
                .subscribe(result -> {
                    showProgress(false);
                    // A null result, a nil element or an empty base URL all count as an unknown
                    // code and keep the user on this step.
                    if (result == null || result.isNil() || TextUtils.isEmpty(result.getWebServiceBaseUrl())) {
                        codeLayout.setError(getString(R.string.startup_code_unknown));
                    } else {
                        listener.showNextFragment(new LoginFragment());
                    }
                }, error -> {
                    showProgress(false);
                    // When the fault carries server exception detail, showError opens the server
                    // error screen and sets no field error.
                    activity.showError(error, codeLayout, R.string.startup_connection_error);
                });
    }

    private void showProgress(boolean show) {
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
        // Next is enabled again whenever the spinner is hidden.
        next.setEnabled(!show);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing stops a late lookup from touching views that no longer exist.
        if (request != null) request.dispose();
    }
}
