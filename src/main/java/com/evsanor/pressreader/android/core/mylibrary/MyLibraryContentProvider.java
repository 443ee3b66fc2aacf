/*
 * Serves the catalog held by GApp.sInstance through Android's content provider interface,
 * answering every query with an in-memory MatrixCursor built at call time. onCreate derives the
 * authority from the package name, then the issues and thumbnail base URIs and the URI matcher,
 * which the other methods rely on. query refuses with null when no service is registered and
 * otherwise returns issues or services. update on the issues URI pulls messages from the primary
 * service. delete removes items, and openFile serves thumbnail files. Changes fire notifyChange on
 * the list URI and on per-issue URIs, and delete and update also send ACTION_MY_LIBRARY_CHANGED.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MyLibraryContentProvider extends ContentProvider {
    /**
     * getType returns this for the issues list URI, and ISSUE_MIME_TYPE for a single issue URI.
     */
    public static final String ISSUES_MIME_TYPE = "vnd.android.cursor.dir/vnd.evsanor.issues";
    public static final String ISSUE_MIME_TYPE = "vnd.android.cursor.item/vnd.evsanor.issues";
    public static final String ACTIVATIONS_MIME_TYPE = "vnd.android.cursor.dir/vnd.evsanor.activations";

    /**
     * Sent after every matched delete and after an update that reached the network.
     */
    private static final String ACTION_MY_LIBRARY_CHANGED = "com.evsanor.pressreader.android.MY_LIBRARY_CHANGED";
    /**
     * Codes returned by mUriMatcher; thumbnail URIs are served by openFile, while query, delete
     * and getType throw for them.
     */
    private static final int ISSUES = 0;
    private static final int ISSUE_ID = 1;
    private static final int PURCHASE_ADVICES = 2;
    private static final int ISSUE_THUMBNAIL = 3;
    private static final int ACTIVATIONS = 4;

    private UriMatcher mUriMatcher;

    private Uri mIssuesUri;
    private Uri mIssueThumbnailUri;

    @Override
    public boolean onCreate() {
        String authority = getContext().getPackageName() + ".mylibraryprovider";

        mIssuesUri = Uri.parse("content://" + authority + "/issues");
        mIssueThumbnailUri = Uri.parse("content://" + authority + "/issues/thumbnails");

        // Built here rather than in a field initializer because the authority needs getContext().
        mUriMatcher = buildUriMatcher(authority);

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only query applies this check; with zero registered services the caller gets null, not
        // an empty cursor.
        if (!checkDeviceAuthorization()) {
            return null;
        }

        Cursor cursor = null;

        // For ISSUE_ID the "#" pattern admits only digits, so parseLong fails only when the number
        // overflows a long.
        String uriSegment = uri.getLastPathSegment();

        switch (mUriMatcher.match(uri)) {
            case ACTIVATIONS:
                cursor = getActivations();
                break;

            case ISSUES:
                cursor = getIssues(projection);
                if (cursor != null) {
                    // Only the list cursor is registered, so it is refreshed by the
                    // notifyChange(mIssuesUri) calls in update and delete.
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                }
                break;

            case ISSUE_ID:
                if (uriSegment == null) {
                    throw new IllegalArgumentException("Invalid uri format: " + uri);
                }
                long issueId = Long.parseLong(uriSegment);
                // A missing id yields an empty cursor, not null.
                cursor = getIssue(projection, issueId);
                break;

            case PURCHASE_ADVICES:
                cursor = null;
                break;

            default:
                // Unmatched URIs raise IllegalStateException here, while getType raises
                // IllegalArgumentException for the same case.
                throw new IllegalStateException("Unknown URL: " + uri);
        }

        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deletedCount = 0;
        switch (mUriMatcher.match(uri)) {
            case ISSUES:
                deletedCount = deleteIssues();
                break;

            case ISSUE_ID:
                String uriSegment = uri.getLastPathSegment();
                if (uriSegment == null) {
                    throw new IllegalArgumentException("Invalid uri format: " + uri);
                }
                long issueId = Long.parseLong(uriSegment);
                deleteIssue(issueId);
                // Counts one even when deleteIssue finds no item for the id.
                deletedCount++;
                break;

            default:
                throw new IllegalStateException("Unknown URL: " + uri);
        }

        // Broadcast even when nothing was removed.
        getContext().sendBroadcast(new Intent(ACTION_MY_LIBRARY_CHANGED));
        return deletedCount;
    }

    @Override
    public String getType(Uri uri) {
        switch (mUriMatcher.match(uri)) {
            case ISSUES:
                return ISSUES_MIME_TYPE;

            case ISSUE_ID:
                return ISSUE_MIME_TYPE;

            default:
                throw new IllegalArgumentException("Unknown URL: " + uri);
        }
    }

    private UriMatcher buildUriMatcher(String authority) {
        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(authority, "issues", ISSUES);
        uriMatcher.addURI(authority, "issues/#", ISSUE_ID);
        uriMatcher.addURI(authority, "purchaseadvices", PURCHASE_ADVICES);
        uriMatcher.addURI(authority, "issues/thumbnails/#", ISSUE_THUMBNAIL);
        uriMatcher.addURI(authority, "activations", ACTIVATIONS);

        return uriMatcher;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserting is not supported; items only enter through update.
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (mUriMatcher.match(uri)) {
            case ISSUES: {
                // Without a network the method returns -1 and sends no notification or broadcast;
                // values and selection are ignored.
                if (!NetworkConnectionManager.isNetworkAvailable()) {
                    return -1;
                }

                List<MyLibraryItem> itemsToAdd = new ArrayList<MyLibraryItem>();
                List<MyLibraryItem> itemsToDelete = new ArrayList<MyLibraryItem>();
                // Both lists are passed in empty and read afterwards, so 2 items added and 1
                // deleted gives a return value of 3.
                GApp.sInstance.getMyLibraryCatalog().getMessages(ServiceManager.getPrimaryService(), itemsToAdd, itemsToDelete);

                // The list URI is always notified; only deleted items also get a per-id
                // notification.
                getContext().getContentResolver().notifyChange(mIssuesUri, null);

                for (MyLibraryItem item : itemsToDelete) {
                    getContext().getContentResolver().notifyChange(ContentUris.withAppendedId(mIssuesUri, item.getId()), null);
                }

                getContext().sendBroadcast(new Intent(ACTION_MY_LIBRARY_CHANGED));
                return itemsToAdd.size() + itemsToDelete.size();
            }
        }

        // Every code except ISSUES falls out of the switch to this exception.
        throw new IllegalArgumentException("Unknown URL: " + uri);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The matcher is not consulted: any URI whose last segment is a number is treated as an
        // issue id, a non-numeric segment throws NumberFormatException, and mode is ignored
        // because the file always opens read-only.
        String uriSegment = uri.getLastPathSegment();
        if (uriSegment == null) {
            return null;
        }

        long issueId = Long.parseLong(uriSegment);
        MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().findItemById(issueId);
        // null rather than FileNotFoundException when the item is unknown or has no thumbnail.
        if (item == null || !item.hasThumbnail()) {
            return null;
        }

        return ParcelFileDescriptor.open(item.getThumbnailFile(),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private boolean checkDeviceAuthorization() {
        // Authorized means at least one service is registered with ServiceManager.
        return ServiceManager.getServicesCount() > 0;
    }

    private Cursor getIssues(String[] projection) {
        if (projection == null) {
            // A null projection expands to all fourteen names in HashMap key order, so column
            // order is not fixed.
            projection = Columns.getFullProjection();
        }

        List<MyLibraryItem> items = GApp.sInstance.getMyLibraryCatalog().getItems();
        // The rows are a snapshot of the catalog at query time.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (MyLibraryItem item : items) {
            cursor.addRow(getIssueRow(projection, item));
        }

        return cursor;
    }

    private Cursor getIssue(String[] projection, long issueId) {
        if (projection == null) {
            projection = Columns.getFullProjection();
        }

        MatrixCursor cursor = new MatrixCursor(projection);
        MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().findItemById(issueId);
        if (item != null) {
            cursor.addRow(getIssueRow(projection, item));
        }

        return cursor;
    }

    private List<Object> getIssueRow(String[] projection, MyLibraryItem item) {
        List<Object> columnValues = new ArrayList<Object>();
        int column;
        for (String columnName : projection) {
            // A name missing from Columns.map gives null, and unboxing it throws
            // NullPointerException, so projections may only use these names.
            column = Columns.map.get(columnName);
            switch (column) {
                case Columns.ID:
                    columnValues.add(item.getId());
                    break;

                case Columns.TITLE:
                    columnValues.add(item.getTitle());
                    break;

                case Columns.ADVICE:
                    // Booleans are exposed as integers 1 or 0.
                    columnValues.add(item.isAdvice() ? 1 : 0);
                    break;

                case Columns.IS_RIGHT_TO_LEFT:
                    columnValues.add(item.isRightToLeft() ? 1 : 0);
                    break;

                case Columns.PAGES_COUNT:
                    columnValues.add(item.getPagesCount());
                    break;

                case Columns.ENABLE_SMART:
                    columnValues.add(item.getEnableSmart() ? 1 : 0);
                    break;

                case Columns.PARENT_NAME:
                    columnValues.add(item.getParentName());
                    break;

                case Columns.COUNTRY:
                    columnValues.add(item.getCountry());
                    break;

                case Columns.LANGUAGE:
                    columnValues.add(item.getLanguage());
                    break;

                case Columns.STATE:
                    columnValues.add(item.getState());
                    break;

                case Columns.CURRENT_PAGE_NUMBER:
                    columnValues.add(item.getCurrentPageNumber());
                    break;

                case Columns.THUMBNAIL:
                    // For id 42 this yields ".../issues/thumbnails/42", a URI that openFile
                    // resolves back to the thumbnail file.
                    columnValues.add(ContentUris.withAppendedId(mIssueThumbnailUri, item.getId()).toString());
                    break;

                case Columns.ISSUE_DATE:
                    columnValues.add(item.getIssueDateString());
                    break;

                case Columns.CID:
                    columnValues.add(item.getCid());
                    break;
            }
        }

        return columnValues;
    }

    /**
     * Column codes are distinct powers of two but serve only as switch labels; the projection name
     * "_ID" maps to ID.
     */
    private static class Columns {
        private static final int ID = 1;
        private static final int TITLE = 1 << 1;
        private static final int PAGES_COUNT = 1 << 2;
        private static final int ENABLE_SMART = 1 << 3;
        private static final int PARENT_NAME = 1 << 4;
        private static final int COUNTRY = 1 << 5;
        private static final int LANGUAGE = 1 << 6;
        private static final int STATE = 1 << 7;
        private static final int CURRENT_PAGE_NUMBER = 1 << 8;
        private static final int THUMBNAIL = 1 << 9;
        private static final int ISSUE_DATE = 1 << 10;
        private static final int CID = 1 << 11;
        private static final int ADVICE = 1 << 12;
        private static final int IS_RIGHT_TO_LEFT = 1 << 13;

        private static final Map<String, Integer> map;

        static {
            map = new HashMap<String, Integer>();
            map.put("_ID",                   ID);
            map.put("TITLE",                 TITLE);
            map.put("PAGES_COUNT",           PAGES_COUNT);
            map.put("ENABLE_SMART",          ENABLE_SMART);
            map.put("PARENT_NAME",           PARENT_NAME);
            map.put("COUNTRY",               COUNTRY);
            map.put("LANGUAGE",              LANGUAGE);
            map.put("STATE",                 STATE);
            map.put("CURRENT_PAGE_NUMBER",   CURRENT_PAGE_NUMBER);
            map.put("THUMBNAIL",             THUMBNAIL);
            map.put("ISSUE_DATE",            ISSUE_DATE);
            map.put("CID",                   CID);
            map.put("ADVICE",                ADVICE);
            map.put("IS_RIGHT_TO_LEFT",      IS_RIGHT_TO_LEFT);
        }

        private static String[] getFullProjection() {
            Set<String> columns = map.keySet();
            return columns.toArray(new String[columns.size()]);
        }
    }

    private Cursor getActivations() {
        // Locks the provider instance, the same monitor used by deleteIssues and the synchronized
        // deleteIssue.
        synchronized (this) {
            // Activations always have these three columns; no projection is applied.
            MatrixCursor cursor = new MatrixCursor(new String[]{
                    "_ID",
                    "USER_NAME",
                    "SERVICE_NAME"});

            List<Service> list = ServiceManager.getServices();
            for (Service s : list) {
                List<Object> columnValues = new ArrayList<Object>();
                columnValues.add(s.getId());
                columnValues.add(s.getUserName());
                columnValues.add(s.getName());
                cursor.addRow(columnValues);
            }

            return cursor;
        }
    }

    private int deleteIssues() {
        synchronized (this) {
            int deletedCount = 0;

            List<MyLibraryItem> items = GApp.sInstance.getMyLibraryCatalog().getItems();
            deletedCount = items.size();

            // The list URI is notified only when there was something to delete.
            if (deletedCount > 0) {
                getContext().getContentResolver().notifyChange(mIssuesUri, null);
            }

            for (MyLibraryItem item : items) {
                // Each item is deleted before its own URI is notified.
                item.delete();
                getContext().getContentResolver().notifyChange(ContentUris.withAppendedId(mIssuesUri, item.getId()), null);
            }

            return deletedCount;
        }
    }

    private synchronized void deleteIssue(long id) {
        MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().findItemById(id);
        // An unknown id changes nothing and sends no notification.
        if (item == null) {
            return;
        }

        item.delete();

        getContext().getContentResolver().notifyChange(mIssuesUri, null);
        getContext().getContentResolver().notifyChange(ContentUris.withAppendedId(mIssuesUri, id), null);
    }
}
