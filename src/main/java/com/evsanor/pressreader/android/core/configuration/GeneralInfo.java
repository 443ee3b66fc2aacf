/*
 * Builds the device and app identity the client reports: a device id, a password derived from it,
 * version strings and an affiliation code. The constructor reads package info and resources,
 * restores the affiliation, then runs initDeviceId. That method reuses an id kept in the custom
 * user settings, or else walks a fallback chain of id sources. Each accepted id goes through
 * createDeviceCredentials, which may append the package name and hashes the result into the
 * password. The id and algorithm are written back only by saveDeviceId, and setAffiliation
 * persists the affiliation in the same settings store.
 */
package com.evsanor.pressreader.android.core.configuration;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.logger.Timber;
import com.evsanor.pressreader.android.core.utils.Extensions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class GeneralInfo {

    /**
     * Codes for the id source; initDeviceId compares the current code against them with <, so a
     * higher current value skips the earlier sources.
     */
    private static final int DEVICE_ID_MACADDR = 4;
    private static final int DEVICE_ID_SERIALNO = 2;
    private static final int DEVICE_ID_ANDROID = 3;
    public static final int DEVICE_ID_UDDI = 5;
    
    public static final int DEVICE_ID_NONE = 0;
    public static final int DEVICE_ID_IMEI = 1;
    
    private final Context mContext;
    private final String mSystemManufacturer;
    private final String mSystemModel;
    
    private final String mAppVersionName;
    
    private final String mNetworkId;
    private final String mPackageName;
    private final String mServiceName;
    private String mAffiliation;
    private final String mCodeBaseVersion;
    private final String mFullVersion;
    private final UserSettings mUserSettings;
    final private boolean mIsUserIdPackageAppend;

    /**
     * Starts as the stored code minus one so initDeviceId resumes at the stored source; after
     * initDeviceId it holds the code of the last source tried.
     */
    private int mDeviceIdAlgorithm;
    private String mDeviceId;
    private String mDevicePassword;

	public GeneralInfo(Context context) {
		mDeviceIdAlgorithm = DEVICE_ID_NONE;
		mContext = context;
		mSystemManufacturer = android.os.Build.MANUFACTURER;
        mSystemModel = android.os.Build.MODEL;
        mPackageName = mContext.getPackageName();

        mUserSettings = GApp.sInstance.getUserSettings();
        
        PackageInfo info = null;
        try {
            info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (NameNotFoundException e) {}
        
        // Stays -1 in mFullVersion when package info can't be read.
        int versionCode = -1;
        if (info != null) {
            mAppVersionName = info.versionName;
            versionCode = info.versionCode;
        } else {
            mAppVersionName = mContext.getString(R.string.code_base_version);
        }
        
        TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        mNetworkId = tm.getNetworkOperatorName();
        mServiceName = mContext.getString(R.string.service_name);
        // Default affiliation, set before restorePreinstalledAffilation so that call can replace
        // it.
        mAffiliation = mContext.getString(R.string.affiliation_postloaded);
        mCodeBaseVersion = mContext.getString(R.string.code_base_version);
        restorePreinstalledAffilation(context);

        final Resources resources = mContext.getResources();
        final String key = "DeviceId.Algorithm";
        // Stored codes are shifted down by one so the chain retries the stored source: a saved 3
        // (Android id) becomes 2, which fails 2 < 1 but passes 2 < 3. With nothing stored the
        // default 1 becomes 0, so every source is tried.
        mDeviceIdAlgorithm = mUserSettings.getCustom().getInt(key, DEVICE_ID_IMEI) - 1;
        // Must be set before initDeviceId, because createDeviceCredentials reads it.
        mIsUserIdPackageAppend = resources.getBoolean(R.bool.device_id_includes_package)
                || GApp.sInstance.getAppConfiguration().isUserIdPackageAppend();
        initDeviceId();

        // For example versionName 5.1 and code 420 give "5.1/420", then a newline, then the
        // package name.
        mFullVersion = String.format(Locale.US, "%s/%s\n%s", mAppVersionName, versionCode, mPackageName);
	}

    private static final String SECRET_WORD = "SECRET_WORD_PLACEHOLDER";

    public String getDeviceId() {
        return mDeviceId;
    }

    /**
     * The user name is part of the hashed text, so changing the prefix changes every derived
     * password.
     */
    public String getDeviceUserName() {
        return USER_NAME_PREFIX + getDeviceId();
    }

    public String getSystemManufacturer() {
        return mSystemManufacturer;
    }

    public String getSystemModel() {
        return mSystemModel;
    }

    public int getClientNumber(){
        // 0 when no id is set; otherwise the String hash, which can itself be 0 or negative.
        return mDeviceId == null ? 0 : mDeviceId.hashCode();
    }
    
    public String getNetworkOperatorName(){
        return mNetworkId;
    }

    private static final String USER_NAME_PREFIX = "android_";
    
    /**
     * Changes mDeviceId before hashing, so the password and any later saveDeviceId both cover the
     * suffixed id. The contains check keeps an id restored from settings from being suffixed
     * twice. On NoSuchAlgorithmException the password keeps its previous value.
     */
    private void  createDeviceCredentials() {
        if(mIsUserIdPackageAppend && !mDeviceId.contains(getPackageName()))
            mDeviceId += "." + getPackageName();

        try {
            MessageDigest mdAlgorithm = MessageDigest.getInstance("MD5");
            mdAlgorithm.update((SECRET_WORD + getDeviceUserName()).getBytes());
            byte[] digest = mdAlgorithm.digest();

            // BigInteger drops leading zero digits, so a digest whose first byte is 0x0A gives
            // only 31 hex digits; the loop pads back to 32 (16 bytes times 2), here adding one
            // '0'.
            String value = new BigInteger(1, digest).toString(16);
            int length = digest.length * 2;
            if (value.length() == length) {
            	mDevicePassword = value;
            } else {
				StringBuilder sb = new StringBuilder(length);
				for (int i = length - value.length(); i > 0; --i) {
					sb.append('0');
				}
				mDevicePassword = sb.append(value).toString();
            }
        } 
        catch (NoSuchAlgorithmException e) {
				// This should never happen
				Timber.e(GeneralInfo.class.getName(), "MD5 algorythm is not supported", e);
        }
	}

	public String getDevicePassword() {
    	return mDevicePassword;
    }
    
    public String getAppVersion() {
        return mAppVersionName;
    }
    
    public String getServiceName() {
        return mServiceName;
    }
    
    public String getAffiliation() {
        return mAffiliation;
    }

    public int getDeviceIdAlgorithm() {
        return mDeviceIdAlgorithm;
    }

    /**
     * Returns the code of the source that set the id. A valid stored id wins and keeps the shifted
     * code from the constructor. Otherwise the order is IMEI, Android id, Wi-Fi MAC, then a random
     * UUID, each tried only while the code is below its own. Each attempt sets the code even if
     * the value is invalid, so the next check moves on.
     */
    public int initDeviceId() {
    	mDeviceId = mUserSettings.getCustom().getString("DeviceId.Value", null);

        if (mDeviceId != null && isValidDeviceId()) {
            createDeviceCredentials();
        } else {
            final Context context = mContext;
            // IMEI is tried only from code 0, on devices with telephony, and only when the
            // phone-state permission is granted.
            if (mDeviceIdAlgorithm < DEVICE_ID_IMEI
                    && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                    && BaseActivity.hasPermission(Manifest.permission.READ_PHONE_STATE))
            {
                try {
                    final TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                    mDeviceId = telephonyManager.getDeviceId();
                    mDeviceIdAlgorithm = DEVICE_ID_IMEI;
                    if (isValidDeviceId()) {
                        createDeviceCredentials();
                        return mDeviceIdAlgorithm;
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }

            if (mDeviceIdAlgorithm < DEVICE_ID_ANDROID) {
                mDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                mDeviceIdAlgorithm = DEVICE_ID_ANDROID;
                if (isValidDeviceId()) {
                    createDeviceCredentials();
                    return mDeviceIdAlgorithm;
                }
            }
            
            // Skipped on API 23 and later.
            if (Build.VERSION.SDK_INT < 23 && mDeviceIdAlgorithm < DEVICE_ID_MACADDR) {
                mDeviceId = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
                mDeviceIdAlgorithm = DEVICE_ID_MACADDR;
                if (isValidDeviceId()) {
                    createDeviceCredentials();
                    return mDeviceIdAlgorithm;
                }
            }

            // A new UUID is made on each call that reaches here; it lasts across runs only once
            // saveDeviceId stores it.
            if (mDeviceIdAlgorithm <= DEVICE_ID_UDDI) {
                mDeviceId = UUID.randomUUID().toString();
                mDeviceIdAlgorithm = DEVICE_ID_UDDI;
            }
            
            createDeviceCredentials();
        }

        return mDeviceIdAlgorithm;
    }

    /**
     * Stores the unshifted code; the constructor subtracts one when reading it.
     */
    public void saveDeviceId() {
        UserSettings us = GApp.sInstance.getUserSettings();
        us.getCustom().edit().putString("DeviceId.Value", mDeviceId).putInt("DeviceId.Algorithm", mDeviceIdAlgorithm).apply();
    }
    
    /**
     * Falls back to the in-memory id when nothing is stored.
     */
    public String getSavedDeviceId(){
        UserSettings us = GApp.sInstance.getUserSettings();
        String deviceId = us.getCustom().getString("DeviceId.Value", mDeviceId);
        return deviceId;
    }
    
    public int getSavedDeviceAlgorithm(){
        UserSettings us = GApp.sInstance.getUserSettings();
        int algorithm = us.getCustom().getInt("DeviceId.Algorithm", mDeviceIdAlgorithm);
        return algorithm;
    }

    /**
     * Clears memory only. A following initDeviceId still prefers a valid stored id, and otherwise
     * restarts the chain from IMEI.
     */
    public void resetDeviceId() {
        mDeviceId = null;
        mDeviceIdAlgorithm = DEVICE_ID_NONE;
    }

    public boolean isSamsungDevice() {
        return Extensions.containsIgnoreCase(mSystemManufacturer, "samsung");
    }


    /**
     * Zeros become spaces before trimming, so "000000000000000" trims to empty and is rejected,
     * while "0a0" trims to "a" and passes; "unknown" in any case is also rejected.
     */
    private boolean isValidDeviceId() {
        if (mDeviceId == null) {
            return false;
        }
        
        String s = mDeviceId.replace('0', ' ').trim();
        return (!s.isEmpty()) && (!"unknown".equalsIgnoreCase(s));
    }
    
    /**
     * A stored affiliation wins. For an updated system app, it looks under /system/app for an apk
     * with the same package and reads its affiliation_postloaded string. If that gives nothing, it
     * takes the first line of assets/affiliation_system.txt, and any value found is persisted
     * through setAffiliation. A system app that was never updated gets affiliation_preloaded,
     * which is not persisted. Any exception leaves the default.
     */
    private void restorePreinstalledAffilation(Context context) {
        UserSettings us = GApp.sInstance.getUserSettings();
        
        // Holder so the anonymous filter below can assign the result.
        final NDWrapper<String> savedAffiliation = new NDWrapper<>(us.getCustom().getString("savedAffiliation", null));
        if (TextUtils.isEmpty(savedAffiliation.value)) {
            try {
                final PackageManager pm = context.getPackageManager();
                ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 32768);
                boolean isSystemAppUpgraded = (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
                if (isSystemAppUpgraded){
                    File system_app = new File("/system/app");
                    // The filter does the lookup as a side effect. It returns true only when a
                    // matching apk's resources could not be read, so found lists just those apks
                    // for the zip fallback.
                    String[] found = system_app.list(new FilenameFilter() {                    
                        @Override
                        public boolean accept(File dir, String filename) {
                            if (!filename.endsWith(".apk")) {
                                return false;
                            }

                            // Once a value is found, the remaining files are skipped.
                            if (!TextUtils.isEmpty(savedAffiliation.value)) {
                                return false;
                            }

                            PackageInfo pi = pm.getPackageArchiveInfo(new File(dir, filename).getAbsolutePath(), 0);
                            if (pi != null && pi.packageName.equals(context.getPackageName())) {
                                try {
                                    // Pointing the archive's ApplicationInfo at the file makes the
                                    // PackageManager load resources from that apk.
                                    pi.applicationInfo.sourceDir = new File(dir, filename).getAbsolutePath();
                                    pi.applicationInfo.publicSourceDir = pi.applicationInfo.sourceDir;
                                    Resources res = pm.getResourcesForApplication(pi.applicationInfo);
                                    savedAffiliation.value = res.getString(res.getIdentifier("affiliation_postloaded", "string", pi.packageName));
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                    return true;
                                }    
                            }
    
                            return false;
                        }
                    });
                    
                    //If we did not found it, try to find in apk
                    if (TextUtils.isEmpty(savedAffiliation.value)){
                        ZipFile apk = null;           
                        BufferedReader br = null;
                        try {
                            for (String name : found){
                                String filename = new File(system_app, name).getAbsolutePath();
                                // Closes the previous archive so only one stays open; the finally
                                // block closes the last.
                                if (apk != null)
                                    try {apk.close();} catch (IOException e) {}
                                apk = new ZipFile(filename);
                                ZipEntry en = apk.getEntry("assets/affiliation_system.txt");
                                if (en != null) {
                                    br = new BufferedReader(new InputStreamReader(apk.getInputStream(en)));                                                    
                                }
                                // Stops at the first apk that has the asset; readLine gives null
                                // on an empty file, which leaves the value empty.
                                if (br != null) {
                                    savedAffiliation.value = br.readLine();
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (br != null)
                                try {br.close();} catch (IOException e) {}
                            if (apk != null)
                                try {apk.close();} catch (IOException e) {}
                        }            
                    }
                    
                    if (!TextUtils.isEmpty(savedAffiliation.value)) {
                        setAffiliation(savedAffiliation.value);
                    }
                } else {
                    boolean isSystemApp = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                    if (isSystemApp) {
                        mAffiliation = context.getString(R.string.affiliation_preloaded);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mAffiliation = savedAffiliation.value;
        }        
    }
    
    /**
     * Also persists the value, so later constructions take the stored branch of
     * restorePreinstalledAffilation.
     */
    public void setAffiliation(String affiliation) {
        mAffiliation = affiliation;
        
        UserSettings us = GApp.sInstance.getUserSettings();
        us.getCustom().edit().putString("savedAffiliation", mAffiliation).apply();
    }

    public String getFullVersion() {
        return mFullVersion;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getCodeVersion() {
        return mCodeBaseVersion;
    }
}
