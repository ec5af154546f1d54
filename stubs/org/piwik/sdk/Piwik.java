// Stand-in: the entry point of the Piwik (Matomo) Android SDK, making trackers for a tracking URL.
package org.piwik.sdk;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;

public class Piwik {
    private static Piwik sInstance;

    public static synchronized Piwik getInstance(Context context) {
        if (sInstance == null) sInstance = new Piwik();
        return sInstance;
    }

    public Tracker newTracker(String trackerUrl, int siteId) throws MalformedURLException {
        return new Tracker(new URL(trackerUrl), siteId);
    }
}
