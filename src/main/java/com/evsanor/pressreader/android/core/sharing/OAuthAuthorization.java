package com.evsanor.pressreader.android.core.sharing;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Gets an access token for a share service from its BaseOAuthProvider: shows the provider's
 * approval page in an OAuthAuthorizationDialog, catches the return to CALLBACK_URL and exchanges
 * the verifier. The listener is called on the main thread.
 */
public class OAuthAuthorization {

    /**
     * Outcome of an authorization page.
     */
    public interface OAuthListener {
        /**
         * @param values what the page returned, or null when it returned nothing to read
         */
        void onComplete(Bundle values);

        void onError(String error);

        void onCancel();
    }

    /** Where the approval page sends the user back; the dialog stops there. */
    static final String CALLBACK_URL = "oauth-callback://authorized";

    private final Sharing.ShareService mType;
    private String mAccessToken;
    private String mAccessTokenSecret;

    public OAuthAuthorization(Sharing.ShareService type) {
        mType = type;
    }

    /**
     * The provider of the share service, or null when the service has none.
     */
    private static BaseOAuthProvider getProvider(Sharing.ShareService type) {
        if (type == Sharing.ShareService.Twitter) {
            return TwitterSharing.sInstance;
        }
        return null;
    }

    public void authorize(final Activity activity, final OAuthListener listener) {
        final BaseOAuthProvider provider = getProvider(mType);
        if (provider == null) {
            listener.onError("No OAuth provider for " + mType);
            return;
        }

        Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() {
                // This build carries no consumer credentials of its own; a provider that needs
                // them answers with no page.
                return provider.getAuthorizationUrl(null, null, CALLBACK_URL);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        listener.onError(e.getMessage());
                    }

                    @Override
                    public void onNext(String url) {
                        if (TextUtils.isEmpty(url)) {
                            listener.onError("No authorization page for " + mType);
                        } else if (!activity.isFinishing()) {
                            showDialog(activity, url, provider, listener);
                        }
                    }
                });
    }

    private void showDialog(Activity activity, String url, final BaseOAuthProvider provider, final OAuthListener listener) {
        final OAuthAuthorizationDialog dialog = new OAuthAuthorizationDialog(activity, url, listener);
        // PDAuthorization keeps the dialog's spinner and error handling; the return to the
        // callback URL is taken here.
        dialog.setUpWebViewClient(dialog.new PDAuthorization() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(CALLBACK_URL)) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                dialog.dismiss();
                Uri uri = Uri.parse(url);
                String verifier = uri.getQueryParameter("oauth_verifier");
                if (uri.getQueryParameter("denied") != null || TextUtils.isEmpty(verifier)) {
                    listener.onCancel();
                } else {
                    requestAccessToken(provider, verifier, listener);
                }
                return true;
            }
        });
        dialog.show();
    }

    private void requestAccessToken(final BaseOAuthProvider provider, final String verifier, final OAuthListener listener) {
        Observable.fromCallable(new Callable<BaseOAuthProvider.Token>() {
            @Override
            public BaseOAuthProvider.Token call() {
                return provider.getAccessToken(verifier);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<BaseOAuthProvider.Token>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        listener.onError(e.getMessage());
                    }

                    @Override
                    public void onNext(BaseOAuthProvider.Token token) {
                        if (token == null) {
                            listener.onError("No access token from " + mType);
                            return;
                        }
                        mAccessToken = token.getToken();
                        mAccessTokenSecret = token.getSecret();
                        Bundle values = new Bundle();
                        values.putString("oauth_token", mAccessToken);
                        values.putString("oauth_token_secret", mAccessTokenSecret);
                        listener.onComplete(values);
                    }
                });
    }

    /**
     * Null until authorize has completed.
     */
    public String getAccessToken() {
        return mAccessToken;
    }

    public String getAccessTokenSecret() {
        return mAccessTokenSecret;
    }
}
