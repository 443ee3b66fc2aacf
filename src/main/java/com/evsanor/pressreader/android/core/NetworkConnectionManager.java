/*
 * Answers connectivity questions through static methods backed by the app instance's
 * ConnectivityManager and WifiManager. Loading the class registers a receiver for connectivity
 * broadcasts; on each settled change it pushes isNetworkAvailable to every registered listener
 * until shutdown unregisters the listeners and the receiver. Availability honours the app's
 * offline mode, and canConnect and needPauseItemDueNetworkSettings combine it with the user's
 * Wi-Fi-only setting. Other helpers read the SSID, BSSID and device MAC address and turn a MAC
 * string into a number.
 */
package com.evsanor.pressreader.android.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Observable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;

import java.math.BigInteger;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NetworkConnectionManager
{
	private static final NetworkConnectionObservable mObservable = new NetworkConnectionObservable();
	
	private static BroadcastReceiver mSystemBroadCastReciever = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context c, Intent intent)
		{
			NetworkInfo.State networkState = getState();

			// Transitional states are skipped so listeners hear settled results; a null state
			// falls through and reports false.
			if (networkState == NetworkInfo.State.CONNECTING || networkState == NetworkInfo.State.DISCONNECTING)
				return;

            boolean connected = isNetworkAvailable();
            mObservable.onChangedAll(connected);    
		}
    };
	public static boolean isWifiAvailable()
	{
		ConnectivityManager connMgr = (ConnectivityManager)GApp.sInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr == null)
			return false;
		
		try
		{
			NetworkInfo info = connMgr.getActiveNetworkInfo();
			
			return info != null && 
					info.getType() == ConnectivityManager.TYPE_WIFI && 
					info.isConnected();
		}
		catch (SecurityException e)
		{
			return false;
		}
	}

	/**
	 * Runs once on class load, so GApp.sInstance must be set before this class is first touched.
	 */
	static 
	{
		IntentFilter sConnectionFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		GApp.sInstance.registerReceiver(mSystemBroadCastReciever,sConnectionFilter);
	}
	
	private static class NetworkConnectionObservable extends Observable<NetworkConnectionListener>
	{
		
		public void onChangedAll(boolean connectionState)
		{
			synchronized (mObservers)
			{
				// Walks backwards under the observer lock so a listener removing itself during its
				// callback does not skip others; each listener's exception is caught so the rest
				// still get notified.
				for (int i = mObservers.size() - 1; i >= 0; i--)
				{
					try
					{
						NetworkConnectionListener listener = mObservers.get(i);
						listener.onChanged(connectionState);
					}
					catch (Throwable e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		public boolean isEmpty()
		{
			return mObservers.isEmpty();
		}
	}
    
    public static void shutdown()
    {
        mObservable.unregisterAll();    
        GApp.sInstance.unregisterReceiver(mSystemBroadCastReciever);
    }
    
    public static boolean canConnect()
    {
		// True unless the user chose Wi-Fi only and no Wi-Fi connection is active.
		return !GApp.sInstance.getUserSettings().isWifiOnly() || isWifiAvailable();
    }
    
	public static boolean isNetworkAvailable()
	{
		if (GApp.sInstance.getAppConfiguration().isOfflineMode())
			return false;
		
		NetworkInfo.State networkState = getState();
		return NetworkInfo.State.CONNECTED == networkState;
	}
	
	public static NetworkInfo.State getState()
	{
		ConnectivityManager connMgr = (ConnectivityManager)GApp.sInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr == null)
			return null;

		try
		{
			NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
			// Null covers a missing manager, no active network or a SecurityException; callers
			// treat null as disconnected.
			return activeNetwork != null ? activeNetwork.getState() : null;
		}
		catch (SecurityException e)
		{
			return null;
		}
	}
	
	public static boolean isEnoughRights()
	{
		ConnectivityManager connMgr = (ConnectivityManager)GApp.sInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr == null)
			return false;
		
		try
		{
			return connMgr.getAllNetworkInfo() != null;
		}
		catch (SecurityException e)
		{
			return false;
		}
	}
	
	public static NetworkConnectionListener addListener(NetworkConnectionListener listener)
	{
		// Observable throws for a null or already registered listener, uncaught here; the listener
		// is returned for a later removeListener.
		mObservable.registerObserver(listener);
		return listener;
	}
	
	public static void removeListener(NetworkConnectionListener listener)
	{
        try
        {
            // Removing a listener never added throws IllegalStateException, which is logged and
            // ignored.
            mObservable.unregisterObserver(listener);
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
	}
    
    public static String getNetworkId()
    {        
        if(isWifiAvailable())
        {
            WifiManager wifiManager = (WifiManager)GApp.sInstance.getSystemService(Context.WIFI_SERVICE);
            
            if(wifiManager != null)
            {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();        
                if(wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID()))
                {
                    return wifiInfo.getSSID();
                }
            }
        }
        
        return null;
    }
    
    public static List<ScanResult> getWifiAvailableFiltered()
	{
		try
		{
			WifiManager wifiManager = (WifiManager)GApp.sInstance.getSystemService(Context.WIFI_SERVICE);
			List<ScanResult> networks = wifiManager.getScanResults();
			if(networks != null && !networks.isEmpty())
			{
				// compareSignalLevel is positive when the first signal is stronger, so the list is
				// sorted in place weakest first.
				Collections.sort(networks, new Comparator<ScanResult>() {
					@Override
					public int compare(ScanResult result1, ScanResult result2) {
						return WifiManager.compareSignalLevel(result1.level, result2.level);
					}
				});
			}
			// Any failure, such as a missing WifiManager, yields an empty list rather than null.
			return networks != null ? networks : new ArrayList<ScanResult>();
		}
		catch (Throwable e)
		{
		}
		
		return new ArrayList<ScanResult>();
	}
	
	public static String getWifiMacRouterAddress()
	{
        WifiManager wifiManager = (WifiManager)GApp.sInstance.getSystemService(Context.WIFI_SERVICE);
        
        try
        {
        	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        	if(wifiInfo != null)
        	{
        		return wifiInfo.getBSSID();
        	}
        }
        catch (Throwable e)
        {
			e.printStackTrace();
		}
        
        return "";
	}
    
    public static String getWifiMacAddress()
    {
    			// e.g. For an ethernet connection use eth0 
    			String interfaceName = "wlan0"; 
    			// The wlan0 hardware address is tried first; WifiInfo is used only when that is
    			// empty, and the result stays empty if both fail.
    			String value = getMACAddress(interfaceName);
        if(TextUtils.isEmpty(value))
        {
            try
            {
            WifiManager wifiManager = (WifiManager)GApp.sInstance.getSystemService(Context.WIFI_SERVICE);
				if(wifiManager != null)
				{
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				value = wifiInfo.getMacAddress();
				}
            }
            catch (Throwable e)
            {
    				e.printStackTrace();
    			}
            	}
			return value;	
			}
		
			private static String getMACAddress(String interfaceName) { 
    try { 
        List<NetworkInterface> interfaces = Collections.list( NetworkInterface.getNetworkInterfaces() ); 
        for (NetworkInterface intf : interfaces) { 
            if(!interfaceName.equalsIgnoreCase(intf.getName())) continue; 

				byte[] mac = intf.getHardwareAddress();
				if(mac == null)
				{
					return "";
				}
				 
            StringBuilder buf = new StringBuilder(); 
            // Each byte becomes two upper-case hex digits plus a colon, %X printing bytes
            // unsigned, so {0x0A, 0xFF} gives "0A:FF:" and the trailing colon is then dropped.
            for (int idx=0; idx<mac.length; idx++) 
                buf.append(String.format("%02X:", mac[idx])); 

            if (buf.length()>0) 
                buf.deleteCharAt(buf.length()-1); 

            return buf.toString(); 
            } 
        } 
		catch (Throwable e) { }
    // Empty when no interface matches, it has no hardware address or enumeration fails.
    return ""; 
    }
	
	public static boolean needPauseItemDueNetworkSettings()
	{
    	// True only when Wi-Fi only is set and the device is connected through a non-Wi-Fi
    	// network.
    	return GApp.sInstance.getUserSettings().isWifiOnly() && 
    			!isWifiAvailable() && 
    			isNetworkAvailable();
	}
	
	public static BigInteger convertMacToBigInteger(String macAddress)
	{
		// Seventeen characters is the full form, six two-digit octets and five colons; other
		// lengths are split, single-digit parts padded and rejoined, so "a:1b" becomes "0a1b",
		// which parses to 2587.
		if(!TextUtils.isEmpty(macAddress))
		{
			// Pad single-digit octets so the hex string is well formed
			if(macAddress.length() != 17)
			{
				String[] macParts = macAddress.split(":");
				for (int i = 0; i < macParts.length; ++i)
				{
					String mac = macParts[i];
		            if(mac.length() == 1)
		            {
		            	macParts[i] = "0".concat(mac);
		            }
				}
				macAddress = TextUtils.join("", macParts);
			}
			
			try
			{
				// Unparsable hex is logged and gives null, as does empty or null input.
				return new BigInteger(macAddress.replace(":", ""), 16);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
    public static interface NetworkConnectionListener
    {
    	public void onChanged(boolean connectionState);
    }
}
