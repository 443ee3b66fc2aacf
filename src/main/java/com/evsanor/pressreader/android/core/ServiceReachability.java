/*
 * Tracks which configured services currently answer over the network and tells registered
 * listeners when that set changes. Every probe runs on a single-thread pool, so start() calls
 * queue up and run one at a time. The worker refreshes mServices, the shared reachable list
 * guarded by its own monitor, and also keeps a separate flag for the main server. Probes are
 * limited by CHECK_INTERVAL: globally through mLastTimeChecked and per service by comparing its
 * reachable time, unless forced. Readers such as getOnlineServices copy mServices and drop entries
 * ServiceManager no longer lists, and the sorting and preference helpers build on that filtered
 * copy.
 */
package com.evsanor.pressreader.android.core;

import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.net.HttpRequestHelper;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.core.trx.ServiceDbAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ServiceReachability {
    /**
     * Per-probe timeout in milliseconds, passed to isServerReachable for each server URL group.
     */
    private static final int TIMEOUT = 3000;
    /**
     * CHECK_INTERVAL is five minutes in milliseconds: the minimum age of a previous result before
     * check(), a per-service probe or the main server probe runs again.
     */
    private static final long LAST_CHECK = 300000L,
            CHECK_INTERVAL = 300000L;

    /**
     * Event posted on the app bus when a newly added reachable service is the primary one; being a
     * non-static inner class it is created through an instance, as addOnlineService does with
     * this.new.
     */
    public class PrimaryAccountChanged {
        public Service service;

        public PrimaryAccountChanged(Service service) {
            this.service = service;
        }
    }

    public interface Listener {
        void onReachableChanged();
    }

    private final List<Service> mServices = new ArrayList<Service>();
    private final List<Listener> mListener = new ArrayList<ServiceReachability.Listener>();
    /**
     * One core and one maximum thread, so queued probes never overlap and run in submission order.
     */
    private final ThreadPool mExecutor = new ThreadPool("ServiceReachability", 1, 1);
    /**
     * Registered at construction; a connectivity change queues a probe only while at least one
     * listener is registered.
     */
    private final NetworkConnectionManager.NetworkConnectionListener mNetworkReceiver = NetworkConnectionManager.addListener(new NetworkConnectionManager.NetworkConnectionListener() {
        @Override
        public void onChanged(boolean isConnected) {
                if (!mListener.isEmpty()) {
                    start();
                }
        }
    });

    /**
     * Wall-clock time the last probe started; zero means no probe has run yet, which makes the
     * first run seed mServices from ServiceManager.
     */
    private long mLastTimeChecked;

    /**
     * Result of the last main server probe, kept apart from per-service results and refreshed at
     * most once per CHECK_INTERVAL unless forced.
     */
    private boolean mPressReaderServiceOnline;
    private long mPressReaderServiceOnlineTime;

    public ServiceReachability() {
        start();
    }

    /**
     * Clears the main-server timestamp and queues a forced probe, so both the per-service caches
     * and the main server check are bypassed on the next run.
     */
    public void force() {
        mPressReaderServiceOnlineTime = 0;
        start(true);
    }

    public void check() {
        // Math.abs keeps the test working if the clock moves backwards; while mLastTimeChecked is
        // still zero the difference exceeds the interval, so the first call always queues a probe.
        if (Math.abs(System.currentTimeMillis() - mLastTimeChecked) > CHECK_INTERVAL) {
            start();
        }
    }

    /**
     * Returns false without a network. Otherwise returns true if any reachable service is not
     * offline, true when no services are configured at all, and else the cached main server
     * result.
     */
    public boolean pressReaderOnline() {
        if (!NetworkConnectionManager.isNetworkAvailable()) {
            return false;
        } else {
            List<Service> online = getOnlineServices();

            for (Service service : online) {
                if (!service.isOffline()) {
                    return true;
                }
            }
        }

        if (ServiceManager.getServices().isEmpty()) {
            return true;
        }

        return mPressReaderServiceOnline;
    }

    private void start() {
        start(false);
    }

    private void start(final boolean forceCheck) {
        mExecutor.execute(new ThreadPool.TagedRunnable("ServiceReachable") {

            private void checkPressReader(boolean forceCheck) {
                // Probes the main server with a 10 second timeout, passing no service. The probe
                // is skipped when the cached result is younger than CHECK_INTERVAL and the call is
                // not forced.
                if (forceCheck || Math.abs(System.currentTimeMillis() - mPressReaderServiceOnlineTime) > CHECK_INTERVAL) {
                    if (NetworkConnectionManager.isNetworkAvailable()) {
                        mPressReaderServiceOnline = PRRequests.isServerReachable(null, 10000);
                    } else {
                        mPressReaderServiceOnline = false;
                    }

                    mPressReaderServiceOnlineTime = System.currentTimeMillis();
                }
            }

            @Override
            public void run() {
                // On the first run mServices is seeded with every known service, so the first hash
                // comparison below is made against the full list.
                if (mLastTimeChecked == 0) {
                    synchronized (mServices) {
                        mServices.addAll(ServiceManager.getServices());
                    }
                }
                // Stamped before probing, so check() calls made while this run is in progress see
                // a fresh time and do not queue duplicate runs.
                mLastTimeChecked = System.currentTimeMillis();
                long hashBefore = 0;
                synchronized (mServices) {
                    hashBefore = ServiceManager.getHash(mServices);
                }
                if (forceCheck) {
                    mPressReaderServiceOnlineTime = 0;
                }
                List<Service> services = getReachableServices(TIMEOUT, forceCheck);

                // mServices is replaced and listeners are told only when the reachable set differs
                // by hash; the main server flag is then re-probed at once so it matches the new
                // set.
                if (hashBefore != ServiceManager.getHash(services)) {
                    checkPressReader(true);
                    synchronized (mServices) {
                        mServices.clear();
                        mServices.addAll(services);
                        // Listeners run on this worker thread while mServices is locked, so a slow
                        // listener delays later probes and any thread reading the list.
                        notifyChanged();
                    }
                }

                // Offline services without an online view URL get one fetched and stored; any
                // failure is swallowed so one service cannot stop the rest or the final main
                // server check.
                for (Service service : services) {
                    if (service.isOffline() && TextUtils.isEmpty(service.getOnlineViewUrl())) {
                        try {
                            String url = PRRequests.getOnlineViewUrl(service);
                            service.setOnlineViewUrl(url);
                            ServiceDbAdapter.update(service);
                        } catch (Throwable e) {
                        }
                    }
                }

                checkPressReader(false);
            }

        });
    }

    /**
     * Groups valid services by server URL so each URL is probed once, then tries the groups tier
     * by tier and stops at the first tier that yields any reachable service. Returns an empty list
     * with no network. Example: if one offline server answers, online and opt-out servers are
     * neither probed nor returned.
     */
    private List<Service> getReachableServices(int timeout, boolean forceCheck) {
        List<Service> all = ServiceManager.getServices();

        List<Service> reachable = new ArrayList<Service>();
        Map<String, List<Service>> offlineMap = new HashMap<String, List<Service>>();
        Map<String, List<Service>> optOutMap = new HashMap<String, List<Service>>();
        Map<String, List<Service>> onlineMap = new HashMap<String, List<Service>>();

        if (!NetworkConnectionManager.isNetworkAvailable()) {
            return reachable;
        }
        
        // With no primary service the device is authorized first and, on success, the service list
        // is reloaded so the new accounts are probed too; failures are only logged.
        if (ServiceManager.getPrimaryService() == null) {
            try {
                if (DeviceAuthorizationManager.authorize() != null) {
                    all = ServiceManager.getServices(); //reload services after device authorization
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        for (Service service : all) {
            final String url = HttpRequestHelper.getServerUrl(service);

            if (!service.isOffline()) {
                addMapping(onlineMap, url, service);
            } else {
                if (service.isOptOut()) {
                    addMapping(optOutMap, url, service);
                } else {
                    addMapping(offlineMap, url, service);
                }
            }
        }

        // offline services first, then online ones, then opt-out ones as a last resort
        checkCollection(timeout, reachable, offlineMap, forceCheck);

        if (reachable.isEmpty()) {
            checkCollection(timeout, reachable, onlineMap, forceCheck);
        }

        if (reachable.isEmpty()) {
            checkCollection(timeout, reachable, optOutMap, forceCheck);
        }

        return reachable;
    }

    /**
     * The first service in each URL group stands for the whole group: if it answers, or if its
     * reachable time is within CHECK_INTERVAL of now and the call is not forced, every service
     * sharing that URL is added.
     */
    private void checkCollection(int timeout, List<Service> reachable, Map<String, List<Service>> serviceMap, boolean forceCheck) {
        for (List<Service> services : serviceMap.values()) {
            Service currentService = services.get(0);

            if (forceCheck) {
                if (PRRequests.isServerReachable(currentService, timeout)) {
                    reachable.addAll(services);
                }
            } else {
                if (Math.abs(currentService.getReachableTime() - System.currentTimeMillis()) > CHECK_INTERVAL) {
                    if (PRRequests.isServerReachable(currentService, timeout)) {
                        reachable.addAll(services);
                    }
                } else {
                    reachable.addAll(services);
                }
            }
        }
    }

    /**
     * Invalid services are left out of every group, so they are never reported reachable.
     */
    private void addMapping(Map<String, List<Service>> mapping, final String url, Service service) {
        if (service.isValid()) {
            if (!mapping.containsKey(url)) {
                mapping.put(url, new LinkedList<Service>());
            }

            mapping.get(url).add(service);
        }
    }

    /**
     * An exception from any listener is caught and logged, but it ends the loop, so later
     * listeners miss that change.
     */
    private void notifyChanged() {
        try {
            synchronized (mListener) {
                
                for (Listener l : mListener) {
                    l.onReachableChanged();
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * The first listener to register triggers an interval-limited check; null and duplicate
     * listeners are ignored.
     */
    public void addListener(Listener listener) {
        synchronized (mListener) {
            if (mListener.isEmpty()) {
                check();
            }

            if (listener != null && !mListener.contains(listener)) {
                mListener.add(listener);
            }
        }
    }

    public void removeListener(Listener listener) {
        synchronized (mListener) {
            mListener.remove(listener);
        }
    }

    /**
     * Clears listeners, unregisters the connectivity callback and stops the worker; later start()
     * calls are rejected by the executor, and ThreadPool only logs the rejection.
     */
    public void shutdown() {
        synchronized (mListener) {
            mListener.clear();
        }

        NetworkConnectionManager.removeListener(mNetworkReceiver);
        mExecutor.shutdown();
    }

    /**
     * Adds the service to the reachable set at once, without probing, then notifies listeners and
     * posts PrimaryAccountChanged for a primary service. The queued probe can remove it again if
     * it does not answer; a null service only queues the probe.
     */
    public void addOnlineService(Service service) {
        if (service != null) {
            boolean changed = false;

            synchronized (mServices) {
                if (!mServices.contains(service)) {
                    changed = true;

                    mServices.add(service);
                }
            }
            if (changed) {
                notifyChanged();
                
                if (service.isPrimary()) {
                    GApp.sInstance.getBus().postEvent(this.new PrimaryAccountChanged(service));
                }
            }
        }

        start();
    }

    /**
     * Removes the service, notifies listeners only if it was present, then queues a probe; a null
     * service does nothing.
     */
    public void removeService(Service service) {
        if (service != null) {
            boolean changed = false;

            synchronized (mServices) {
                changed = mServices.remove(service);
            }

            if (changed) {
                notifyChanged();
            }

            start();
        }
    }

    public boolean isReachable(Service service) {
        synchronized (mServices) {
            return mServices.contains(service) && mServices.size() > 0;
        }
    }
    
    public List<Service> getOnlineServices() {
        return getOnlineServices(false);
    }

    public List<Service> getOnlineServices(boolean offlineOnly) {
        return getOnlineServices(offlineOnly, false);
    }

    /**
     * Returns a snapshot of mServices minus the services ServiceManager no longer lists. An empty
     * result with needReloadIfEmpty queues a probe; otherwise stale entries trigger an
     * interval-limited check. With offlineOnly, online services are dropped only if at least one
     * offline one remains, so the list falls back to all reachable services instead of becoming
     * empty.
     */
    public List<Service> getOnlineServices(boolean offlineOnly, boolean needReloadIfEmpty) {
        List<Service> onlineServices;

        synchronized (mServices) {
            onlineServices = new ArrayList<Service>(mServices);
        }

        List<Service> services = ServiceManager.getServices();

        boolean wasInvalidService = false;
        boolean includeOfflineAccounts = false;

        // The index advances only when nothing was removed, because remove(i) shifts the next item
        // into slot i.
        for (int i = 0; i < onlineServices.size();) {
            Service s = onlineServices.get(i);
            if (!services.contains(s)) {
                wasInvalidService = true;
                onlineServices.remove(i);
            } else {
                includeOfflineAccounts |= s.isOffline();
                i++;
            }
        }

        if (needReloadIfEmpty && onlineServices.isEmpty()) {
            start();
        } else if (wasInvalidService) {
            check();
        }

        if (offlineOnly && includeOfflineAccounts && !onlineServices.isEmpty()) {
            for (int i = 0; i < onlineServices.size();) {
                Service s = onlineServices.get(i);
                if (!s.isOffline()) {
                    onlineServices.remove(i);
                } else {
                    i++;
                }
            }
        }

        return onlineServices;
    }

    /**
     * Sorts the given list in place and returns it, with unreachable services first and reachable
     * ones after; Collections.sort is stable, so each group keeps its order. A foreground service
     * is appended if missing and, when reachable, moved to the front. Example: [A reachable, B
     * unreachable, F reachable foreground] sorts to [B, A, F] and ends as [F, B, A].
     */
    public List<Service> sortServices(List<Service> services, final Service foregroundService) {
        final List<Service> onlineServices = getOnlineServices();

        if (foregroundService != null && !services.contains(foregroundService)) {
            services.add(foregroundService);
        }

        Collections.sort(services, new Comparator<Service>() {
            @Override
            public int compare(Service service1, Service service2) {
                boolean service1Reachable = onlineServices.contains(service1);
                boolean service2Reachable = onlineServices.contains(service2);

                return service1Reachable == service2Reachable ? 0 : (service1Reachable ? 1 : -1);
            }
        });

        if (foregroundService != null && onlineServices.contains(foregroundService)) {
            services.remove(foregroundService);
            services.add(0, foregroundService);
        }

        return services;

    }

    /**
     * True when at least one known offline-type service is in the reachable set.
     */
    public boolean isOfflineAvailable() {
        boolean offlineAvailable = false;

        for (Service service : ServiceManager.getServices()) {
            if (service.isOffline() && isReachable(service)) {
                offlineAvailable = true;
            }
        }
        return offlineAvailable;
    }

    /**
     * A given service is returned unchanged. Otherwise the order is: the first reachable offline
     * service, the primary if reachable, the last used if reachable, then the first reachable one.
     * With nothing reachable it falls back to the primary, then the last used, which may be null.
     * Reachability is read from the app-wide instance, not from this one.
     */
    public Service getPreferredOnlineService(Service service) {
        Service preferredService = null;
        if (service != null) {
            preferredService = service;
        } else {
            final List<Service> onlineServices = GApp.sInstance.getServiceReachability().getOnlineServices(true);
            final Service lastService = ServiceManager.getLastService();

            final Service primaryService = ServiceManager.getPrimaryService();

            if (GApp.sInstance.getServiceReachability().isOfflineAvailable()) {
                for (Service serv : onlineServices) {
                    if (serv.isOffline()) {
                        preferredService = serv;
                        break;
                    }
                }
            }

            if (preferredService == null) {
                if (!onlineServices.isEmpty()) {
                    if (onlineServices.contains(primaryService)) {
                        preferredService = primaryService;
                    } else if (onlineServices.contains(lastService)) {
                        preferredService = lastService;
                    } else {
                        preferredService = onlineServices.get(0);
                    }
                } else if (primaryService != null) {
                    preferredService = primaryService;
                } else {
                    preferredService = lastService;
                }
            }
        }
        return preferredService;
    }
}
