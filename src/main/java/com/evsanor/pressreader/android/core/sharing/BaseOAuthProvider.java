package com.evsanor.pressreader.android.core.sharing;

/**
 * A social network that grants sharing access through OAuth 1.0a: the user approves the app on the
 * network's page, which then returns to the callback URL with an oauth_verifier that the provider
 * exchanges for an access token. OAuthAuthorization drives the steps.
 */
public abstract class BaseOAuthProvider {

    /**
     * An access token and its secret.
     */
    public static class Token {
        private final String mToken;
        private final String mSecret;

        public Token(String token, String secret) {
            mToken = token;
            mSecret = secret;
        }

        public String getToken() {
            return mToken;
        }

        public String getSecret() {
            return mSecret;
        }
    }

    /**
     * The network's page where the user approves the app, or null when the provider cannot start
     * an authorization. Called off the main thread.
     *
     * @param key         the app's consumer key for the network
     * @param secret      the app's consumer secret
     * @param callbackUrl where the page sends the user back
     */
    public abstract String getAuthorizationUrl(String key, String secret, String callbackUrl);

    /**
     * Exchanges the verifier from the callback for an access token; null when that fails. Called
     * off the main thread, after getAuthorizationUrl.
     */
    public abstract Token getAccessToken(String oauthVerifier);
}
