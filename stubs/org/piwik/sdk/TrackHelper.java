// Stand-in: the builder front of the Piwik (Matomo) Android SDK for screen views and events.
package org.piwik.sdk;

public class TrackHelper {
    private TrackHelper() {
    }

    public static TrackHelper track() {
        return new TrackHelper();
    }

    public Screen screen(String path) {
        return new Screen(path);
    }

    public EventBuilder event(String category, String action) {
        return new EventBuilder(category, action);
    }

    public static class Screen {
        private final TrackMe mTrackMe = new TrackMe();

        Screen(String path) {
            // A null path just leaves out url here, whereas the Piwik SDK throws when a screen
            // without a path is tracked.
            mTrackMe.set("url", path);
        }

        public Screen title(String title) {
            mTrackMe.set("action_name", title);
            return this;
        }

        public void with(Tracker tracker) {
            tracker.track(mTrackMe);
        }
    }

    public static class EventBuilder {
        private final TrackMe mTrackMe = new TrackMe();

        EventBuilder(String category, String action) {
            mTrackMe.set("e_c", category).set("e_a", action);
        }

        public EventBuilder name(String name) {
            mTrackMe.set("e_n", name);
            return this;
        }

        public void with(Tracker tracker) {
            tracker.track(mTrackMe);
        }
    }
}
