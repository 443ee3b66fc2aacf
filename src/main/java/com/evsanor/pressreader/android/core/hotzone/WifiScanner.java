/*
 * Downloads a Bloom filter of hotspot MACs once, as hex text on an io thread, when constructed.
 * Scanned Wi-Fi BSSIDs are then tested against it, so status requests carry only likely hotspots.
 * Until the download succeeds the filter is null and every scan yields an empty list.
 */
package com.evsanor.pressreader.android.core.hotzone;

import android.net.wifi.ScanResult;
import android.sax.EndTextElementListener;

import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.hotzone.bloomfilter.BinAscii;
import com.evsanor.pressreader.android.core.hotzone.bloomfilter.BloomFilter;
import com.evsanor.pressreader.android.core.net.HttpRequestHelper;

import java.io.InvalidObjectException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

class WifiScanner {

    /**
     * Written on the io thread and read by status refreshes on other threads, so it is volatile.
     */
    private volatile BloomFilter bloomFilter;

    public WifiScanner() {
        Observable.create(new Observable.OnSubscribe<BloomFilter>() {
            @Override
            public void call(Subscriber<? super BloomFilter> subscriber) {

                // The filter request goes to the primary service without authentication info.
                HttpRequestHelper http = new HttpRequestHelper("get-bloom-filter").setAppendAuthInfo(false);
                http.getResponseElement().getChild("bf").setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        try {
                            // The hex body is decoded to bytes before loading; a malformed filter
                            // is reported through onError and the field stays null.
                            subscriber.onNext(BloomFilter.load(BinAscii.unhexlify(body)));
                        } catch (InvalidObjectException e) {
                            subscriber.onError(e);
                        }
                    }
                });
                try {
                    http.sendRequest(ServiceManager.getPrimaryService());
                } catch (Exception e) {
                    subscriber.onError(e);
                }
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).subscribe(new Subscriber<BloomFilter>() {

            @Override
            public void onCompleted() {
                unsubscribe();
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onNext(BloomFilter bloomFilter) {
                WifiScanner.this.bloomFilter = bloomFilter;
            }
        });
    }

    /**
     * MACs are tested as their decimal strings. Bloom filters can return false positives but not
     * false negatives, so a non-hotspot MAC may occasionally pass.
     */
    private boolean isValidMacAddress(BigInteger mac) {
        return bloomFilter != null && mac != null && bloomFilter.contains(String.valueOf(mac));
    }

    /**
     * Returns list of accessible Wifi MAC addresses contained in BloomFilter supplied by backend
     */
    public List<BigInteger> getWifiAvailableFiltered() {
        // The capacity of 10 is only a sizing hint; the list grows with the number of matches.
        List<BigInteger> list = new ArrayList<>(10);
        List<ScanResult> items = NetworkConnectionManager.getWifiAvailableFiltered();
        for (ScanResult leaf : items) {
            BigInteger mac = NetworkConnectionManager.convertMacToBigInteger(leaf.BSSID);
            if (isValidMacAddress(mac)) {
                list.add(mac);
            }

        }
        return list;
    }
}
