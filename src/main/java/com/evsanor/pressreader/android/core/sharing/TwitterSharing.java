/*
 * Singleton OAuth provider whose authorization-URL and access-token methods both return null for
 * every input.
 */
package com.evsanor.pressreader.android.core.sharing;

public class TwitterSharing extends BaseOAuthProvider {

    public static final TwitterSharing sInstance = new TwitterSharing();

    @Override
    public String getAuthorizationUrl(String key, String secret, String callbackUrl) {
        return null;
    }

    @Override
    public Token getAccessToken(String oauthVerifier) {
        return null;
    }

}
