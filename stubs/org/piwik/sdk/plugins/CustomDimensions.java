// Stand-in: custom dimensions of the Piwik (Matomo) Android SDK, sent as dimension<id>=<value>.
package org.piwik.sdk.plugins;

import org.piwik.sdk.TrackMe;

public class CustomDimensions extends TrackMe {
    public CustomDimensions set(int id, String value) {
        set("dimension" + id, value);
        return this;
    }
}
