/*
 * Static factory for Retrofit services that exchange XML with the deployment and upload servers.
 * Every Retrofit it builds shares one lazily created OkHttpClient carrying logging, a user-agent
 * interceptor, the custom hostname check and 40-second timeouts. getMasterBoxService always
 * targets the fixed deployment base URL, while getDataService takes the base URL from its caller.
 * Bodies are mapped with Simple XML under AnnotationStrategy, and calls return RxJava 2 types.
 */
package no.garvavo.diabetesdiary.diani.data.deployment;

import android.text.TextUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import no.garvavo.diabetesdiary.diani.sync.UserAgentInterceptor;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

public class DeploymentWebService {
    private static final int TIMEOUT_SECONDS = 40;
    private static final String DEPLOYMENT_URL = "https://deployment.example/";

    private static OkHttpClient client;

    private DeploymentWebService() {
    }

    /**
     * Built on first use and then reused, so every service shares its connection pool and
     * settings; a HttpLoggingInterceptor created without a level logs at Level.NONE, i.e. nothing.
     */
    private static OkHttpClient getClient() {
        if (client == null) {
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            client = new OkHttpClient().newBuilder()
                    .addInterceptor(interceptor)
                    .addInterceptor(new UserAgentInterceptor())
                    .hostnameVerifier(new DianiHostNameVerifier())
                    .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .build();

        }
        return client;
    }

    /**
     * A null base URL yields null instead of a service, so callers must check; an empty string
     * instead falls back to the deployment URL inside getRetrofit.
     */
    public static DataService getDataService(String baseUrl) {
        if (baseUrl == null) {
            return null;
        }
        return getRetrofit(baseUrl).create(DataService.class);
    }

    public static MasterBoxService getMasterBoxService() {
        return getRetrofit(DEPLOYMENT_URL).create(MasterBoxService.class);
    }

    /**
     * Builds a new Retrofit and a new single-thread callback executor on every call; Retrofit
     * rejects a base URL whose path does not end in "/".
     */
    public static Retrofit getRetrofit(String url) {
        AnnotationStrategy strategy = new AnnotationStrategy();
        Persister persister = new Persister(strategy);
        // Null or empty falls back to the fixed deployment URL.
        url = TextUtils.isEmpty(url) ? DEPLOYMENT_URL : url;
        return new Retrofit.Builder()
                .client(getClient())
                .addConverterFactory(SimpleXmlConverterFactory.create(persister))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .callbackExecutor(Executors.newSingleThreadExecutor())
                .baseUrl(url)
                .build();


    }
}
