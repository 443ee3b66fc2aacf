/*
 * Contract that each social sign-in option follows: id, title and icon for display, two ways to
 * start authorisation that finish through the callback, and hooks for the activity and permission
 * results that the host passes on.
 */
package com.evsanor.pressreader.android.socialSignIn;

import android.app.Activity;
import android.content.Intent;

import com.evsanor.pressreader.android.core.Service;

import java.util.Hashtable;

public interface SocialSingInProvider {

    String getId();

    String getTitle();

    String getIconUrl();

    void requestLogin(Activity activity, Service service, SocialSingInProviderCallback callback);

    void requestPermission(Activity activity, Service service, SocialSingInProviderCallback callback);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onAndroidPermissionsResult(Hashtable<String, Integer> mAsked);

    /**
     * Receives the server auth key on success. A failure calls onError with no detail.
     */
    public interface SocialSingInProviderCallback {
        void onAuthorized(String authKey);

        void onError();
    }
}
