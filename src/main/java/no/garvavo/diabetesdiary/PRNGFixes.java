package no.garvavo.diabetesdiary;

/**
 * Fixes for the platform's SecureRandom seeding fault, which concerned Android 4.1 to 4.3
 * (API 16 to 18) only. The app's minSdkVersion is 21, so no platform it runs on needs a fix.
 */
final class PRNGFixes {

    private PRNGFixes() {
    }

    /** Applies the fixes the running platform needs: none from API 21 on. */
    static void apply() {
    }
}
