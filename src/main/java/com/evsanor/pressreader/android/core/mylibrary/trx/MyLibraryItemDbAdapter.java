/*
 * Persists library issue records in one SQLite table. CREATE_TABLE defines the columns, and
 * createInsertUpdateValues maps every persisted field of a MyLibraryItem onto them. insert and
 * update write that full mapping, while the narrower update methods rewrite only one or two
 * columns. Rows are addressed by SQLite's implicit ROWID: getItems selects it next to all columns,
 * and the update and delete methods match it against the item's id. Each write fetches the
 * database from DatabaseHelper first. Dates are stored as day-precision text through a per-thread
 * formatter shared by every method here.
 */
package com.evsanor.pressreader.android.core.mylibrary.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.catalog.trx.BaseDbAdapter;
import com.evsanor.pressreader.android.core.logger.Timber;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyLibraryItemDbAdapter extends BaseDbAdapter {
	private static final String TAG = "MyLibraryItemDbAdapter";

    /**
     * SimpleDateFormat keeps mutable parse state, so each thread gets its own instance instead of
     * sharing one. The pattern keeps only year, month and day, so two writes on the same calendar
     * day store identical text and the time of day is lost. Locale.US keeps the digits and layout
     * fixed whatever the device locale is.
     */
    public static final ThreadLocal<SimpleDateFormat> sFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        }
    };

	/**
	 * Used both by CREATE_TABLE and by every query and write below.
	 */
	public static final String TABLE_NAME = "my_library_items";
	
	/**
	 * SQL column names shared by the schema text and the value mapping. Renaming a string here
	 * changes the schema and every read and write together.
	 */
	public static final class Columns {
		public static final String ISSUE_ID = "issue_id";

		public static final String TITLE = "title";

		public static final String PAGES_COUNT = "pages_count";

		public static final String ENABLE_SMART = "enable_smart";

		public static final String PARENT_NAME = "parent_name";

		public static final String COUNTRY = "country";

		public static final String LANGUAGE = "language";

		public static final String STATE = "state";

		public static final String LICENSE_URLS = "license_urls";

		public static final String CURRENT_PAGE_NUMBER = "current_page_number";

		public static final String CERTIFICATE = "certificate";

		public static final String ADVICE = "advice";

		public static final String IS_RIGHT_TO_LEFT = "is_right_to_left";

		public static final String MESSAGE_ID = "message_id";

		public static final String DOWNLOAD_DATE = "download_date";

		public static final String EXPIRATION_DATE = "expiration_date";

		public static final String PREVENT_CLEANUP = "prevent_cleanup";

		public static final String SERVICE_NAME = "service_name";

		public static final String SOUND_DISABLED = "sound_disabled";

		public static final String LAYOUT_VERSION = "layout_version";

		/**
		 * The stored column name is language_support and does not follow the constant's name.
		 */
		public static final String IS_LANGUAGE_SUPPORTED = "language_support";

		public static final String IS_OPENED = "is_opened";

		/**
		 * Stored as enc_type, which the schema declares NOT NULL.
		 */
		public static final String ENCRYPTION_TYPE = "enc_type";

		public static final String IS_TRACKED = "is_tracked";

        public static final String IS_SMARTFLOW_DISABLED = "is_smartflow_disabled";

        public static final String IS_BOOKMARKS_RESTRICTED = "is_bookmarks_restricted";

        public static final String IS_PAGE_PRINTING_DISABLED = "is_page_printing_disabled";

        public static final String IS_ARTICLE_PRINTING_DISABLED = "is_article_printing_disabled";

        public static final String IS_COMMENTS_DISABLED = "is_comments_disabled";

        public static final String IS_ARTICLE_EMAIL_SHARING_DISABLED = "is_article_email_sharing_disabled";

        public static final String IS_DIGGIT_DISABLED = "is_diggit_disabled";

        public static final String IS_DELICIOUS_DISABLED = "is_delicious_disabled";

        public static final String IS_FACEBOOK_DISABLED = "is_facebook_disabled";

        public static final String IS_TWITTER_DISABLED = "is_twitter_disabled";

        public static final String IS_LIVEJOURNAL_DISABLED = "is_livejournal_disabled";

        public static final String IS_WORDPRESS_DISABLED = "is_wordpress_disabled";

        public static final String IS_EVERNOTE_DISABLED = "is_evernote_disabled";

        public static final String IS_INSTAPAPER_DISABLED = "is_instapaper_disabled";

        public static final String IS_ONENOTE_DISABLED = "is_onenote_disabled";

        public static final String IS_TRANSLATION_DISABLED = "is_translation_disabled";

        public static final String IS_COPY_ARTICLE_DISABLED = "is_copy_article_disabled";

        public static final String IS_VOTE_DISABLED = "is_vote_disabled";

        public static final String PARENT_CID = "parent_cid";

        public static final String BACKGROUND_COLOR = "background_color";

        public static final String WIDTH = "width";

        public static final String HEIGHT = "height";

        public static final String SUPPLEMENT_NAME = "supplement_name";

        public static final String MESSAGE_DATE = "message_date";

        public static final String EXPUNGE_VERSION = "expunge_version";

        public static final String SENT_TIME = "sent_time";

        /**
         * Holds the ordinal of the item's type enum, or null. Reordering that enum's constants
         * changes what existing rows mean.
         */
        public static final String TYPE = "mylibrary_type";

        /**
         * Holds the absolute path of the item's base directory, or null.
         */
        public static final String BASE_DIR = "base_dir";

        public static final String SCHEDULE = "schedule";
	}

	/**
	 * No primary key is declared, so rows are told apart only by SQLite's implicit ROWID.
	 * Inserting an item whose value is null for a NOT NULL column, such as title, country, license
	 * URLs or service name, makes the insert fail.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
            Columns.ISSUE_ID + " TEXT NOT NULL," +
			Columns.TITLE + " TEXT NOT NULL," +
            Columns.PAGES_COUNT + " INTEGER NOT NULL," +
            Columns.ENABLE_SMART + " INTEGER NOT NULL," +
            Columns.PARENT_NAME + " TEXT," +
            Columns.COUNTRY + " TEXT NOT NULL," +
            Columns.LANGUAGE + " TEXT NOT NULL," +
            Columns.STATE + " INTEGER NOT NULL," +
            Columns.LICENSE_URLS + " TEXT NOT NULL," +
            Columns.CURRENT_PAGE_NUMBER + " INTEGER NOT NULL," +
			Columns.CERTIFICATE + " TEXT," +
			Columns.ADVICE + " INTEGER," +
			Columns.IS_RIGHT_TO_LEFT + " INTEGER," +
			Columns.MESSAGE_ID + " INTEGER NOT NULL," +
			Columns.DOWNLOAD_DATE + " TEXT," +
			Columns.EXPIRATION_DATE + " TEXT," +
			Columns.PREVENT_CLEANUP + " INTEGER," +
			Columns.SERVICE_NAME + " TEXT NOT NULL," +
			Columns.SOUND_DISABLED + " INTEGER," +
			Columns.LAYOUT_VERSION + " INTEGER," +
			Columns.IS_LANGUAGE_SUPPORTED + " INTEGER," +
			Columns.IS_OPENED + " INTEGER," +
            Columns.IS_SMARTFLOW_DISABLED + " INTEGER," +
            Columns.IS_BOOKMARKS_RESTRICTED + " INTEGER," +
            Columns.IS_PAGE_PRINTING_DISABLED + " INTEGER," +
            Columns.IS_ARTICLE_PRINTING_DISABLED + " INTEGER," +
            Columns.IS_COMMENTS_DISABLED + " INTEGER," +
            Columns.IS_ARTICLE_EMAIL_SHARING_DISABLED + " INTEGER," +
            Columns.IS_DIGGIT_DISABLED + " INTEGER," +
            Columns.IS_DELICIOUS_DISABLED + " INTEGER," +
            Columns.IS_FACEBOOK_DISABLED + " INTEGER," +
            Columns.IS_TWITTER_DISABLED + " INTEGER," +
            Columns.IS_LIVEJOURNAL_DISABLED + " INTEGER," +
            Columns.IS_WORDPRESS_DISABLED + " INTEGER," +
            Columns.IS_EVERNOTE_DISABLED + " INTEGER," +
            Columns.IS_INSTAPAPER_DISABLED + " INTEGER," +
            Columns.IS_ONENOTE_DISABLED + " INTEGER," +
            Columns.IS_TRANSLATION_DISABLED + " INTEGER," +
            Columns.IS_COPY_ARTICLE_DISABLED + " INTEGER," +
            Columns.IS_VOTE_DISABLED + " INTEGER," +
			Columns.ENCRYPTION_TYPE + " INTEGER NOT NULL," +
			Columns.IS_TRACKED + " INTEGER," +
			Columns.PARENT_CID + " TEXT," +
            Columns.SUPPLEMENT_NAME + " TEXT," +
            Columns.BACKGROUND_COLOR + " TEXT," +
            Columns.WIDTH + " INTEGER," +
            Columns.HEIGHT + " INTEGER," +
            Columns.MESSAGE_DATE + " INTEGER," +
            Columns.EXPUNGE_VERSION + " TEXT," +
            Columns.SENT_TIME + " INTEGER," +
            Columns.TYPE + " INTEGER," +
            Columns.BASE_DIR + " TEXT," +
            Columns.SCHEDULE + " TEXT" +
            ");";
	
	/**
	 * Returns a cursor over every row, with ROWID as the first column followed by all table
	 * columns. The caller owns the cursor and has to close it.
	 */
	public static Cursor getItems() {
		return getEntities(TABLE_NAME, new String[]{"ROWID", "*"}, null, null, null);
	}

    /**
     * Writes a new row from the full column mapping and returns its ROWID. Returns -1 when the
     * database is unavailable or the insert throws.
     */
    public static long insert(MyLibraryItem item) {
        // The values are built before the database is fetched, so any exception raised by the
        // item's getters is thrown to the caller.
        ContentValues contentValues = createInsertUpdateValues(item);

        SQLiteDatabase db = DatabaseHelper.getDatabase();

        if (db == null) {
            return -1;
        }

		long affectedItemId = -1;
        try {
            affectedItemId = db.insert(TABLE_NAME, null, contentValues);
            return affectedItemId;
        } catch (SQLiteException e) {
            Timber.e(TAG, "Inserting my library item into DB failed", e);
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
	}

    /**
     * Builds the complete set of values for insert and update alike. Boolean flags are stored as 1
     * or 0, and nullable text and object values pass through as null.
     */
    private static ContentValues createInsertUpdateValues(MyLibraryItem item) {
        ContentValues contentValues = new ContentValues();

        contentValues.put(Columns.ISSUE_ID, item.getIssueId());
        contentValues.put(Columns.TITLE, item.getTitle());
        contentValues.put(Columns.PAGES_COUNT, item.getPagesCount());
        contentValues.put(Columns.ENABLE_SMART, item.getEnableSmart());
        contentValues.put(Columns.PARENT_NAME, item.getParentName());
        contentValues.put(Columns.COUNTRY, item.getCountry());
        contentValues.put(Columns.LANGUAGE, item.getLanguage());
        contentValues.put(Columns.STATE, item.getState());
        contentValues.put(Columns.LICENSE_URLS, item.getLicenseUrlsString());
        contentValues.put(Columns.CURRENT_PAGE_NUMBER, item.getCurrentPageNumber());
        contentValues.put(Columns.CERTIFICATE, item.getCertificateString());
        contentValues.put(Columns.ADVICE, item.isAdvice() ? 1 : 0);
        contentValues.put(Columns.IS_RIGHT_TO_LEFT, item.isRightToLeft() ? 1 : 0);
        contentValues.put(Columns.MESSAGE_ID, item.getMessageId());
        // A null download date is replaced by the current date, so the stored value is the day on
        // which the row was written.
        contentValues.put(Columns.DOWNLOAD_DATE, sFormat.get().format(item.getDownloadDate() == null ? new Date() : item.getDownloadDate()));
        // A null expiration date is replaced by a fixed distant date, so this column is never left
        // null.
        contentValues.put(Columns.EXPIRATION_DATE, sFormat.get().format(item.getExpirationDate() == null ? new Date(2100, 1, 1) : item.getExpirationDate()));
        contentValues.put(Columns.PREVENT_CLEANUP, item.isPreventCleanup() ? 1 : 0);
        contentValues.put(Columns.SERVICE_NAME, item.getServiceName());
        contentValues.put(Columns.SOUND_DISABLED, item.getSoundDisabled());
        contentValues.put(Columns.LAYOUT_VERSION, item.getLayoutVersion());
        contentValues.put(Columns.IS_LANGUAGE_SUPPORTED, item.getIsLanguageSupported());
        contentValues.put(Columns.IS_OPENED, item.isOpened() ? 1 : 0);

        contentValues.put(Columns.IS_SMARTFLOW_DISABLED, item.isSmartFlowDisabled() ? 1 : 0);
        contentValues.put(Columns.IS_BOOKMARKS_RESTRICTED, item.isBookmarksRestricted() ? 1 : 0);
        contentValues.put(Columns.IS_PAGE_PRINTING_DISABLED, item.isPagePrintingDisabled() ? 1 : 0);
        contentValues.put(Columns.IS_ARTICLE_PRINTING_DISABLED, item.isArticlePrintingDisabled() ? 1 : 0);
        contentValues.put(Columns.IS_COMMENTS_DISABLED, item.isCommentsDisabled() ? 1 : 0);
        contentValues.put(Columns.IS_ARTICLE_EMAIL_SHARING_DISABLED, item.isArticleEmailSharingDisabled() ? 1 : 0);
        contentValues.put(Columns.IS_DIGGIT_DISABLED, item.isDiggitDisabled() ? 1 : 0);
        contentValues.put(Columns.IS_DELICIOUS_DISABLED, item.isDeliciousDisabled() ? 1 : 0);
        contentValues.put(Columns.IS_FACEBOOK_DISABLED, item.isFacebookDisabled() ? 1 : 0);
        contentValues.put(Columns.IS_TWITTER_DISABLED, item.isTwitterDisabled() ? 1 : 0);
        contentValues.put(Columns.IS_LIVEJOURNAL_DISABLED, item.isLivejournalDisabled() ? 1 : 0);
        contentValues.put(Columns.IS_WORDPRESS_DISABLED, item.isWordpressDisabled() ? 1 : 0);
        contentValues.put(Columns.IS_EVERNOTE_DISABLED, item.isEvernoteDisabled() ? 1 : 0);
        contentValues.put(Columns.IS_INSTAPAPER_DISABLED, item.isInstapaperDisabled() ? 1 : 0);
        contentValues.put(Columns.IS_ONENOTE_DISABLED, item.isOneNoteDisabled() ? 1 : 0);
        contentValues.put(Columns.IS_TRANSLATION_DISABLED, item.isTranslationDisabled() ? 1 : 0);
        contentValues.put(Columns.IS_COPY_ARTICLE_DISABLED, item.isCopyArticleDisabled() ? 1 : 0);
        contentValues.put(Columns.IS_VOTE_DISABLED, item.isVoteDisabled() ? 1 : 0);
		// Read from the public EncryptionType field rather than through a getter. The column is
		// NOT NULL.
		contentValues.put(Columns.ENCRYPTION_TYPE, item.EncryptionType);
        contentValues.put(Columns.IS_TRACKED, item.isTracked() ? 1 : 0);
        contentValues.put(Columns.PARENT_CID, item.getParentCid());
        contentValues.put(Columns.SUPPLEMENT_NAME, item.getSupplementName());
        contentValues.put(Columns.BACKGROUND_COLOR, item.getBackgroundColor());
        contentValues.put(Columns.WIDTH, item.getWidth());
        contentValues.put(Columns.HEIGHT, item.getHeight());
        contentValues.put(Columns.MESSAGE_DATE, item.getMessageDate());
        contentValues.put(Columns.EXPUNGE_VERSION, item.getExpungeVersion());
        contentValues.put(Columns.SENT_TIME, item.getSentTime());
        // The enum ordinal is stored, and a missing type gives null.
        contentValues.put(Columns.TYPE, item.getType() == null ? null : item.getType().ordinal());
        contentValues.put(Columns.SCHEDULE, item.getSchedule());
        File baseDir = item.getBaseDir();
        contentValues.put(Columns.BASE_DIR, baseDir != null ? baseDir.getAbsolutePath() : null);

        return contentValues;
    }

    /**
     * Removes the row whose ROWID equals the item's id. Failures are logged or printed, and
     * nothing is reported back to the caller.
     */
    public static void delete(MyLibraryItem item) {
		SQLiteDatabase db = DatabaseHelper.getDatabase();

		if (db == null) {
			return;
		}

		try {
            db.delete(TABLE_NAME, "ROWID = " + item.getId(), null);
		} catch (SQLiteException e) {
			Timber.e(TAG, "Deleting my library item with id = " + item.getId() + " from DB failed", e);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Rewrites only the STATE column of the row with the given ROWID. It returns false when the
     * database is unavailable or the update throws; otherwise it returns true, because update
     * reports a row count, which is never -1.
     */
    public static boolean updateState(long id, int state) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(Columns.STATE, state);

        SQLiteDatabase db = DatabaseHelper.getDatabase();

        if (db == null) {
            return false;
        }

        long affectedItemId = -1;
        try {
            affectedItemId = db.update(TABLE_NAME, contentValues, "ROWID = " + id, null);
            return affectedItemId != -1;
        } catch (SQLiteException e) {
            Timber.e(TAG, "Updating my library item with id = " + id + " in DB failed", e);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Rewrites only CURRENT_PAGE_NUMBER for the given ROWID. The result follows the same rules as
     * updateState.
     */
    public static boolean updateCurrentPage(long id, int currentPageNumber) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(Columns.CURRENT_PAGE_NUMBER, currentPageNumber);

        SQLiteDatabase db = DatabaseHelper.getDatabase();

        if (db == null) {
            return false;
        }

        long affectedItemId = -1;
        try {
            affectedItemId = db.update(TABLE_NAME, contentValues, "ROWID = " + id, null);
            return affectedItemId != -1;
        } catch (SQLiteException e) {
            Timber.e(TAG, "Updating my library item with id = " + id + " in DB failed", e);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Rewrites only DOWNLOAD_DATE, with no null substitution. The item's download date has to be
     * set, because it is formatted before the try block and an exception from that is not caught
     * here.
     */
    public static void updateDownloadDate(MyLibraryItem item) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(Columns.DOWNLOAD_DATE, sFormat.get().format(item.getDownloadDate()));

        SQLiteDatabase db = DatabaseHelper.getDatabase();

        if (db == null) {
            return;
        }

        try {
            db.update(TABLE_NAME, contentValues, "ROWID = " + item.getId(), null);
        } catch (SQLiteException e) {
            Timber.e(TAG, "Updating my library item with id = " + item.getId() + " in DB failed", e);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites only WIDTH and HEIGHT. The database fetch sits inside the try and every Throwable
     * is caught, so any failure gives false. This includes the case where getDatabase yields null.
     */
    public static boolean updateSize(MyLibraryItem item) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(Columns.WIDTH, item.getWidth());
        contentValues.put(Columns.HEIGHT, item.getHeight());

        int affectedItemId = 0;
        try {
            SQLiteDatabase database = DatabaseHelper.getDatabase();
            affectedItemId = database.update(TABLE_NAME, contentValues, "ROWID = " + item.getId(), null);
            return affectedItemId != -1;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Rewrites every column from the item through the same mapping as insert. So a null download
     * date becomes today's date again on each update.
     */
    public static boolean update(MyLibraryItem item) {
        ContentValues contentValues = createInsertUpdateValues(item);

        SQLiteDatabase db = DatabaseHelper.getDatabase();

        if (db == null) {
            return false;
        }

        long affectedItemId = -1;
        try {
            affectedItemId = db.update(TABLE_NAME, contentValues, "ROWID = " + item.getId(), null);
            return affectedItemId != -1;
        } catch (SQLiteException e) {
            Timber.e(TAG, "Updating my library item with id = " + item.getId() + " in DB failed", e);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Writes the prevent-cleanup flag of every listed item inside one transaction. An empty list
     * returns before the database is touched. There is no catch, so an exception in the loop
     * reaches the caller and nothing from the batch is kept.
     */
    public static void updatePreventCleanup(List<MyLibraryItem> items) {
        if (items.isEmpty()) {
            return;
        }

        SQLiteDatabase db = DatabaseHelper.getDatabase();

        db.beginTransaction();
        // One ContentValues is reused, and each pass overwrites its single PREVENT_CLEANUP key
        // before that row is updated.
        ContentValues contentValues = new ContentValues();
        try {
            for (MyLibraryItem item : items) {
                contentValues.put(Columns.PREVENT_CLEANUP, item.isPreventCleanup() ? 1 : 0);
                DatabaseHelper.getDatabase().update(TABLE_NAME, contentValues, "ROWID = " + item.getId(), null);
            }
            // The transaction is marked successful only after every item is written.
            // endTransaction in the finally block then commits, or rolls back if the loop threw.
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }
}
