/*
 * Holds one service account's identity, activation data and user profile, and keeps it in step
 * with the shared preferences file, the service database table and the in-memory registry in
 * ServiceManager. create fills the fields, writes the server URL to preferences, inserts the
 * database row and registers the result, while delete undoes those steps and also removes
 * subscriptions and the catalog. Setting a profile photo URL hands this object to a background
 * avatar-caching task on the app thread pool. The class is Parcelable, and writeToParcel and
 * readFromParcel must keep the same field order.
 */
package com.evsanor.pressreader.android.core;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.net.HttpRequestHelper;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.core.trx.ServiceDbAdapter;
import com.evsanor.pressreader.android.core.trx.SubscriptionDbAdapter;

public class Service implements Parcelable {
    /**
     * Fallback used by create when the given application URL is null or empty.
     */
    private static final String DEFAULT_APPLICATION_URL = "http://www.newsportal.example/portal/";

    /**
     * Row id returned by ServiceDbAdapter.insert; create treats -1 as a failed insert.
     */
    long mId;
    long mAccountNumber;
    String mName;
    String mDisplayName;
    String mClientName;
    String mUrl;
    String mServerUrl;
    String mApplicationUrl;
    boolean mIsOptOut;
    String mUserName;
    String mActivationNumber;
    String mActivationId;
    String mLogonName;
    String mFullName;
    /**
     * Milliseconds set by updateReachableTime; it is carried through a parcel but not loaded from
     * the database.
     */
    private long mReachableTime;
    String mProfilePhotoUrl;
    /**
     * Transient and never parcelled, so a service read from a parcel starts with no bitmap.
     */
    transient Bitmap mProfileBitmap;
    ActivationTypes mActivationType;
    String mOnlineViewUrl;
    /**
     * Defaults to true and is neither parcelled nor loaded by ServiceManager, so restored copies
     * are valid again.
     */
    private boolean mIsValid = true;
    private boolean mIsShowPrintSubscriberPhone;
    private String mPrintSubscriberPhoneName;


    /**
     * Package-private, so instances come from create, readFromParcel or ServiceManager's loader,
     * each of which assigns the fields directly.
     */
    Service() {
    }

    public void setUserFullName(String userFullName) {
        mFullName = userFullName;
    }

    public void setLogonName(String logonName) {
        mLogonName = logonName;
    }

    public String getProfilePhotoUrl() {
        return mProfilePhotoUrl;
    }

    /**
     * Null clears both URL and bitmap. A different URL, or the same URL with no bitmap yet,
     * schedules CacheProfileAvatarTask on the thread pool at dimension size 60. The same URL with
     * a bitmap already present does nothing.
     */
    public void setProfilePhotoUrl(String profilePhotoUrl) {
        if (profilePhotoUrl == null) {
            mProfileBitmap = null;
            mProfilePhotoUrl = null;
        } else if (!profilePhotoUrl.equals(mProfilePhotoUrl) || mProfileBitmap == null) {
            mProfilePhotoUrl = profilePhotoUrl;
            GApp.sInstance.getThreadPool().execute(new ImageLoaderManager.CacheProfileAvatarTask(this, GlobalConfiguration.getDimensionSize(60)));
        }
    }

    /**
     * Falls back in order: full name, then user name, then logon name. For example, an empty full
     * name and a null user name return the logon name, which may itself be null.
     */
    public String getUserDisplayName() {
        if (!TextUtils.isEmpty(mFullName))
            return mFullName;
        else if (!TextUtils.isEmpty(mUserName))
            return mUserName;
        return mLogonName;
    }

    public void setProfileBitmap(Bitmap profileBitmap) {
        mProfileBitmap = profileBitmap;
    }

    public Bitmap getProfileBitmap() {
        return mProfileBitmap;
    }

    public void setValid(boolean valid) {
        mIsValid = valid;
    }

    public boolean isValid() {
        return mIsValid;
    }

    /**
     * Compares against the configured primary service name; mName must be set, or this throws.
     */
    public boolean isPrimary() {
        return mName.equals(GApp.sInstance.getGeneralInfo().getServiceName());
    }

    public String getDisplayName() {
        return TextUtils.isEmpty(mDisplayName) ? mName : mDisplayName;
    }

    public long getId() {
        return mId;
    }

    public long getAccountNumber() {
        return mAccountNumber;
    }

    public String getName() {
        return mName;
    }

    public String getClientName() {
        return mClientName;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getApplicationUrl() {
        return mApplicationUrl;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getActivationNumber() {
        return mActivationNumber;
    }

    /**
     * Matches the service name exactly against a fixed literal, case-sensitively.
     */
    public boolean isPressDisplay() {
        return mName.equals("PressDisplay.com");
    }

    public boolean isDeviceAccount() {
        return mActivationType == ActivationTypes.DeviceAccount;
    }

    public boolean isRegisteredUser() {
        return mActivationType == ActivationTypes.RegisteredUser;
    }

    public String getActivationId() {
        return mActivationId;
    }

    /**
     * Steps run in order: preference keys (name plus suffix) and the registry entry go first, then
     * the database row, subscriptions and any existing catalog, then database cleanup. A
     * SQLiteException thrown partway leaves the earlier steps already done.
     */
    public void delete(boolean removeFromReachability) throws SQLiteException {
        GApp.sInstance.getSharedPreferences(ServiceManager.PREF_SERVICES, Context.MODE_PRIVATE)
                .edit()
                .remove(mName + ServiceManager.PREF_URL)
                .remove(mName + ServiceManager.PREF_OPTOUT)
                .apply();
        ServiceManager.sServices.remove(getName());
        ServiceDbAdapter.delete(this);
        SubscriptionDbAdapter.deleteByService(DatabaseHelper.getDatabase(), this);
        final Catalog catalog = Catalog.getCatalog(this, false, false, false);
        if (catalog != null)
            catalog.delete();

        DatabaseHelper.cleanupDatabase();
        if (removeFromReachability)
            GApp.sInstance.getServiceReachability().removeService(this);
    }

    public String getServerUrl() {
        return mServerUrl;
    }

    /**
     * The preference key is mName plus PREF_URL, so the name must be set before this is called.
     */
    public void setServerUrl(String serverUrl) {
        mServerUrl = serverUrl;
        GApp.sInstance.getSharedPreferences(ServiceManager.PREF_SERVICES, Context.MODE_PRIVATE).edit().putString(mName + ServiceManager.PREF_URL, serverUrl).apply();
    }

    public boolean isOptOut() {
        return mIsOptOut;
    }

    /**
     * The opt-out flag is stored under mName plus PREF_OPTOUT; ServiceManager reads it back with a
     * default of false.
     */
    public void setOptOut(boolean optOut) {
        mIsOptOut = optOut;
        GApp.sInstance.getSharedPreferences(ServiceManager.PREF_SERVICES, Context.MODE_PRIVATE).edit().putBoolean(mName + ServiceManager.PREF_OPTOUT, optOut).apply();
    }

    public static Service create(long accountNumber,
                                 String name,
                                 String displayName,
                                 String clientName,
                                 String url,
                                 String applicationUrl,
                                 String userName,
                                 String activationNumber,
                                 ActivationTypes activationType,
                                 String activationId,
                                 String serverUrl,
                                 String logonName,
                                 String firstName,
                                 String lastName,
                                 String profilePhotoUrl) {
        Service service = new Service();
        service.mAccountNumber = accountNumber;
        service.mName = name;
        service.mDisplayName = displayName;
        service.mClientName = clientName;
        service.mUrl = url;
        service.mApplicationUrl = TextUtils.isEmpty(applicationUrl) ? DEFAULT_APPLICATION_URL : applicationUrl;
        service.mUserName = userName;
        service.mActivationNumber = activationNumber;
        service.mActivationType = activationType;
        service.mActivationId = activationId;
        service.mLogonName = logonName;
        // Joins the two names with a space and trims. For example, "Ann" and null give "Ann ",
        // then "Ann"; two nulls give "".
        service.mFullName = String.format("%s %s", firstName == null ? "" : firstName, lastName == null ? "" : lastName).trim();
        // Both setters run after mName is assigned, because setServerUrl keys its preference by
        // name. The photo setter may start an avatar load at once.
        service.setProfilePhotoUrl(profilePhotoUrl);
        service.setServerUrl(serverUrl);

        // Any failure building the online view URL is only printed, so the service is still saved
        // with that URL unset.
        try {
            service.setOnlineViewUrl(PRRequests.getOnlineViewUrl(service));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        // A -1 id makes create return null, and the service is not placed in the registry.
        service.mId = ServiceDbAdapter.insert(service);
        if (service.mId == -1) {
            service = null;
        } else {
            ServiceManager.sServices.put(name, service);
        }
        GApp.sInstance.getServiceReachability().addOnlineService(service);
        GApp.sInstance.getGeneralInfo().saveDeviceId();

        return service;
    }

    /**
     * Offline means a server URL is set and differs, ignoring case, from
     * HttpRequestHelper.getServerUrl(null). A null or empty URL counts as online.
     */
    public boolean isOffline() {
        final String url = getServerUrl();
        return !TextUtils.isEmpty(url) && !HttpRequestHelper.getServerUrl(null).equalsIgnoreCase(url);
    }

    public String getOnlineViewUrl() {
        return mOnlineViewUrl;
    }

    public void setOnlineViewUrl(String onlineViewUrl) {
        mOnlineViewUrl = onlineViewUrl;
    }

    @Override
    public String toString() {
        // With an empty name this falls back to Object's default string instead of the display
        // name.
        if (!TextUtils.isEmpty(mName))
            return getDisplayName();
        else
            return super.toString();
    }

    public void updateReachableTime() {
        mReachableTime = System.currentTimeMillis();
    }

    public long getReachableTime() {
        return mReachableTime;
    }

    public String getLogonName() {
        return mLogonName;
    }

    public String getUserFullName() {
        return mFullName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The activation type is written as its ordinal, so mActivationType must be non-null, and
     * reordering the enum changes what old parcels decode to. The bitmap, valid flag and
     * print-subscriber fields are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mName);
        dest.writeString(mDisplayName);
        dest.writeString(mClientName);
        dest.writeString(mUrl);
        dest.writeString(mApplicationUrl);
        dest.writeInt(mActivationType.ordinal());
        dest.writeString(mUserName);
        dest.writeString(mActivationNumber);
        dest.writeString(mActivationId);
        dest.writeString(mOnlineViewUrl);
        dest.writeString(mServerUrl);
        dest.writeInt(mIsOptOut ? 1 : 0);
        dest.writeLong(mReachableTime);
        dest.writeString(mLogonName);
        dest.writeString(mFullName);
        dest.writeString(mProfilePhotoUrl);
        dest.writeLong(mAccountNumber);
    }

    /**
     * Reads in exactly the order writeToParcel writes. It assigns the photo URL directly instead
     * of through setProfilePhotoUrl, so no avatar load starts.
     */
    public static Service readFromParcel(Parcel in) {
        Service service = new Service();
        service.mId = in.readLong();
        service.mName = in.readString();
        service.mDisplayName = in.readString();
        service.mClientName = in.readString();
        service.mUrl = in.readString();
        service.mApplicationUrl = in.readString();
        // Indexes values() by the stored ordinal; an out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        service.mActivationType = ActivationTypes.values()[in.readInt()];
        service.mUserName = in.readString();
        service.mActivationNumber = in.readString();
        service.mActivationId = in.readString();
        service.mOnlineViewUrl = in.readString();
        service.mServerUrl = in.readString();
        service.mIsOptOut = in.readInt() == 1;
        service.mReachableTime = in.readLong();
        service.mLogonName = in.readString();
        service.mFullName = in.readString();
        service.mProfilePhotoUrl = in.readString();
        service.mAccountNumber = in.readLong();
        return service;
    }

    public static final Parcelable.Creator<Service> CREATOR = new Parcelable.Creator<Service>() {
        @Override
        public Service createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        @Override
        public Service[] newArray(int size) {
            return new Service[size];
        }
    };


    /**
     * Parcels use the declaration order. The database loader in ServiceManager instead maps a
     * stored 1 to RegisteredUser and any other value to DeviceAccount.
     */
    public enum ActivationTypes {
        RegisteredUser,
        DeviceAccount
    }

    /**
     * This flag and the phone name below are kept only in memory; they are not parcelled or saved.
     */
    public boolean isShowPrintSubscriberPhone() {
        return mIsShowPrintSubscriberPhone;
    }

    public void setShowPrintSubscriberPhone(boolean showPrintSubscriberPhone) {
        mIsShowPrintSubscriberPhone = showPrintSubscriberPhone;
    }

    public String getPrintSubscriberPhoneName() {
        return mPrintSubscriberPhoneName;
    }

    public void setPrintSubscriberPhoneName(String printSubscriberPhoneName) {
        mPrintSubscriberPhoneName = printSubscriberPhoneName;
    }
}
