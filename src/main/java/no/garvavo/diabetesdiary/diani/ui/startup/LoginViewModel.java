/*
 * Runs the startup login steps through the data manager: it resolves a numeric deployment code to
 * a web service base URL, fetches key/value configuration with the user's credentials, and looks
 * up assigned box numbers. Each method returns an Observable whose doOnNext writes results into
 * app storage. Nothing is stored until a caller subscribes and a response arrives.
 */
package no.garvavo.diabetesdiary.diani.ui.startup;

import android.text.TextUtils;

import androidx.lifecycle.ViewModel;

import io.reactivex.Observable;

import java.util.List;

import no.garvavo.diabetesdiary.diani.App;
import no.garvavo.diabetesdiary.diani.data.deployment.response.deployment.GetDeploymentByCodeResult;
import no.garvavo.diabetesdiary.diani.data.deployment.response.simpleconfigs.KeyValueOfstringstring;

import timber.log.Timber;

public class LoginViewModel extends ViewModel {

    public LoginViewModel() {
    }

    /**
     * Null or empty input gives code 0. Any other text must be a plain integer: "042" gives 42,
     * while "ab12" makes parseInt throw NumberFormatException.
     */
    private int getCode(String code) {
        return (TextUtils.isEmpty(code)) ? 0 : Integer.parseInt(code);
    }

    public void setDeploymentUrl(String url) {
        App.getDataManager().setDeploymentUrl(url);
    }

    public Observable<GetDeploymentByCodeResult> getDeploymentUrl(String code) {
        return App.getDataManager().getDataServiceUrl(getCode(code))
                .map(response -> response.getDeploymentResponseBody().getGetDeploymentByCodeResponse().getGetDeploymentByCodeResult())
                .doOnNext(getDeploymentByCodeResult -> {
                    // An empty base URL in the result leaves the previously stored deployment URL
                    // in place.
                    if (!TextUtils.isEmpty(getDeploymentByCodeResult.getWebServiceBaseUrl()))
                        App.getDataManager().setDeploymentUrl(getDeploymentByCodeResult.getWebServiceBaseUrl());
                });
    }

    public Observable<List<KeyValueOfstringstring>> getSimpleConfigs(String username, String password) {
        return App.getDataManager().getSimpleConfigs(username, password)
                .map(response -> response.getBody().getResponse().getValues())
                .doOnNext(keyValueOfstringstrings -> {
                    for (KeyValueOfstringstring keyValue : keyValueOfstringstrings) {
                        Timber.d("%s: %s", keyValue.getKey(), keyValue.getValue());
                        App.getDianiSharedPreferences().setString(keyValue.getKey(), keyValue.getValue());
                    }
                    // Credentials are saved only after every config pair has been written, so a
                    // failed request leaves them unchanged.
                    App.getDataManager().setUsername(username);
                    App.getDataManager().setPassword(password);
                });
    }


    public Observable<List<Long>> getAssignedBoxNumbers(String username, String password) {
        return App.getDataManager().getAvailableBoxNumbers(username, password, "DDBK")
                .map(response -> response.getBody().getGetAvailableBoxNumbersResponse().getBoxNumbers())
                .doOnNext(longs -> {
                    // A box number is stored only when exactly one is assigned. An empty list or
                    // several boxes leave the stored number as it was.
                    if (longs.size() == 1)
                        App.getDataManager().setDdbkBoxNumber(longs.get(0));
                });
    }
}
