/*
 * Builds Retrofit service proxies for the OData web service. One OkHttp client is created lazily
 * and cached in a static field for reuse. A fresh Retrofit and Moshi setup is built on each
 * service request, so the base URL is read from preferences each time. The Moshi adapters convert
 * byte arrays, dates, longs and diary records.
 */
package no.garvavo.diabetesdiary.diani.sync;

import com.squareup.moshi.Moshi;

import java.util.concurrent.TimeUnit;

import no.garvavo.diabetesdiary.diani.App;
import no.garvavo.diabetesdiary.diani.data.deployment.DianiHostNameVerifier;
import no.garvavo.diabetesdiary.diani.sync.adapters.ByteArrayAdapter;
import no.garvavo.diabetesdiary.diani.sync.adapters.DateAdapter;
import no.garvavo.diabetesdiary.diani.sync.adapters.DdbkAdapter;
import no.garvavo.diabetesdiary.diani.sync.adapters.LongAdapter;
import no.garvavo.diabetesdiary.diani.sync.entities.ODataConverter;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.moshi.MoshiConverterFactory;

/** Access to the OData web service, provides access to various services. */
public class WebService {
  // timeout seconds
  private static final int TIMEOUT_SECONDS = 40;
  /**
   * Null until the first getClient call builds it; later calls return the same instance.
   */
  private static OkHttpClient client = null;

  private WebService() {}

  private static OkHttpClient getClient() {
    if (client == null) {
      OkHttpClient.Builder builder = new OkHttpClient().newBuilder()
          .addInterceptor(new UserAgentInterceptor())
          .hostnameVerifier(new DianiHostNameVerifier())
          .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS) // connect timeout
          .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)    // socket timeout
          .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
      // Added after the user agent interceptor, so it runs second among the application
      // interceptors.
      builder.addInterceptor(new HttpLoggingInterceptor());
      client = builder.build();
    }
    return client;
  }

  public static AdministrationDataService getAdministrationDataService() {
    return getRetrofit().create(AdministrationDataService.class);
  }

  private static Retrofit getRetrofit() {
    Moshi moshi = new Moshi.Builder()
        .add(new ByteArrayAdapter())
        .add(new DateAdapter())
        .add(new LongAdapter())
        .add(new DdbkAdapter())
        .build();

    return new Retrofit.Builder()
        .client(getClient())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(new ODataConverter())
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .baseUrl(App.getDianiSharedPreferences().getODataUrl())
        .build();
  }
}
