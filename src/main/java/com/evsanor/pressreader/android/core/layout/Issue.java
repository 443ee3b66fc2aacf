/*
 * Holds one issue's id, title, language and version, plus a cid and a date derived from the id:
 * characters 0–3 of the id are the cid and characters 4–11 are a yyyyMMdd date. The private
 * constructor derives both once, so every factory and the public constructor fill them the same
 * way. Instances come from an org.json object, a Gson object, an id and title pair, or the layout
 * parser, and getMyLibraryItem lazily ties the issue to the library catalog.
 */
package com.evsanor.pressreader.android.core.layout;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class Issue {
    private String mId;
    private String mTitle;
    private String mLanguageCode;
    private int mVersion;
    private String mCId;
    private Date mDate;
    /**
     * Cached result of getMyLibraryItem; it stays null until that method is first called.
     */
    @Deprecated
    private MyLibraryItem mMyLibraryItem;

    private Issue(String id, String title) {
        mId = id;
        mTitle = title;
        // A non-empty id shorter than 12 characters throws here, because getDateFromIssue takes
        // the date slice outside its try block.
        mCId = getCidFromIssue(id);
        mDate = getDateFromIssue(id);
    }

    public Issue(String id, String title, String language, int version) {
        this(id, title);
        mLanguageCode = language;
        mVersion = version;
    }

    /**
     * Id and title come from the nested "Issue" object, but the language comes from the outer
     * object. Version is always 0, and null is returned when there is no nested object.
     */
    public static Issue create(JSONObject object) {
        JSONObject innerObject = object.optJSONObject("Issue");
        if (innerObject != null) {
            String id = innerObject.optString("Id");
            String title = innerObject.optString("Title");
            String language = object.optString("Language");
            return new Issue(id, title, language, 0);
        }

        return null;
    }

    public static Issue create(JsonObject object) {
        if (object.isJsonNull()) {
            return null;
        } else {
            // Accepts camel-case or Pascal-case keys. If neither key exists, get returns null and
            // the call throws. Version stays 0, and language stays null when it is absent.
            String key = object.has("id") ? "id" : "Id";
            String id = object.get(key).getAsString();
            key = object.has("title") ? "title" : "Title";
            String title = object.get(key).getAsString();
            Issue item = new Issue(id, title);
            if (object.has("language")) {
                item.mLanguageCode = object.get("language").getAsString();
            } else if (object.has("Language")) {
                item.mLanguageCode = object.get("Language").getAsString();
            }

            return item;
        }
    }

    public static Issue create(String id, String title) {
        Issue issue = new Issue(id, title);
        return issue;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getLanguageCode() {
        return mLanguageCode;
    }

    public Date getDate() {
        return mDate;
    }

    public int getVersion() {
        return mVersion;
    }

    public MyLibraryItem getMyLibraryItem() {
        if (mMyLibraryItem == null) {
            mMyLibraryItem = GApp.sInstance.getMyLibraryCatalog().findItem(mId);
        }

        // When the catalog has no item, a virtual item carrying only the issue id is cached. Later
        // calls return that virtual item even if the catalog gains the real one.
        if (mMyLibraryItem == null) {
            mMyLibraryItem = new MyLibraryItem();
            mMyLibraryItem.setIssueId(mId);
            mMyLibraryItem.setVirtual(true);
        }

        return mMyLibraryItem;
    }

    public String getCid() {
        return mCId;
    }

    public String getDateString() {
        return mId.substring(4, 12);
    }

    public String getDateString(String dateFormat) {

        // Formats with the default locale, unlike the Locale.US parser in getDateFromIssue.
        SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
        return dateFormatter.format(mDate);
    }

    public static String getDateStringFromIssue(String issueId) {
        return !TextUtils.isEmpty(issueId) ? issueId.substring(4, 12) : null;
    }

    public static String getCidFromIssue(String issueId) {
        return !TextUtils.isEmpty(issueId) ? issueId.substring(0, 4) : null;
    }

    public static Date getDateFromIssue(String issueId) {
        SimpleDateFormat sdfServer = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String dateStr = getDateStringFromIssue(issueId);
        if (!TextUtils.isEmpty(dateStr)) {
            try {
                return sdfServer.parse(dateStr);
            } catch (Throwable ignored) {
            }
        }
        // Empty ids and unparseable dates fall back to the current time, so getDate never returns
        // null.
        return new Date();
    }
}
