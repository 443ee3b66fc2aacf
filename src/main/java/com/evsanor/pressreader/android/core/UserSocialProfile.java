/*
 * Holds a user's social profile as plain strings with getters and setters; every field starts
 * null, and only setFullName transforms its input.
 */
package com.evsanor.pressreader.android.core;

public class UserSocialProfile {
    private String mLogonName;
    private String mFullName;
    private String mProfilePhotoUrl;
    private String mUserName;
    private String mUserRegisteredCountry;
    private String mNickname;

    public UserSocialProfile() { }
    
    public String getLogonName() {
        return mLogonName;
    }

    public void setLogonName(String logonName) {
        this.mLogonName = logonName;
    }

    public String getFullName() {
        return mFullName;
    }

    /**
     * Null parts become empty strings before they are joined with a space, and trim removes the
     * leftover space: first name "x" with a null last name gives "x", and two nulls give an empty
     * string, never null.
     */
    public void setFullName(String firstName, String lastName) {
        this.mFullName = String.format("%s %s", (firstName == null) ? "" : firstName, (lastName == null) ? "" : lastName).trim();
    }

    public String getProfilePhotoUrl() {
        return mProfilePhotoUrl;
    }

    public void setProfilePhotoUrl(String photoUrl) {
        this.mProfilePhotoUrl = photoUrl;
    }
    
    public String getUserName() {
        return mUserName;
    }
    
    public void setUserName(String viewedName) {
        this.mUserName = viewedName;
    }
    
    public String getUserRegisteredCountry() {
        return mUserRegisteredCountry;
    }

    public void setUserRegisteredCountry(String userRegisteredCountry) {
        this.mUserRegisteredCountry = userRegisteredCountry;
    }

    public String getNickname() {
        return mNickname;
    }

    public void setNickname(String mNickname) {
        this.mNickname = mNickname;
    }
}
