// Stand-in: the part of the Piwik (Matomo) Android SDK that DiabetesDiaryApplication calls. The
// parameters of one tracking request, named as in the Piwik HTTP tracking API.
package org.piwik.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class TrackMe {
    private final Map<String, String> mParams = new LinkedHashMap<>();

    public TrackMe set(String key, String value) {
        if (value == null) mParams.remove(key);
        else mParams.put(key, value);
        return this;
    }

    public Map<String, String> toMap() {
        return mParams;
    }
}
