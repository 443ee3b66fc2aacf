/*
 * A Timber tree that forwards every log call to an NSLoggerClient aimed at a remote viewer host,
 * plus a helper that finds such viewers on the local network. Each constructed tree is kept in a
 * static field so that the next one can uproot it from Timber. Discovery returns an observable
 * that holds a Wi-Fi multicast lock and an NSD discovery listener in fields. These stay active
 * after subscription until close() releases them, because the subscriber is never completed here.
 */
package com.evsanor.pressreader.android.core.logger;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.evsanor.pressreader.android.GApp;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class PRLogViewerTree extends Timber.Tree {

    public static PRLogViewerTree instance;

    private NSLoggerClient nsLogger;

    public PRLogViewerTree(String remoteHost, int remotePort, boolean useSSL) {

        // Only an earlier tree is removed; this constructor does not plant itself, so the caller
        // must plant the new tree.
        if (instance != null) {
            try {
                // An IllegalArgumentException from uproot is ignored, so an earlier tree that is
                // no longer planted does not stop construction.
                Timber.uproot(instance);
            } catch (IllegalArgumentException e) {

            }
        }

        nsLogger = new NSLoggerClient(GApp.sInstance);
        nsLogger.setRemoteHost(remoteHost, remotePort, useSSL);

        instance = this;
    }

	@Override
	protected void log(int priority, String tag, String message) {
		nsLogger.log(tag, priority, message);
	}

	public static class PRLogViewerTreeDiscovery {

		private NsdManager.DiscoveryListener mDiscoveryListener;
		private NsdManager                   mNsdManager;
		private WifiManager.MulticastLock    multicastLock;

		/**
		 * Found services come out as lists gathered every 5 seconds on the io scheduler, so a
		 * window with no finds gives an empty list.
		 */
		public Observable<List<NsdServiceInfo>> discoverNsLoggerViewers(final boolean useSSL) {
			return Observable.create(new Observable.OnSubscribe<NsdServiceInfo>() {
				@Override
				public void call(Subscriber<? super NsdServiceInfo> subscriber) {
					WifiManager wifi = (WifiManager)GApp.sInstance.getSystemService(Context.WIFI_SERVICE);
					// Without this lock the Wi-Fi interface may drop the multicast packets that
					// DNS-SD discovery relies on.
					multicastLock = wifi.createMulticastLock("NSLoggerBonjourLock");
					mNsdManager = (NsdManager)GApp.sInstance.getSystemService(Context.NSD_SERVICE);

					try {

						multicastLock.acquire();
						String serviceType = "_nslogger._tcp.";
						if (useSSL) {
							serviceType = "_nslogger-ssl._tcp.";
						}

						mDiscoveryListener = new NsdManager.DiscoveryListener() {
							@Override
							public void onDiscoveryStarted(String s) {
								Log.d("PRLogViewerTree", "Service discovery started");
							}

							@Override
							public void onServiceFound(NsdServiceInfo serviceInfo) {
								Log.d("PRLogViewerTree", "Service discovery success: " + serviceInfo);
								// Lost services are only logged and are never taken out of the
								// stream.
								subscriber.onNext(serviceInfo);
							}

							@Override
							public void onServiceLost(NsdServiceInfo serviceInfo) {
								Log.e("PRLogViewerTree", "Service lost " + serviceInfo);
							}

							@Override
							public void onDiscoveryStopped(String serviceType) {
								Log.i("PRLogViewerTree", "Discovery stopped: " + serviceType);
							}

							@Override
							public void onStartDiscoveryFailed(String serviceType, int errorCode) {
								Log.e("PRLogViewerTree", "Discovery failed: serviceType:" + serviceType + ", Error code:" + errorCode);
							}

							@Override
							public void onStopDiscoveryFailed(String serviceType, int errorCode) {
								Log.e("PRLogViewerTree", "Discovery failed: Error code:" + errorCode);
							}
						};

						// The listener is kept in a field because close() needs it to stop this
						// discovery.
						mNsdManager.discoverServices(
								serviceType, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);

					} catch (Exception ex) {
						// The error is logged but not passed to the subscriber, which gets no
						// further items.
						Timber.e("PRLogViewerTree", ex);
						multicastLock.release();
						// Clearing the field keeps close() from releasing the lock a second time.
						multicastLock = null;
					}
				}
			})
					.observeOn(Schedulers.io())
					.buffer(5, TimeUnit.SECONDS);
		}

		/**
		 * Safe to call more than once, since each resource is released only while its field is
		 * non-null and is then cleared.
		 */
		public void close() {
			if (multicastLock != null) {
				multicastLock.release();
				multicastLock = null;
			}

			if (mNsdManager != null) {
				if (mDiscoveryListener != null) {
					mNsdManager.stopServiceDiscovery(mDiscoveryListener);
					mDiscoveryListener = null;
				}
				mNsdManager = null;
			}
		}
	}
}
