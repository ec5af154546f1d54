/*
 * Asks the shared LoginViewModel for the boxes assigned to the user, using credentials passed in
 * the fragment arguments. The call runs on the io scheduler and its result comes back on the
 * activity's main-thread scheduler. Exactly one box starts Diani sync and replaces the task with
 * the home screen. No box or several boxes, or a failed call, leave a message and a retry button.
 * The pending call is disposed with the view.
 */
package no.garvavo.diabetesdiary.diani.ui.startup;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.util.List;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import no.garvavo.diabetesdiary.Actions;
import no.garvavo.diabetesdiary.HomeScreenActivity;
import no.garvavo.diabetesdiary.R;

/**
 * Last onboarding step: the box assigned to the user. With exactly one box it is stored, the first
 * synchronization starts and the home screen opens.
 */
public class BoxNumberFragment extends Fragment {
    private static final String ARG_USERNAME = "username";
    private static final String ARG_PASSWORD = "password";

    /**
     * The ViewModel is scoped to the activity, so this step shares it with the earlier onboarding
     * fragments.
     */
    private LoginViewModel viewModel;
    /**
     * Holds the running box request so onDestroyView can dispose it.
     */
    private Disposable request;

    private TextView message;
    private View progress, retry;

    /**
     * The credentials go into the arguments, so they survive the fragment being recreated.
     */
    static BoxNumberFragment newInstance(String username, String password) {
        BoxNumberFragment fragment = new BoxNumberFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USERNAME, username);
        args.putString(ARG_PASSWORD, password);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.diani_fragment_startup_box, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        viewModel = new ViewModelProvider(requireActivity()).get(LoginViewModel.class);
        message = view.findViewById(R.id.startup_box_message);
        progress = view.findViewById(R.id.startup_progress);
        retry = view.findViewById(R.id.startup_retry);
        // Retry runs the same request again with the stored credentials.
        retry.setOnClickListener(v -> requestBoxNumber());
        // The request starts as soon as the view exists, including after recreation.
        requestBoxNumber();
    }

    private void requestBoxNumber() {
        final StartupActivity activity = (StartupActivity) requireActivity();
        progress.setVisibility(View.VISIBLE);
        retry.setVisibility(View.GONE);
        message.setText(R.string.startup_box_searching);
        // The network call runs on the io scheduler, and both callbacks run on the main thread,
        // where the views can be touched.
        request = viewModel.getAssignedBoxNumbers(requireArguments().getString(ARG_USERNAME), requireArguments().getString(ARG_PASSWORD))
                .subscribeOn(Schedulers.io())
                .observeOn(activity.mainThread())
                .subscribe(this::onBoxNumbers, error -> {
                    // A null reason means errorMessage has already opened the server error screen.
                    // The message is then cleared rather than showing a connection error.
                    String reason = activity.errorMessage(error);
                    showResult(reason == null ? "" : getString(R.string.startup_connection_error, reason));
                });
    }

    private void onBoxNumbers(List<Long> boxNumbers) {
        // A list such as [17] takes this path. Both [] and [3, 5] fall through to the messages in
        // the else branch.
        if (boxNumbers.size() == 1) {
            showResult(getString(R.string.startup_box_number, boxNumbers.get(0)));
            Actions.startDianiSync(requireContext());
            startActivity(new Intent(requireContext(), HomeScreenActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            requireActivity().finish();
        } else {
            // An empty list shows the no-box text, and two or more boxes show the several-boxes
            // text.
            showResult(getString(boxNumbers.isEmpty() ? R.string.startup_box_none : R.string.startup_box_several));
        }
    }

    /**
     * Every outcome hides the spinner and shows retry, including the single-box case just before
     * the activity finishes.
     */
    private void showResult(String text) {
        progress.setVisibility(View.GONE);
        retry.setVisibility(View.VISIBLE);
        message.setText(text);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing stops a late result from reaching views that no longer exist.
        if (request != null) request.dispose();
    }
}
