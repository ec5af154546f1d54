package no.garvavo.diabetesdiary.diani.sync;

import android.os.Build;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the app and device in the User-Agent header of every request.
 */
public class UserAgentInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request().newBuilder()
                .header("User-Agent", "DiabetesDiary (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")")
                .build();
        return chain.proceed(request);
    }
}
