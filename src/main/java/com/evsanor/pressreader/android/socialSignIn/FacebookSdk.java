/*
 * Signs a user in, or grants sharing rights, through the Facebook SDK, then turns the Facebook
 * access token into a server auth key. Both request methods do the same steps: initialise the SDK,
 * create a fresh callback manager, register a login callback with the shared LoginManager, and
 * start a login for one permission. A successful token goes to
 * SocialSignInManager.authorizeTokenInServices, with signup or sharing as the auth type. The host
 * must pass the login activity result to onActivityResult, which feeds the stored callback manager
 * so that the registered callback fires.
 */
package com.evsanor.pressreader.android.socialSignIn;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.logger.Timber;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class FacebookSdk implements SocialSingInProvider {

    /**
     * Replaced on each request. Until the first request creates it, onActivityResult does nothing.
     */
    private CallbackManager mCallbackManager;

    @Override
    public String getId() {
        return "facebook";
    }

    @Override
    public String getTitle() {
        return "Facebook";
    }

    @Override
    public String getIconUrl() {
        return null;
    }

    @Override
    public void requestLogin(final Activity activity, final Service service, final SocialSingInProviderCallback callback) {
        // The SDK is initialised on every request with the calling activity, and its debug logging
        // follows the user's debug-mode setting.
        com.facebook.FacebookSdk.sdkInitialize(activity);
        com.facebook.FacebookSdk.setIsDebugEnabled(GApp.sInstance.getUserSettings().isDebugMode());
        // Because the field is overwritten, results passed to onActivityResult reach only the
        // manager from the latest request.
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager,
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // The Facebook token is exchanged with the service for an auth key, and the
                    // callback is answered from that exchange rather than here.
                    SocialSignInManager.authorizeTokenInServices(service, FacebookSdk.this.getId(), loginResult.getAccessToken().getToken(), SocialSignInManager.AuthType.signup, callback);
                }

                // A cancelled login leaves the callback unanswered.
                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException exception) {
                    Timber.w("Facebook SDK", exception);

                    // If the error is an authorization error and an access token is still cached,
                    // the provider logs out and starts the same request again, with a new callback
                    // manager. Any other error goes straight to the callback.
                    if (exception instanceof FacebookAuthorizationException && AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                        requestLogin(activity, service, callback);
                    } else {
                        callback.onError();
                    }
                }
            });

        // Sign-in asks only for the email read permission.
        List<String> permissionNeeds = Arrays.asList("email");
        LoginManager.getInstance().logInWithReadPermissions(activity, permissionNeeds);
    }

    @Override
    public void requestPermission(final Activity activity, final Service service, final SocialSingInProviderCallback callback) {
        com.facebook.FacebookSdk.sdkInitialize(activity);
        com.facebook.FacebookSdk.setIsDebugEnabled(GApp.sInstance.getUserSettings().isDebugMode());
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager,
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // Same flow as requestLogin, except the token is authorised as sharing and the
                    // login asks for a publish permission.
                    SocialSignInManager.authorizeTokenInServices(service, FacebookSdk.this.getId(), loginResult.getAccessToken().getToken(), SocialSignInManager.AuthType.sharing, callback);
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException exception) {
                    Timber.w("Facebook SDK", exception);

                    if (exception instanceof FacebookAuthorizationException && AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                        // The retry calls requestPermission again, so it keeps the sharing auth
                        // type and the publish permission.
                        requestPermission(activity, service, callback);
                    } else {
                        callback.onError();
                    }
                }
            });

        List<String> permissionNeeds = Arrays.asList("publish_actions");
        LoginManager.getInstance().logInWithPublishPermissions(activity, permissionNeeds);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Null until requestLogin or requestPermission has run, so any result that arrives earlier
        // is dropped.
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Nothing is done with runtime permission results in this provider.
     */
    @Override
    public void onAndroidPermissionsResult(Hashtable<String, Integer> mAsked) {
    }
}
