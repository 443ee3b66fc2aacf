/*
 * Keeps the list of social sign-in providers and hosts the two server calls that turn provider
 * credentials into an auth key. The constructor registers the SDK-backed providers: Facebook
 * always, and Google only when Play services report success. When a service exists, it also asks
 * the primary service for the enabled networks. The reply replaces the provider map with one in
 * server order, reusing SDK-backed instances by id and creating generic web providers for the
 * other ids, and a loaded event is posted on the app bus. Activity and permission results are
 * passed to every current provider, and each provider checks whether a result is its own.
 */
package com.evsanor.pressreader.android.socialSignIn;

import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.net.JsonRequestHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SocialSignInManager {

    /**
     * SDK-backed providers by id. The map is filled only in the constructor, so a given id keeps
     * the same instance across reloads.
     */
    private Map<String, SocialSingInProvider> mNativeProviders = new HashMap<>(3);
    /**
     * Providers currently offered, in insertion order. Before the network list loads it holds the
     * SDK-backed ones; afterwards it holds exactly the server's list. It is guarded by its own
     * lock because a reload writes it from a computation thread.
     */
    private final Map<String, SocialSingInProvider> mProviders = new LinkedHashMap<>(3);
    /**
     * Held so that a reload does not start while an earlier one is still subscribed.
     */
    private Subscription mSubscriptionNetworks;

    public SocialSignInManager() {
        registerNativeNetwork(new FacebookSdk());
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(GApp.sInstance) == ConnectionResult.SUCCESS) {
            registerNativeNetwork(new GoogleAccountSignIn());
        }
        // The network list is requested only when at least one service exists.
        if (ServiceManager.getServicesCount() > 0) {
            loadEnabledNetworks();
        }
    }

    private void registerNativeNetwork(SocialSingInProvider p) {
        mNativeProviders.put(p.getId(), p);
        mProviders.put(p.getId(), p);
    }

    public void loadEnabledNetworks() {
        // A new request starts only if none has run yet, or if the last one has been unsubscribed.
        if (mSubscriptionNetworks == null || mSubscriptionNetworks.isUnsubscribed()) {
            mSubscriptionNetworks = new JsonRequestHelper(ServiceManager.getPrimaryService(), "ExternalAuth/GetSocialNetworks")
                    .sendRequestAsync()
                    .observeOn(Schedulers.computation())
                    .subscribe(new Subscriber<JsonElement>() {

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // On failure the current provider map is left unchanged.
                            e.printStackTrace();
                        }

                        @Override
                        public void onNext(JsonElement json) {
                            if (json != null) {
                                // The new map is built separately and swapped in under the lock,
                                // so readers never see it half filled.
                                Map<String, SocialSingInProvider> providers = new LinkedHashMap<>(3);
                                JsonElement elNetworks = json.getAsJsonObject().get("Networks");
                                if (elNetworks != null && elNetworks.isJsonArray()) {
                                    for (JsonElement el : elNetworks.getAsJsonArray()) {
                                        JsonObject jo = el.getAsJsonObject();
                                        // For example, a list with ids "facebook" and "other"
                                        // yields the existing FacebookSdk instance, then a new
                                        // GenericSocialSignIn built from the second entry's
                                        // DisplayName and IconUrl. A native provider missing from
                                        // the list is dropped from mProviders.
                                        String id = jo.get("Id").getAsString();

                                        if (mNativeProviders.containsKey(id)) {
                                            providers.put(id, mNativeProviders.get(id));
                                        } else {
                                            providers.put(id, new GenericSocialSignIn(id, jo.get("DisplayName").getAsString(), jo.get("IconUrl").getAsString()));
                                        }
                                    }
                                }

                                synchronized (mProviders) {
                                    mProviders.clear();
                                    mProviders.putAll(providers);
                                }
                                // The event carries its own list of the new providers rather than
                                // the live map.
                                GApp.sInstance.getBus().postEvent(new SocialNetworkLoadedEvent(new ArrayList<>(providers.values())));
                            }
                        }
                    });
        }
    }

    /**
     * Returns the live values view of the native map, not a copy.
     */
    public Collection<SocialSingInProvider> getNativeProviders() {
        return mNativeProviders.values();
    }

    public List<SocialSingInProvider> getSocialLoginProviders() {
        synchronized (mProviders) {
            // A copy is taken under the lock, so callers can iterate it while a reload replaces
            // the map.
            return new ArrayList<SocialSingInProvider>(mProviders.values());
        }
    }

    public SocialSingInProvider get(String id) {
        synchronized (mProviders) {
            return mProviders.get(id);
        }
    }

    /**
     * Posted after each network list reply that is not null, with the providers in server order.
     */
    public static class SocialNetworkLoadedEvent {
        public final List<SocialSingInProvider> list;

        public SocialNetworkLoadedEvent(List<SocialSingInProvider> list) {
            this.list = list;
        }
    }

    /**
     * Sent to the server by name, both in JSON bodies and in the generic provider's URL.
     */
    public enum AuthType {
        signup, sharing;
    }

    /**
     * Posts the provider name, token and auth type to the service, and answers the callback on the
     * main thread.
     */
    protected static void authorizeTokenInServices(Service service, String provider, String token, AuthType authType, final SocialSingInProvider.SocialSingInProviderCallback callback) {
        JsonObject jo = new JsonObject();
        jo.addProperty("provider", provider);
        jo.addProperty("token", token);
        jo.addProperty("authType", authType.name());

        new JsonRequestHelper(service, "ExternalAuth/AuthorizeToken")
                .setRequestBody(jo)
                .sendRequestAsync()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JsonElement>() {

                    @Override
                    public void onCompleted() {
                        unsubscribe();
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onError();
                    }

                    @Override
                    public void onNext(JsonElement json) {
                        if (json != null) {
                            // A reply with a non-null authKey is reported as authorised. A null
                            // reply or a JSON null key falls through to onError.
                            JsonElement el = json.getAsJsonObject().get("authKey");
                            if (!el.isJsonNull()) {
                                callback.onAuthorized(el.getAsString());
                                return;
                            }
                        }

                        callback.onError();
                    }
                });
    }

    /**
     * Same exchange as authorizeTokenInServices, except the body is the caller's person JSON,
     * which already names the provider and auth type.
     */
    protected static void authPersonInServices(Service service, JsonObject jo, final SocialSingInProvider.SocialSingInProviderCallback callback) {
        new JsonRequestHelper(service, "ExternalAuth/AuthPerson")
                .setRequestBody(jo)
                .sendRequestAsync()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JsonElement>() {

                    @Override
                    public void onCompleted() {
                        unsubscribe();
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onError();
                    }

                    @Override
                    public void onNext(JsonElement json) {
                        if (json != null) {
                            JsonElement el = json.getAsJsonObject().get("authKey");
                            if (!el.isJsonNull()) {
                                callback.onAuthorized(el.getAsString());
                                return;
                            }
                        }

                        callback.onError();
                    }
                });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Iterates over a copy, so a reload that replaces the map during the loop does not disturb
        // it.
        for (SocialSingInProvider p : getSocialLoginProviders()) {
            p.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onPermissionsResult(Hashtable<String, Integer> mAsked) {
        // Each provider decides for itself whether the permission result concerns it.
        for (SocialSingInProvider p : getSocialLoginProviders()) {
            p.onAndroidPermissionsResult(mAsked);
        }
    }
}
