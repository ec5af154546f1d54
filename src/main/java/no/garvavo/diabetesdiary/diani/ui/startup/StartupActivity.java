package no.garvavo.diabetesdiary.diani.ui.startup;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.diani.data.deployment.response.error.data.DataFault;
import no.garvavo.diabetesdiary.diani.data.deployment.response.error.data.ErrorResponse;
import no.garvavo.diabetesdiary.diani.data.deployment.response.error.deployment.DeploymentErrorResponse;
import no.garvavo.diabetesdiary.diani.data.deployment.response.error.deployment.DeploymentFault;
import no.garvavo.diabetesdiary.diani.data.deployment.response.error.deployment.ExceptionDetail;
import no.garvavo.diabetesdiary.diani.ui.ServerErrorActivity;

import org.simpleframework.xml.core.Persister;

import retrofit2.HttpException;

import timber.log.Timber;

/**
 * Onboarding: deployment code (or web-service address), then login, then the box number. Each step
 * is a fragment that hands the next one to showNextFragment.
 */
public class StartupActivity extends AppCompatActivity implements OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diani_activity_startup);
        setTitle(R.string.startup_title);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.startup_container, new DeploymentFragment())
                    .commit();
        }
    }

    @Override
    public void showNextFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.startup_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /** Results of the web-service calls are handled on the main thread. */
    Scheduler mainThread() {
        return Schedulers.from(ContextCompat.getMainExecutor(this));
    }

    /**
     * Tells why a call failed. A fault that carries the server's exception detail is a server
     * failure: it opens ServerErrorActivity and gives null. Otherwise the fault's text, or the
     * error's own message, is returned for the screen to show.
     */
    String errorMessage(Throwable error) {
        Timber.e(error, "Startup request failed");
        String message = error.getMessage();
        if (error instanceof HttpException && ((HttpException) error).response() != null
                && ((HttpException) error).response().errorBody() != null) {
            try {
                String xml = ((HttpException) error).response().errorBody().string();
                Persister persister = new Persister();
                DeploymentErrorResponse deploymentError = persister.read(DeploymentErrorResponse.class, xml, false);
                DeploymentFault fault = deploymentError.getErrorResponseBody() == null ? null
                        : deploymentError.getErrorResponseBody().getDeploymentFault();
                ExceptionDetail detail = fault == null || fault.getDetail() == null ? null
                        : fault.getDetail().getExceptionDetail();
                if (detail != null) {
                    startActivity(new Intent(this, ServerErrorActivity.class)
                            .putExtra("message", detail.getMessage())
                            .putExtra("stacktrace", detail.getStackTrace()));
                    return null;
                }
                ErrorResponse dataError = persister.read(ErrorResponse.class, xml, false);
                DataFault dataFault = dataError.getErrorResponseBody() == null ? null
                        : dataError.getErrorResponseBody().getDataFault();
                if (dataFault != null && dataFault.getReason() != null && !TextUtils.isEmpty(dataFault.getReason().getText()))
                    message = dataFault.getReason().getText();
                else if (dataFault != null && !TextUtils.isEmpty(dataFault.getFaultString()))
                    message = dataFault.getFaultString();
            } catch (Exception e) {
                Timber.e(e, "Cannot read the fault");
            }
        }
        return message;
    }

    /** Shows the reason of a failed call in field, formatted with messageRes. */
    void showError(Throwable error, TextInputLayout field, int messageRes) {
        String message = errorMessage(error);
        if (message != null) field.setError(getString(messageRes, message));
    }
}
