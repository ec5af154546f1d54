/*
 * Second onboarding step. It checks that the user name and password fields are not empty, then
 * calls getSimpleConfigs on the shared LoginViewModel using the io scheduler. The result is
 * handled on the activity's main-thread scheduler. Success passes the same credentials to
 * BoxNumberFragment through the host listener, and failure shows its reason under the password
 * field. The call is disposed with the view.
 */
package no.garvavo.diabetesdiary.diani.ui.startup;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import no.garvavo.diabetesdiary.R;

/**
 * Second onboarding step: user name and password. A successful login stores the service's
 * configuration and the credentials (LoginViewModel).
 */
public class LoginFragment extends Fragment {
    private LoginViewModel viewModel;
    private OnFragmentInteractionListener listener;
    /**
     * Holds the login call so onDestroyView can dispose it.
     */
    private Disposable request;

    private TextInputLayout usernameLayout, passwordLayout;
    private EditText usernameText, passwordText;
    private View progress, login;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.diani_fragment_startup_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        viewModel = new ViewModelProvider(requireActivity()).get(LoginViewModel.class);
        listener = (OnFragmentInteractionListener) requireActivity();
        usernameLayout = view.findViewById(R.id.startup_username_layout);
        passwordLayout = view.findViewById(R.id.startup_password_layout);
        usernameText = view.findViewById(R.id.startup_username);
        passwordText = view.findViewById(R.id.startup_password);
        progress = view.findViewById(R.id.startup_progress);
        login = view.findViewById(R.id.startup_login);
        login.setOnClickListener(v -> onLogin());
    }

    private void onLogin() {
        // The user name is trimmed, but the password is kept as typed, leading and trailing spaces
        // included.
        final String username = usernameText.getText().toString().trim();
        final String password = passwordText.getText().toString();
        // Both fields get their error, or have it cleared, before the check below. Two empty
        // fields are therefore flagged together.
        usernameLayout.setError(TextUtils.isEmpty(username) ? getString(R.string.startup_field_empty) : null);
        passwordLayout.setError(TextUtils.isEmpty(password) ? getString(R.string.startup_field_empty) : null);
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) return;

        final StartupActivity activity = (StartupActivity) requireActivity();
        // The login button stays disabled while the call runs, so only one login is in flight.
        showProgress(true);
        request = viewModel.getSimpleConfigs(username, password)
                .subscribeOn(Schedulers.io())
                .observeOn(activity.mainThread())
                .subscribe(configs -> {
                    showProgress(false);
                    // The configs result is not read here. The next step gets the trimmed user
                    // name and the password that were sent.
                    listener.showNextFragment(BoxNumberFragment.newInstance(username, password));
                }, error -> {
                    showProgress(false);
                    // A failed login is shown under the password field, formatted with the
                    // login-failed text. No field error is set when a server error screen opens
                    // instead.
                    activity.showError(error, passwordLayout, R.string.startup_login_failed);
                });
    }

    private void showProgress(boolean show) {
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
        login.setEnabled(!show);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing stops a late result from reaching views that no longer exist.
        if (request != null) request.dispose();
    }
}
