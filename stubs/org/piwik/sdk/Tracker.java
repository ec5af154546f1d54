// Stand-in: a Piwik (Matomo) tracker. Each tracked item is sent as one GET request of the Piwik
// HTTP tracking API to the tracker URL, on a background thread; failures are dropped.
package org.piwik.sdk;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Tracker {
    private final URL mUrl;
    private final int mSiteId;
    private String mUserId;
    private final ExecutorService mDispatcher = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "piwik-dispatch");
        t.setDaemon(true);
        return t;
    });

    Tracker(URL url, int siteId) {
        mUrl = url;
        mSiteId = siteId;
    }

    public Tracker setUserId(String userId) {
        mUserId = userId;
        return this;
    }

    public Tracker track(TrackMe trackMe) {
        // Sends only idsite, rec, uid and the built parameters; the Piwik SDK also adds visitor
        // and device fields.
        StringBuilder query = new StringBuilder("idsite=" + mSiteId + "&rec=1");
        if (mUserId != null) trackMe.set("uid", mUserId);
        try {
            for (Map.Entry<String, String> e : trackMe.toMap().entrySet()) {
                query.append('&').append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        final String request = mUrl + "?" + query;
        // Sent at once, unlike the SDK's timed batch queue.
        mDispatcher.execute(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(request).openConnection();
                c.setConnectTimeout(5000);
                c.setReadTimeout(5000);
                c.getResponseCode();
                c.disconnect();
            } catch (Exception ignored) {
            }
        });
        return this;
    }
}
