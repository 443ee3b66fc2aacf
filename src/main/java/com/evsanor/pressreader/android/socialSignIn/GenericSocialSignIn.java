/*
 * Handles sign-in or sharing authorisation for networks that the server lists but that have no
 * SDK-backed provider, by showing a web OAuth dialog. Both request methods go through showDialog.
 * It first fetches an online token for the service on an IO thread. Then, on the main thread, it
 * builds the service's external-auth request URL from the provider id, a random key and the auth
 * type, and opens the dialog on that URL. When the dialog completes, the same random key goes to
 * the callback as the auth key; errors and cancellation both end in callback.onError.
 */
package com.evsanor.pressreader.android.socialSignIn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.sharing.OAuthAuthorization;
import com.evsanor.pressreader.android.core.sharing.OAuthAuthorizationDialog;

import java.util.Hashtable;
import java.util.UUID;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class GenericSocialSignIn implements SocialSingInProvider {

    /**
     * Id, title and icon URL come from the server's network list entry and do not change after
     * construction.
     */
    private String mId;
    private String mTitle;
    private String mIconUrl;

    public GenericSocialSignIn(String id, String title, String iconUrl) {
        mId = id;
        mTitle = title;
        mIconUrl = iconUrl;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getIconUrl() {
        return mIconUrl;
    }

    @Override
    public void requestLogin(Activity activity, Service service, SocialSingInProviderCallback callback) {
        showDialog(activity, service, callback, SocialSignInManager.AuthType.signup);
    }

    @Override
    public void requestPermission(Activity activity, Service service, SocialSingInProviderCallback callback) {
        showDialog(activity, service, callback, SocialSignInManager.AuthType.sharing);
    }

    private void showDialog(final Activity activity, final Service service, final SocialSingInProviderCallback callback, final SocialSignInManager.AuthType authType) {
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // Runs on the IO scheduler, which keeps the synchronous token lookup off the main
                // thread.
                String token = PRRequests.getOnlineToken(service);
                subscriber.onNext(token);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                        // Only one token is ever emitted, so the subscription ends as soon as it
                        // completes.
                        unsubscribe();
                    }

                    // A failure to get the token is reported to the callback as an error.
                    @Override
                    public void onError(Throwable e) {
                        callback.onError();
                    }

                    @Override
                    public void onNext(String token) {
                        // If the activity is already finishing, no dialog is shown and the
                        // callback gets no answer at all.
                        if (activity.isFinishing()) {
                            return;
                        }

                        // The key identifies this authorisation request to the server and is later
                        // handed back as the auth key. The URL and onComplete must therefore use
                        // the same value.
                        final String key = UUID.randomUUID().toString();
                        final String requestUrl = ResourceUrl.ONLINE_SERVICES.getServiceUrl(
                                service, token, "externalauth/requestauthorization");
                        // The enum is formatted by its name. For example, provider id "acme", key
                        // k and auth type sharing append "&provider=acme&key=k&authtype=sharing".
                        final String requestAuthUrl =
                                requestUrl + String.format("&provider=%s&key=%s&authtype=%s", mId, key, authType);
                        final OAuthAuthorizationDialog dialog = new OAuthAuthorizationDialog(activity, requestAuthUrl,
                                new OAuthAuthorization.OAuthListener() {
                                    @Override
                                    public void onError(String error) {
                                        callback.onError();
                                    }

                                    public void onCancel() {
                                        // Cancelling the dialog is reported the same way as an
                                        // error, so callers cannot tell the two apart.
                                        callback.onError();
                                    }

                                    @Override
                                    public void onComplete(Bundle values) {
                                        // The dialog returns no token; the locally generated key
                                        // is the auth key.
                                        callback.onAuthorized(key);
                                    }
                                });

                        dialog.setUpWebViewClient(dialog.new PDAuthorization());
                        dialog.show();
                    }
                });
    }

    /**
     * Results arrive through the dialog listener, so activity and permission results are ignored
     * here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onAndroidPermissionsResult(Hashtable<String, Integer> mAsked) {
    }
}
