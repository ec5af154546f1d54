package no.garvavo.diabetesdiary;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ResearchProjectEnabler {

  enum ProjectStatus {
    NO_SUCH_PROJECT,
    ALREADY_ACTIVATED,
    NOW_ACTIVATED,
    NOT_VALID_CODE,
    CONNECTION_ERROR,
    VALID_CODE,
    NO_INTERNET
  }

  // fullflow lifetime in seconds. The fullflow menu entry will be disabled after configured time, counting
  // from the time it was enabled (activation!). This is independent of when the menu is accessed or
  // not accessed from the menu.
  private static final int FULLFLOW_MENU_LIFETIME = (int) TimeUnit.DAYS.toSeconds(7);

  private static final String FISTAR_SERVER_CODE = "FI-STAR";
  private static final String FULLFLOW_STATIC_CODE = "fullflow";
  private static final String FISTAR_STATIC_CODE = "fistar2014";
  private static final String FISTAR_STATIC_DEV_CODE = "fistar2014-dev";

  private static final String FULLFLOW_ACTIVATION_TIME = "fullflow_activation_time";
  private static final String FULLFLOW_MAIN_PILOT_2018 = "f";

  /**
   * The whole code must match: one letter followed by six letters or digits, 7 characters in all,
   * e.g. "a1B2c3D". None of the static codes match it.
   */
  private static final String HUBRO_ACTIVATION_CODE_REGEX = "[A-Za-z]{1}[0-9A-Za-z]{6}";

  public static final String HUBRO_TOKEN_VALIDATION_ENDPOINT = "/api/v1/token/validate";


  private static boolean isNetworkConnected(Activity activity) {
    // check for internet connection
    ConnectivityManager connectivityManager = (ConnectivityManager)
        activity.getSystemService(activity.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    return activeNetworkInfo != null;
  }


  public static ProjectStatus checkHubroCode(Activity activity, String code) {

    // Only the presence of an active network is checked. If there is none, no request is made.
    if (!isNetworkConnected(activity)) {
      return ProjectStatus.NO_INTERNET;
    }

    try {
      // First we must validate the hubro activation code-based on server response
      ProjectStatus hubroStatus = new HubroTokenValidationTask().execute(code).get();

      if (hubroStatus == ProjectStatus.VALID_CODE) {
        // Always enable subpilots. The activation codes will trigger the relevant subpilot
        if (code.substring(0,1).toLowerCase().equals(FULLFLOW_MAIN_PILOT_2018)) {
          DiabetesDiaryApplication app = (DiabetesDiaryApplication) activity.getApplication();

          // Enable the fullflow provider for this subpilot.
          String fullflowServerUrl = "https://fullflow-provider.example/CMD/";
          enableFiStar(activity, false, fullflowServerUrl);
        }
        return enableTailoring(activity, code);
      } else {
        return hubroStatus;
      }
    } catch (InterruptedException e) {
      return ProjectStatus.CONNECTION_ERROR;
    } catch (ExecutionException e) {
      return ProjectStatus.CONNECTION_ERROR;
    } catch (Exception e) {
      return ProjectStatus.CONNECTION_ERROR;
    }

  }

  /**
   * Check if the user is allowed to see the fullflow menu. The permission will close down
   * automatically after a certain lifetime (counted on the time it was enabled, independednt of
   * when the menu was accessed). Calling this function will update the fullflow menu enabling.
   *
   * @param activity the activity whose application holds the fullflow setting
   * @return true if the fullflow menu was disabled because its lifetime expired
   */
  public static boolean checkProjectLifetime(Activity activity) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
    int activationTime = sharedPref.getInt(FULLFLOW_ACTIVATION_TIME, 0);
    // 0 means fullflow was never activated through enableFullFlow.
    if (activationTime == 0) {
      return false;
    }
    int currentTime = (int) (System.currentTimeMillis()/1000);
    // Example: activated at t, it expires once t + 604800 < now. The stored time is not cleared,
    // so every later call after expiry disables again and returns true.
    if (activationTime + FULLFLOW_MENU_LIFETIME < currentTime) {
      // disable the fullflow menu if expired
      DiabetesDiaryApplication app = (DiabetesDiaryApplication) activity.getApplication();
      app.enableFullFlow(false);
      return true;
    }
    return false;
  }

  public static ProjectStatus tryStaticActivationCode(Activity activity, final String code) {
    // Exact static codes are checked before the hubro pattern. The dev code always reports
    // NOW_ACTIVATED and also disables FiStar QoE.
    if (FISTAR_STATIC_CODE.equals(code) || FISTAR_STATIC_DEV_CODE.equals(code)) {
      boolean devMode = FISTAR_STATIC_DEV_CODE.equals(code);
      String serverUrl = "https://sharelive-provider.example/CMD/";
      return enableFiStar(activity, devMode, serverUrl);
    } else if (FULLFLOW_STATIC_CODE.equals(code)) {
      return enableFullFlow(activity);
    } else if (code.matches(HUBRO_ACTIVATION_CODE_REGEX)) {
      return checkHubroCode(activity, code);
    } else {
      return ProjectStatus.NO_SUCH_PROJECT;
    }
  }

  public static ProjectStatus tryActivationCodeFromServer(Activity activity, final String code) {
    if(FISTAR_SERVER_CODE.equals(code)) {
      String serverUrl = "https://sharelive-provider.example/CMD/";
      return enableFiStar(activity, false, serverUrl);
    }
    // Refuse by default
    return ProjectStatus.NO_SUCH_PROJECT;
  }

  private static ProjectStatus enableFiStar(Activity activity, boolean devMode, String serverUrl) {
    DiabetesDiaryApplication app = (DiabetesDiaryApplication) activity.getApplication();
    if (devMode) {

      app.enableShareLive(true, serverUrl);

      // Disable FiStar QoE possibly enabled from before.
      app.disableFiStarQoE();
      return ProjectStatus.NOW_ACTIVATED;
    } else {
      // For non-dev mode, ALREADY_ACTIVATED is returned only if ShareLive is enabled with this
      // same provider URL. A different URL is replaced.
      if (app.isShareLiveEnabled() && app.getShareLiveProviderURL().equals(serverUrl)) {
        return ProjectStatus.ALREADY_ACTIVATED;
      } else {
        app.enableShareLive(true, serverUrl);
        return ProjectStatus.NOW_ACTIVATED;
      }
    }
  }

  private static ProjectStatus enableTailoring(Activity activity, final String code) {
    DiabetesDiaryApplication app = (DiabetesDiaryApplication) activity.getApplication();
    // Always reports NOW_ACTIVATED, even if tailoring was already on.
    app.enableTailoring(true, code);
    return ProjectStatus.NOW_ACTIVATED;
  }


  /**
   * Enable the fullflow menu. The permission of the menu will expire within the configured time
   * (FULLFLOW_MENU_LIFETIME), counted from the stored activation time.
   *
   */
  private static ProjectStatus enableFullFlow(Activity activity) {

    DiabetesDiaryApplication app = (DiabetesDiaryApplication) activity.getApplication();
    if (app.isFullFlowEnabled()) {
      return ProjectStatus.ALREADY_ACTIVATED;
    } else {
      app.enableFullFlow(true);
      // The activation time is written only when fullflow is first enabled. Entering the code
      // again while it is enabled does not restart the lifetime.
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(app);
      SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
      sharedPrefEditor.putInt(FULLFLOW_ACTIVATION_TIME, (int) (System.currentTimeMillis() / 1000));
      sharedPrefEditor.commit();
      return ProjectStatus.NOW_ACTIVATED;
    }
  }


  /**
   * Only hubro codes can produce NOT_VALID_CODE, so any other code here throws.
   */
  public static int getDialogMsgForInvalidCode(String code) {

    if (code.matches(HUBRO_ACTIVATION_CODE_REGEX)) {
      return R.string.hubro_invalid_identification_code;
    }
    // No fallback for unknown codes. Its a program error!
    throw new RuntimeException("No such project");
  }

  public static int getDialogMsgForNowActivated(String code) {
    if (FISTAR_SERVER_CODE.equals(code) || FISTAR_STATIC_CODE.equals(code) || FISTAR_STATIC_DEV_CODE.equals(code)) {
      return R.string.enable_research_project_fistar_now_activated;
    } else if (FULLFLOW_STATIC_CODE.equals(code)) {
      return R.string.enable_research_project_fullflow_now_activated;
    } else if (code.matches(HUBRO_ACTIVATION_CODE_REGEX)) {
      return R.string.enable_research_project_now_activated;
    }
    // No fallback for unknown codes. Its a program error!
    throw new RuntimeException("No such project");
  }

  /**
   * Hubro codes never yield ALREADY_ACTIVATED, so they are not handled here and would throw.
   */
  public static int getDialogMsgForAlreadyActivated(String code) {
    if (FISTAR_SERVER_CODE.equals(code) || FISTAR_STATIC_CODE.equals(code) || FISTAR_STATIC_DEV_CODE.equals(code)) {
      return R.string.enable_research_project_fistar_already_activated;
    } else if (FULLFLOW_STATIC_CODE.equals(code)) {
      return R.string.enable_research_project_fullflow_already_activated;
    }
    // No fallback for unknown codes. Its a program error!
    throw new RuntimeException("No such project");
  }

  public static class HubroTokenValidationTask extends AsyncTask<Object, Integer, ProjectStatus> {
    @Override
    protected ProjectStatus doInBackground(Object... params) {
      HttpGet validateTokenRequest = new HttpGet("https://" + Utils.getHubroServerUrl() + HUBRO_TOKEN_VALIDATION_ENDPOINT);
      validateTokenRequest.addHeader(Utils.getHubroApiKeyHeader(), Utils.getHubroApiKey());

      // The code is in the first param
      validateTokenRequest.addHeader(Utils.getHubroTailoringIdHeader(), (String) params[0]);

      // Use a client with a limited connection timeout
      HttpParams httpParams = new BasicHttpParams();
      HttpConnectionParams.setConnectionTimeout(httpParams, Utils.getHubroConnectionTimeout());
      final HttpClient httpClient = new DefaultHttpClient(httpParams);

      try {
        HttpResponse hubroResponse = httpClient.execute(validateTokenRequest);
        // Only status 200 counts as valid. Any other status, including other 2xx codes, gives
        // NOT_VALID_CODE.
        if (hubroResponse.getStatusLine().getStatusCode() == 200) {
          return ProjectStatus.VALID_CODE;
        } else {
          return ProjectStatus.NOT_VALID_CODE;
        }
      } catch(ConnectTimeoutException cte) {
        return ProjectStatus.CONNECTION_ERROR;
      } catch(ClientProtocolException e) {
        return ProjectStatus.CONNECTION_ERROR;
      } catch(IOException e) {
        return ProjectStatus.CONNECTION_ERROR;
      } finally {
        httpClient.getConnectionManager().shutdown();
      }
    }
  }

}
