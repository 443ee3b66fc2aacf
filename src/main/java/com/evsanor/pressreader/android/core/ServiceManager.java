/*
 * Keeps the process-wide registry of services, keyed by service name, built once during class
 * initialization from ServiceDbAdapter rows. Server URL and opt-out come from the shared
 * preferences file, not the row. Service.create and Service.delete change the package-private map
 * directly, and the lookups here scan or query that same map. Helpers compare, hash and join lists
 * of services by id or name. The map is a plain HashMap with no locking.
 */
package com.evsanor.pressreader.android.core;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.trx.ServiceDbAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ServiceManager {
    /**
     * Keyed by name, so two rows with the same name leave only the later one loaded.
     */
    static final HashMap<String, Service> sServices;
    private static String servicesAsString;

    /**
     * Preference file name; per-service keys are the service name plus PREF_URL or PREF_OPTOUT.
     */
    public static final String PREF_SERVICES = "services";
    public static final String PREF_URL = "_url";
    static final String PREF_OPTOUT = "_optout";

    static {
        // Runs on first use of the class and relies on GApp.sInstance already existing. A null
        // cursor leaves the registry empty.
        HashMap<String, Service> services = new HashMap<>();
        final Cursor c = ServiceDbAdapter.getServices();
        if (c != null) {
            try {
                int indexId = c.getColumnIndex("id");
                int indexName = c.getColumnIndex("name");
                int indexDisplayName = c.getColumnIndex("display_name");
                int indexClient = c.getColumnIndex("client_name");
                int indexUrl = c.getColumnIndex("url");
                int indexApplicationUrl = c.getColumnIndex("application_url");
                int indexUserName = c.getColumnIndex("user_name");
                int indexActivationNumber = c.getColumnIndex("activation_number");
                int indexActivationType = c.getColumnIndex("activation_type");
                int indexActivationId = c.getColumnIndex("activation_id");
                int indexOnlineViewUrl = c.getColumnIndex("online_view_url");
                int indexLogonName = c.getColumnIndex("logon_name");
                int indexUserFullName = c.getColumnIndex("full_name");
                int indexProfilePhotoUrl = c.getColumnIndex("photo_url");
                int indexAccountNumber = c.getColumnIndex("account_number");
                while (c.moveToNext()) {
                    Service service = new Service();
                    service.mId = c.getLong(indexId);
                    service.mName = c.getString(indexName);
                    service.mDisplayName = c.getString(indexDisplayName);
                    service.mClientName = c.getString(indexClient);
                    service.mUrl = c.getString(indexUrl);
                    service.mApplicationUrl = c.getString(indexApplicationUrl);
                    service.mUserName = c.getString(indexUserName);
                    service.mActivationNumber = c.getString(indexActivationNumber);
                    // Stored value 1 means RegisteredUser and anything else means DeviceAccount,
                    // which differs from the ordinal encoding used in parcels.
                    service.mActivationType = c.getInt(indexActivationType) == 1 ? Service.ActivationTypes.RegisteredUser : Service.ActivationTypes.DeviceAccount;
                    service.mActivationId = c.getString(indexActivationId);
                    service.mOnlineViewUrl = c.getString(indexOnlineViewUrl);
                    // Missing preference entries default to a null server URL and no opt-out.
                    service.mServerUrl = GApp.sInstance.getSharedPreferences(PREF_SERVICES, Context.MODE_PRIVATE).getString(service.mName + PREF_URL, null);
                    service.mIsOptOut = GApp.sInstance.getSharedPreferences(PREF_SERVICES, Context.MODE_PRIVATE).getBoolean(service.mName + PREF_OPTOUT, false);
                    service.mLogonName = c.getString(indexLogonName);
                    service.mFullName = c.getString(indexUserFullName);
                    // Goes through the setter, so each service with a photo URL schedules an
                    // avatar load during class initialization.
                    service.setProfilePhotoUrl(c.getString(indexProfilePhotoUrl));
                    // Any exception reading the account number leaves it as -1 instead of aborting
                    // the load.
                    try {
                        service.mAccountNumber = c.getLong(indexAccountNumber);
                    } catch (Exception exception) {
                        service.mAccountNumber = -1;
                    }
                    services.put(service.mName, service);
                }
            } finally {
                // Closing in finally releases the cursor even when reading a row throws.
                c.close();
            }

        }
        sServices = services;
    }


    public static List<Service> getServices() {
        // Returns a copy in HashMap order, which is unspecified; changing the list does not change
        // the registry.
        return new ArrayList<Service>(sServices.values());
    }

    public static int getServicesCount() {
        return sServices.size();
    }

    public static Service getByName(String name) {
        if (TextUtils.isEmpty(name))
            return null;
        return sServices.get(name);
    }

    /**
     * Linear scan comparing the unboxed id; the first match in map order wins.
     */
    public static Service getById(Long id) {
        if (id == null)
            return null;
        for (Service service : sServices.values()) {
            if (id == service.getId())
                return service;
        }
        return null;
    }

    /**
     * Case-sensitive exact match on the server URL; services with no server URL never match.
     */
    public static Service getByUrl(String url) {
        if (TextUtils.isEmpty(url))
            return null;
        for (Service service : sServices.values()) {
            if (url.equals(service.getServerUrl()))
                return service;
        }
        return null;
    }

    public static Service getPrimaryService() {
        return getByName(GApp.sInstance.getGeneralInfo().getServiceName());
    }

    /**
     * Falls back to the primary service, which is itself null when no service has the primary
     * name.
     */
    public static Service getByNameOrDefault(String name) {
        Service result = getByName(name);
        return result != null ? result : getPrimaryService();
    }

    /**
     * Picks the highest id; an empty registry gives null.
     */
    public static Service getLastService() {
        Service res = null;
        List<Service> services = getServices();
        for (Service service : services) {
            if (res == null || (res.getId() < service.getId()))
                res = service;
        }
        return res;
    }

    public static List<Service> getOfflineServices() {
        List<Service> result = new ArrayList<>();
        List<Service> services = getServices();
        for (Service service : services) {
            if (service.isOffline())
                result.add(service);
        }
        return result;
    }

    public static boolean equalServices(final List<Service> services) {
        // The size check catches duplicates that the id sets hide. For example, ids [1,1] against
        // a registry {1} give equal sets but sizes 2 and 1.
        List<Service> allServices = getServices();
        // A null list is never equal. Otherwise the lists need the same size and the same set of
        // ids.
        return services != null && services.size() == allServices.size() && getIds(services).equals(getIds(allServices));
    }

    private static Set<Long> getIds(final List<Service> services) {
        Set<Long> ids = new HashSet<>();
        for (Service service : services) {
            ids.add(service.getId());
        }
        return ids;
    }

    /**
     * Sums the ids, so different lists can collide. For example, ids {1,4} and {2,3} both give 5.
     * An empty list gives 0.
     */
    public static long getHash(final List<Service> services) {
        long res = 0;
        for (Service service : services) {
            res += service.getId();
        }
        return res;
    }

    /**
     * Empties only the in-memory map; database rows and preferences stay.
     */
    public static void clear() {
        sServices.clear();
    }

    /**
     * Names joined with commas and no spaces, in map order; an empty registry gives "".
     */
    public static String getServicesAsString() {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Service s : getServices()) {
            if (!first) {
                result.append(",");
            }
            result.append(s.getName());
            first = false;
        }
        return result.toString();
    }
}
