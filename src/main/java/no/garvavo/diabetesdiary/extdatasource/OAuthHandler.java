/*
 * Runs the OAuth2 authorization-code flow for registered sources with the Apache Amber client.
 * getCodeUrl builds the authorization URL for a source and records a random state value for it,
 * openAuthUrl opens that URL in a viewing activity, and the app's redirect intent later goes
 * through handleCallbackIntent. There getCodeFromIntent accepts the code only if the returned
 * state matches the one recorded for that source, and getToken exchanges the code at the token
 * endpoint for an access token. Sources live in a static map keyed by their qualified name, which
 * is also the last path segment of each redirect URL, so a callback can be matched back to its
 * source.
 */
package no.garvavo.diabetesdiary.extdatasource;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.apache.amber.oauth2.client.OAuthClient;
import org.apache.amber.oauth2.client.URLConnectionClient;
import org.apache.amber.oauth2.client.request.OAuthClientRequest;
import org.apache.amber.oauth2.client.response.OAuthJSONAccessTokenResponse;
import org.apache.amber.oauth2.common.exception.OAuthProblemException;
import org.apache.amber.oauth2.common.exception.OAuthSystemException;
import org.apache.amber.oauth2.common.message.types.GrantType;

public class OAuthHandler {


    /**
     * Registry of sources by mQName; filled as each OAuthSource is constructed, and a later source
     * with the same name is ignored.
     */
    public static Map<String,OAuthSource> sSourceList;

    public static final String PREF_NAME_OAUTH_TOKEN_PREFIX = "oauth_token_";

    public static final String TOKEN_EMPTY_STRING = "eMMTytokeN";
    public static final String TOKEN_INAUTH_STRING = "waITautH";

    public static String sReturnUriPre;

    /**
     * Holds the one outstanding state value per source name; it is guarded by synchronizing on the
     * map, since the request and the callback can run on different threads.
     */
    private static final Map<String, String> sPendingStates = new HashMap<>();
    private static final SecureRandom sStateRandom = new SecureRandom();

    private static String newState() {
        // 130 random bits written in base 32, at most 26 characters, so a state value cannot be
        // guessed from earlier ones.
        return new BigInteger(130, sStateRandom).toString(32);
    }

    static {
        if (sSourceList == null) {
            sSourceList = new HashMap<>();
        }

        sReturnUriPre = "no.garvavo.fewtouch://oauthresponse";
    }

    public static class OAuthSource {
        public String mDisplayName;
        public String mQName;

        public String mClientId;
        public String mClientSecret;

        public String mAuthUrl;
        public String mTokenUrl;
        public String mDeAuthUrl;

        public String mReturnUriPre;

        public String getRedirectURL() {
            // The source name is the final path segment, which getQNameFromUri reads back from the
            // callback URI.
            return mReturnUriPre + "/" + mQName;
        }

        public OAuthSource(String displayName, String qname, String clientId, String clientSecret, String authUrl, String returnUriPre, String tokenUrl, String deauthUrl) {
            mDisplayName = displayName;
            mQName = qname;

            mClientId = clientId;
            mClientSecret = clientSecret;

            mAuthUrl = authUrl;
            mTokenUrl = tokenUrl;
            mDeAuthUrl = deauthUrl;
            mReturnUriPre = returnUriPre;

            // Constructing a source is enough to register it; no separate addDataSource call is
            // needed.
            addDataSource(this);
        }
    }

    public static void addDataSource(OAuthSource source) {
        // First registration wins: a second source with the same name does not replace the first.
        if (sSourceList.get(source.mQName) == null) {
            sSourceList.put(source.mQName, source);
        }
    }

    public static String getQNameFromUri(Uri data) {
        if (data == null) {
            return null;
        }

        // For a callback of the form sReturnUriPre + "/src?code=c&state=s", this returns "src";
        // query parameters are not part of the path.
        return data.getLastPathSegment();
    }

    public static boolean openAuthUrl(Context context, OAuthSource source) {
        boolean ret = false;

        String qname = source.mQName;
        Uri test = getCodeUrl(qname);

        if (test != null) {
            ret = true;

            // NO_HISTORY keeps the opened activity off the back stack once the user leaves it; the
            // URL is only opened when getCodeUrl succeeds, otherwise false is returned.
            Intent i = new Intent(Intent.ACTION_VIEW, test).setFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_FROM_BACKGROUND
            );
            context.startActivity(i);
        }

        return ret;
    }

    public static Uri getCodeUrl(String qName) {
        Uri ret = null;

        OAuthSource source = sSourceList.get(qName);
        if (source == null) {
            return  null;
        }

        OAuthClientRequest request = null;

        // Each call replaces the stored state for this source, so only the callback for the most
        // recently built URL is accepted.
        String state = newState();
        synchronized (sPendingStates) {
            sPendingStates.put(qName, state);
        }

        try {
            request = OAuthClientRequest
                    .authorizationLocation(source.mAuthUrl)
                    .setClientId(source.mClientId)
                    .setRedirectURI(source.getRedirectURL())
                    .setResponseType("code")
                    .setState(state)
                    .buildQueryMessage();
        } catch (OAuthSystemException e) {
            e.printStackTrace();
            return null;
        }

        ret = Uri.parse(request.getLocationUri());

        return ret;
    }


    /**
     * Returns "" when the intent carries no valid code, null when the source name is not
     * registered, and otherwise what getToken returns.
     */
    public static String handleCallbackIntent(Context context, Intent intent) {
        Uri data = intent.getData();

        String qName = getQNameFromUri(data);

        // Extract the authorization code from the response URI
        String authCode = getCodeFromIntent(intent);
        if (authCode != null) {
            // We have the code. If we parsed this OK, we can assume this is the correct endpoint
            // Call the token server and fetch token/anything else needed here
            return getToken(qName, authCode);
        }

        return "";
    }

    public static String getCodeFromIntent(Intent intent) {
        String ret = null;
        Uri responseUri = intent.getData();
        if (responseUri != null) {
            // Only URIs under the app's redirect prefix are handled; any other intent data yields
            // null.
            if (responseUri.toString().startsWith(sReturnUriPre)) {
                String qName = getQNameFromUri(responseUri);
                String expectedState = null;
                if (qName != null) {
                    synchronized (sPendingStates) {
                        // The state is removed before it is compared, so each issued value can be
                        // matched at most once even when the comparison fails.
                        expectedState = sPendingStates.remove(qName);
                    }
                }
                String returnedState = responseUri.getQueryParameter("state");
                // A callback with no stored state, no state parameter or a different state gives
                // no code.
                if (expectedState == null || !expectedState.equals(returnedState)) {
                    return null;
                }
                // May still be null if the redirect carries no code parameter.
                final String oauthCode = responseUri.getQueryParameter("code");
                ret = oauthCode;
            }
        }

        return ret;
    }

    /**
     * Returns null for an unregistered source, the access token on success, and "" when the server
     * rejects the code or reports an error.
     */
    public static String getToken(String qName, String tempCodeToken) {
        OAuthSource source = sSourceList.get(qName);
        if (source == null) {
            return  null;
        }

        String token = "";
        try {
            OAuthClientRequest request = null;

            try {
                request = OAuthClientRequest
                        .tokenLocation(source.mTokenUrl)
                        .setGrantType(GrantType.AUTHORIZATION_CODE)
                        .setClientId(source.mClientId)
                        .setClientSecret(source.mClientSecret)
                        .setRedirectURI(source.getRedirectURL())
                        .setCode(tempCodeToken)
                        .buildBodyMessage();
            } catch (OAuthSystemException e) {
                e.printStackTrace();
            }

            OAuthClient oAuthClient = new OAuthClient(new URLConnectionClient());

            OAuthJSONAccessTokenResponse oAuthResponse = null;
            try {
                oAuthResponse = oAuthClient.accessToken(request);
                Log.v("testus", "Access Token received, Expires in: " + oAuthResponse.getExpiresIn());

            } catch (OAuthSystemException e) {
                e.printStackTrace();
            }

            // A missing response after a system exception gives "", the same as a server error.
            token = oAuthResponse != null ? oAuthResponse.getAccessToken() : "";
        } catch (OAuthProblemException oape) {
            Log.v("testus", "OAuth error: " + oape.getError());
            Log.v("testus", "OAuth error description: " + oape.getDescription());
            token = "";
        }

        return token;
    }
}
