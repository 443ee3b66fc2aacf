/*
 * Signs a user in with a Google account through the Google Play services Plus API, then sends the
 * profile it reads to the server for an auth key. requestLogin first checks the GET_ACCOUNTS
 * permission. If it is missing, requestLogin asks for it and keeps the activity, service and
 * callback so that onAndroidPermissionsResult can resume later. Otherwise it builds and connects a
 * GoogleApiClient, and on connect collects the person's details into JSON for
 * SocialSignInManager.authPersonInServices. If a failed connection has a resolution, that
 * resolution is started for a result, and onActivityResult connects again on success.
 */
package com.evsanor.pressreader.android.socialSignIn;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.PermissionActivity;
import com.evsanor.pressreader.android.core.Service;

import java.util.Hashtable;

public class GoogleAccountSignIn implements SocialSingInProvider {

    /**
     * Request code for the resolution activity. onActivityResult uses it to pick out results meant
     * for this provider.
     */
    private static final int RC_SIGN_IN = 3215;
    private GoogleApiClient googleClient;
    /**
     * True while a resolution activity started by onConnectionFailed is open, so a further failure
     * does not launch a second one. It is cleared in onActivityResult, or at once if the launch
     * throws.
     */
    private boolean mIntentInProgress;
    /**
     * Stops a second sign-in from starting while one is pending. It is cleared on connect, on an
     * unresolved failure and on a non-OK resolution result.
     */
    private boolean mSignInClicked;
    /**
     * Service and activity are stored only when a permission request interrupts sign-in. The
     * callback is also stored on every attempt, so that onActivityResult can report failure.
     */
    private Service service;
    private SocialSingInProviderCallback callback;
    private Activity activity;

    @Override
    public String getId() {
        return "google";
    }

    @Override
    public String getTitle() {
        return "Google";
    }

    @Override
    public String getIconUrl() {
        return null;
    }

    @Override
    public void requestLogin(final Activity activity, final Service service, final SocialSingInProviderCallback callback) {
        if (!PermissionActivity.hasPermission(Manifest.permission.GET_ACCOUNTS)) {
            this.activity = activity;
            this.service = service;
            this.callback = callback;
            // Sign-in stops here and resumes only when a permission result arrives with
            // GET_ACCOUNTS granted.
            activity.requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, 124);
            return;
        }

        // A repeated call while a sign-in is pending returns at once, and its callback is never
        // answered.
        if (mSignInClicked) {
            return;
        }

        mSignInClicked = true;
        this.callback = callback;
        // Any client left from an earlier attempt is disconnected before a new one replaces it.
        if (googleClient != null) {
            googleClient.disconnect();
        }

        googleClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                    @Override
                    public void onConnected(Bundle connectionHint) {
                        mSignInClicked = false;
                        // Without a current person, the client is disconnected and the sign-in
                        // fails.
                        if (Plus.PeopleApi.getCurrentPerson(googleClient) != null) {
                            Person person = Plus.PeopleApi.getCurrentPerson(googleClient);
                            JsonObject jo = new JsonObject();
                            jo.addProperty("Provider", getId());
                            // The auth type is always signup, even when this flow is reached
                            // through requestPermission.
                            jo.addProperty("AuthType", SocialSignInManager.AuthType.signup.name());
                            jo.addProperty("Id", person.getId());
                            // The email comes from the account name. Given and family names, and
                            // the picture URL, are added only when the profile has them.
                            jo.addProperty("Email", Plus.AccountApi.getAccountName(googleClient));
                            if (person.getName() != null) {
                                jo.addProperty("FirstName", person.getName().getGivenName());
                                jo.addProperty("LastName", person.getName().getFamilyName());
                            }
                            jo.addProperty("DisplayName", person.getDisplayName());
                            if (person.getImage() != null && person.getImage().hasUrl()) {
                                jo.addProperty("ProfileImageUrl", person.getImage().getUrl());
                            }

                            // The client is disconnected before the server call, because only the
                            // JSON built above is still needed.
                            googleClient.disconnect();
                            SocialSignInManager.authPersonInServices(service, jo, callback);
                        } else {
                            googleClient.disconnect();
                            callback.onError();
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        // A suspended connection is simply connected again.
                        googleClient.connect();
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        // Only one resolution activity runs at a time. If launching it throws, the
                        // flag is reset and the client connects again, which may fail and come
                        // back here.
                        if (!mIntentInProgress && connectionResult.hasResolution()) {
                            try {
                                mIntentInProgress = true;
                                activity.startIntentSenderForResult(connectionResult.getResolution().getIntentSender(), RC_SIGN_IN, null, 0, 0, 0);
                            } catch (IntentSender.SendIntentException e) {
                                mIntentInProgress = false;
                                googleClient.connect();
                            }
                        } else {
                            // Show the dialog for more instructions
                            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), activity, 0);
                            if (errorDialog != null) {
                                errorDialog.show();
                            }
                            // An unresolvable failure ends the attempt, so a new sign-in can
                            // start.
                            mSignInClicked = false;
                            callback.onError();
                        }
                    }
                })
                .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN).addScope(Plus.SCOPE_PLUS_PROFILE)
                .build();

        googleClient.connect();
    }

    @Override
    public void requestPermission(final Activity activity, final Service service, final SocialSingInProviderCallback callback) {
        // Sharing reuses sign-in unchanged, so the server sees signup in both cases.
        requestLogin(activity, service, callback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            if (googleClient != null) {
                // A non-OK result, such as the user backing out of the resolution, fails the
                // sign-in.
                if (resultCode != Activity.RESULT_OK) {
                    mSignInClicked = false;
                    if (callback != null) {
                        callback.onError();
                    }
                }

                // After a successful resolution the client connects again. If it is already
                // connecting but not yet connected, it is reconnected instead.
                if (resultCode == Activity.RESULT_OK) {
                    if (!googleClient.isConnecting()) {
                        googleClient.connect();
                    } else if (!googleClient.isConnected()) {
                        googleClient.reconnect();
                    }
                }

                mIntentInProgress = false;
            }
        }
    }

    @Override
    public void onAndroidPermissionsResult(Hashtable<String, Integer> mAsked) {
        // The manager passes on every permission result. Sign-in resumes only if GET_ACCOUNTS is
        // now granted, using the activity, service and callback stored when the permission was
        // requested.
        if (PermissionActivity.hasPermission(Manifest.permission.GET_ACCOUNTS)) {
            requestLogin(activity, service, callback);
        }
    }
}
