package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Set;

/**
 * Stand-in for com.google.android.gms.plus.Plus (Google+ API of play-services-plus, which no
 * registry reachable here serves and whose service no longer exists): only the members the project
 * calls. The API's client never connects: it reports the service as missing, so a GoogleApiClient
 * built with it calls its OnConnectionFailedListener. With no connected account, the people and
 * account calls know no person and no account name.
 */
public final class Plus {

    /**
     * A bare scope name, unlike the Google Plus API, whose scopes are full OAuth scope URLs.
     */
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("plus.login");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("plus.profile");

    private static final Api.ClientKey<UnavailableClient> CLIENT_KEY = new Api.ClientKey<>();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Plus.API",
            new Api.AbstractClientBuilder<UnavailableClient, Api.ApiOptions.NoOptions>() {
                @Override
                public UnavailableClient buildClient(Context context, Looper looper, ClientSettings settings,
                        Api.ApiOptions.NoOptions options, ConnectionCallbacks callbacks,
                        OnConnectionFailedListener failedListener) {
                    return new UnavailableClient();
                }
            }, CLIENT_KEY);

    public static final People PeopleApi = new People();
    public static final Account AccountApi = new Account();

    private Plus() {
    }

    public static final class People {
        private People() {
        }

        /**
         * The signed-in person; null, as no client connects.
         */
        public com.google.android.gms.plus.model.people.Person getCurrentPerson(GoogleApiClient client) {
            return null;
        }
    }

    public static final class Account {
        private Account() {
        }

        /**
         * The signed-in account's name; null, as no client connects.
         */
        public String getAccountName(GoogleApiClient client) {
            return null;
        }
    }

    /**
     * The client of an API whose service is not on the device.
     */
    static final class UnavailableClient implements Api.Client {
        @Override
        public void connect(BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
        }

        @Override
        public void disconnect(String reason) {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public boolean isConnecting() {
            return false;
        }

        @Override
        public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
            callbacks.onSignOutComplete();
        }

        @Override
        public boolean requiresAccount() {
            return false;
        }

        /**
         * False here, so nothing waits on Google Play services, unlike clients built on the Play
         * services base client, which report true by default.
         */
        @Override
        public boolean requiresGooglePlayServices() {
            return false;
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public Intent getSignInIntent() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
            writer.append(prefix).append("Plus.API: service missing").println();
        }

        @Override
        public IBinder getServiceBrokerBinder() {
            return null;
        }

        @Override
        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }

        @Override
        public String getEndpointPackageName() {
            return "com.google.android.gms";
        }

        @Override
        public int getMinApkVersion() {
            // Zero, unlike the Play services base client, which by default asks for the Play
            // services version the library was built with.
            return 0;
        }

        @Override
        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }

        @Override
        public Set<Scope> getScopesForConnectionlessNonSignIn() {
            return Collections.emptySet();
        }

        @Override
        public String getLastDisconnectMessage() {
            return null;
        }
    }
}
