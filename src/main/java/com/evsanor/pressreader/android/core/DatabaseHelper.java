/*
 * Creates, upgrades and opens the app's single SQLite database, and offers static calls that empty
 * it or drop rows tied to services that are gone. create() builds one shared helper; getDatabase()
 * then opens the database through it, which makes the framework call onCreate for a new file or
 * onUpgrade for an older schema. onUpgrade walks a fall-through switch so each stored version runs
 * its own step and every later one, and it rebuilds from scratch when the stored version is below
 * 21. Index statements come from the per-table adapter classes, so schema and indexes are spread
 * across them and this helper.
 */
package com.evsanor.pressreader.android.core;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.analytics.readingmap.trx.ReadingMapDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.CategoryDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.CountryDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.LatestDatesDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspaperDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspaperGroupDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspaperSupplementDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspapersToBundlesDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspapersToCategoriesDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspapersToCountriesDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.RecentItemsDbAdapter;
import com.evsanor.pressreader.android.core.layout.trx.ExpungeDbAdapter;
import com.evsanor.pressreader.android.core.layout.trx.PageDbAdapter;
import com.evsanor.pressreader.android.core.logger.Timber;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryStatsDbAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Schema version sent to the framework. Raising it needs a new case in onUpgrade for the old
	 * number, since the switch only handles stored versions 21 through 79 and each case moves the
	 * schema one step forward.
	 */
	private static final int DB_VERSION = 80;
	/**
	 * Read once when the class loads, so GApp.sInstance and its configuration must already exist
	 * before this class is first touched.
	 */
	private static final String DB_NAME = GApp.sInstance.getAppConfiguration().getDatabaseName();

	/**
	 * Shared helper, set only by create(); while it is null the static calls return null or do
	 * nothing.
	 */
	static DatabaseHelper mHelper;

	/**
	 * Cached writable handle, reopened by internalGetDatabase when it is null or has been closed.
	 */
	private SQLiteDatabase mDatabase;
	private final Object mLocker = new Object();

	/**
	 * Returns null both before create() has run and when the database cannot be opened, so callers
	 * must check the result.
	 */
	public static SQLiteDatabase getDatabase() {
		return mHelper == null ? null : mHelper.internalGetDatabase();
	}

	/**
	 * Deletes rows but keeps every table; it does nothing if create() has not run yet.
	 */
	public static void clearDatabase()
	{
		if (mHelper == null)
			return;

		mHelper.internalClearDatabase();
	}

	/**
	 * Removes rows that point at a service id missing from the services table; it does nothing if
	 * create() has not run yet.
	 */
	public static void cleanupDatabase() {
		if (mHelper == null)
			return;

		mHelper.internalCleanupDatabase();
	}

	/**
	 * Builds the helper at most once; a later call keeps the existing instance. Nothing is opened
	 * here, since opening waits until the first getDatabase().
	 */
	public static void create()
	{
		if (mHelper == null) {
			mHelper = new DatabaseHelper();
		}
	}

	/**
	 * Uses the application as context and no cursor factory, so the file name and version come
	 * from the two constants above.
	 */
	public DatabaseHelper() {
		super(GApp.sInstance, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Runs only when the database file has no schema yet, and also from onUpgrade after old tables
	 * are dropped. It creates every table at its current shape, then builds indexes, clears an old
	 * storage directory, builds the search data and, for one device-id algorithm value, sets up
	 * the device id. The framework runs this inside its own transaction, so the transaction here
	 * is nested within it.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) throws SQLiteException {
        // The old-data-directory check flag is turned off before any table is built.
        GApp.sInstance.getUserSettings().setCheckOldDataDir(false);

		db.beginTransaction();
		try {
			// Tables here must match what the upgrade steps produce, because an upgraded database
			// and a new one are read by the same adapters.
			db.execSQL("CREATE TABLE services (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT not null,display_name TEXT,client_name TEXT not null,url TEXT not null,application_url TEXT not null,user_name TEXT not null,activation_number TEXT not null,activation_type INTEGER not null,activation_id TEXT,online_view_url TEXT,logon_name TEXT,full_name TEXT,photo_url TEXT,account_number INTEGER);CREATE UNIQUE INDEX idx_by_name ON services(name);");
			db.execSQL("CREATE TABLE my_library_items (issue_id TEXT NOT NULL,title TEXT NOT NULL,pages_count INTEGER NOT NULL,enable_smart INTEGER NOT NULL,parent_name TEXT,country TEXT NOT NULL,language TEXT NOT NULL,state INTEGER NOT NULL,license_urls TEXT NOT NULL,current_page_number INTEGER NOT NULL,certificate TEXT,advice INTEGER,is_right_to_left INTEGER,message_id INTEGER NOT NULL,download_date TEXT,expiration_date TEXT,prevent_cleanup INTEGER,service_name TEXT NOT NULL,sound_disabled INTEGER,layout_version INTEGER,language_support INTEGER,is_opened INTEGER,is_smartflow_disabled INTEGER,is_bookmarks_restricted INTEGER,is_page_printing_disabled INTEGER,is_article_printing_disabled INTEGER,is_comments_disabled INTEGER,is_article_email_sharing_disabled INTEGER,is_diggit_disabled INTEGER,is_delicious_disabled INTEGER,is_facebook_disabled INTEGER,is_twitter_disabled INTEGER,is_livejournal_disabled INTEGER,is_wordpress_disabled INTEGER,is_evernote_disabled INTEGER,is_instapaper_disabled INTEGER,is_onenote_disabled INTEGER,is_translation_disabled INTEGER,is_copy_article_disabled INTEGER,is_vote_disabled INTEGER,enc_type INTEGER NOT NULL,is_tracked INTEGER,parent_cid TEXT,supplement_name TEXT,background_color TEXT,width INTEGER,height INTEGER,message_date INTEGER,expunge_version TEXT,sent_time INTEGER,mylibrary_type INTEGER,base_dir TEXT,schedule TEXT);");
			db.execSQL("CREATE TABLE pages (my_library_item_id INTEGER NOT NULL,page_number INTEGER NOT NULL,page_name TEXT NOT NULL,section_name TEXT NOT NULL,width INTEGER NOT NULL,height INTEGER NOT NULL,zoom_scales TEXT NOT NULL);");
			db.execSQL("CREATE TABLE expunges (my_library_item_id INTEGER NOT NULL,page_number INTEGER NOT NULL,label TEXT NOT NULL,label_orientation INTEGER NOT NULL,font_name TEXT NOT NULL,font_size INTEGER NOT NULL,font_color INTEGER NOT NULL,border_style TEXT NOT NULL,border_thickness TEXT NOT NULL,border_color INTEGER NOT NULL,fill_color INTEGER NOT NULL,rects TEXT NOT NULL);");
			db.execSQL("CREATE TABLE subscriptions (id INTEGER PRIMARY KEY,service_name TEXT NOT NULL,cid TEXT NOT NULL,title TEXT NOT NULL,country TEXT NOT NULL,language TEXT NOT NULL);");
			db.execSQL("CREATE TABLE newspapers (service_id INTEGER NOT NULL,cid TEXT NOT NULL,title TEXT NOT NULL,parent_name TEXT,reading_allowed INTEGER NOT NULL,printing_allowed INTEGER NOT NULL,export_allowed INTEGER NOT NULL,enable_smart INTEGER NOT NULL,background_color INTEGER NOT NULL,media TEXT NOT NULL,is_right_to_left INTEGER NOT NULL,rate INTEGER NOT NULL,supplement_name TEXT,schedule TEXT NOT NULL,subscribed INTEGER NOT NULL,country_iso_code TEXT NOT NULL,title_is_free INTEGER,title_is_favorite INTEGER,language TEXT NOT NULL,parent_cid TEXT,type INTEGER,order_num INTEGER,regional_parent_cid TEXT,regional_parent_name TEXT,is_language_supported INTEGER,language_iso TEXT NOT NULL,date_latest INTEGER,date_activated INTEGER,preview_width INTEGER,preview_height INTEGER,layout_version INTEGER,radio_disabled INTEGER,expunge_version TEXT,issue_version INTEGER,title_is_featured INTEGER,featured_order_num INTEGER,alternative_name TEXT,CONSTRAINT primary_key_constraint PRIMARY KEY (service_id,cid));");
			db.execSQL("CREATE TABLE bundles (service_id INTEGER NOT NULL,product_id TEXT NOT NULL,product_name TEXT NOT NULL,product_type INTEGER NOT NULL,issue_date_from TEXT NOT NULL,issue_date_to TEXT NOT NULL,is_flexible INTEGER NOT NULL,is_renewable INTEGER NOT NULL,is_renewable_in_appstore INTEGER NOT NULL,is_subscription INTEGER NOT NULL,bundle_start_date TEXT,issues_limit INTEGER NOT NULL,prepaid_issues_expired_after TEXT NOT NULL,itunes_product_id TEXT, currency TEXT, bundle_price TEXT, order_num INTEGER, CONSTRAINT primary_key_constraint PRIMARY KEY (service_id,product_id));");
			db.execSQL("CREATE TABLE countries (service_id INTEGER NOT NULL,iso_code TEXT NOT NULL,name TEXT NOT NULL,CONSTRAINT primary_key_constraint PRIMARY KEY (service_id,iso_code));");
			db.execSQL("CREATE TABLE categories (service_id INTEGER NOT NULL,name TEXT NOT NULL,display_name TEXT NOT NULL,parent_name TEXT,CONSTRAINT primary_key_constraint PRIMARY KEY (service_id,name));");
			db.execSQL("CREATE TABLE newspapers_to_countries (newspaper_service_id INTEGER NOT NULL,newspaper_cid TEXT NOT NULL,country_iso_code TEXT NOT NULL);");
			db.execSQL("CREATE TABLE newspapers_to_categories (newspaper_service_id INTEGER NOT NULL,newspaper_cid TEXT NOT NULL,category_name TEXT NOT NULL);");
			db.execSQL("CREATE TABLE newspapers_to_bundles (service_id INTEGER NOT NULL,cid TEXT NOT NULL,bundle_id TEXT NOT NULL,price INTEGER NOT NULL,apply_to_sections INTEGER NOT NULL,is_exclude INTEGER NOT NULL,issue_date TEXT,issue_weekdays TEXT NOT NULL);");
			db.execSQL("CREATE TABLE my_library_stats (issue_id TEXT NOT NULL,open_time TEXT NOT NULL,reported INTEGER NOT NULL);");
			db.execSQL("CREATE TABLE my_library_recent_orders (issue_date INT NOT NULL,CID TEXT NOT NULL,service_id INT NOT NULL,width INT,height INT);");
			db.execSQL("CREATE TABLE newspapers_latest_date (service_id INT NOT NULL,CID TEXT NOT NULL,issue_date INT NOT NULL,layout_version INTEGER,expunge_version TEXT,issue_version INTEGER,width INT,height INT);");
			db.execSQL("CREATE TABLE newspaper_radio (service_id INT NOT NULL,issue_id TEXT NOT NULL,current_article TEXT NOT NULL,current_section TEXT NOT NULL,opened_articles TEXT);");
			db.execSQL("CREATE TABLE reading_map_sta (type INTEGER NOT NULL,message TEXT NOT NULL);");
			db.execSQL("CREATE TABLE newspaper_group (service_id INTEGER, name TEXT, min_items INTEGER, cids TEXT)");
			db.execSQL("CREATE TABLE newspaper_supplement (service_id INTEGER NOT NULL,cid TEXT NOT NULL,parent_cid TEXT,CONSTRAINT primary_key_constraint PRIMARY KEY (service_id,cid, parent_cid ));");
		} finally {
			db.setTransactionSuccessful();
			db.endTransaction();
		}
		// Indexes are built after the transaction above, because their statements need the tables
		// to exist.
		recreateAllIndexes(db);

        // Runs after the schema is in place, with the numeric argument passed as given.
        DataStorageHelper.cleanupOldStorageDir(10_000L);

        // Search data lives behind the app's search adapter rather than the db argument, so it is
        // created through that object.
        GApp.sInstance.getSearchDbAdapter().create();

        // The device id is set up only when the general info reports algorithm value 1; other
        // values leave it as is.
        if(GApp.sInstance.getGeneralInfo().getDeviceIdAlgorithm() == 1) {
            GApp.sInstance.getGeneralInfo().initDeviceId();
        }
	}

	/**
	 * The switch has no breaks, so it starts at the stored version and runs that step and every
	 * later one in order. For example, a stored version of 77 adds alternative_name and its index,
	 * then runs case 78 to build newspaper_supplement and copy rows into it, then case 79 to add
	 * account_number. The framework wraps this method in a transaction, so an exception that
	 * escapes rolls the upgrade back and the stored version stays as it was.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) throws SQLiteException {
		Timber.i(DataStorageHelper.class.getName(), "Updating database from version " + oldVersion + " to " + newVersion);

		// Counts the steps applied; after the switch it tells a matched version (at least 22 once
		// case 21 runs) from one the switch did not cover.
		int fromVersion = oldVersion;

		switch (oldVersion)
		{
		// Steps without a try block let their exception leave the method, which rolls back the
		// whole upgrade.
		case 21: { db.execSQL("CREATE TABLE my_library_stats (issue_id TEXT NOT NULL,open_time TEXT NOT NULL,reported INTEGER NOT NULL);"); ++fromVersion; }
		case 22: { db.execSQL("ALTER TABLE my_library_items ADD COLUMN advice INTEGER"); ++fromVersion; }
		case 23: {
			db.execSQL("ALTER TABLE newspapers ADD COLUMN supplement_name TEXT");
			db.execSQL("ALTER TABLE newspapers ADD COLUMN title_is_free INTEGER"); ++fromVersion;
		}
		case 24: { db.execSQL("ALTER TABLE newspapers ADD COLUMN title_is_favorite INTEGER"); ++fromVersion; }
		case 25: { db.execSQL("ALTER TABLE newspapers ADD COLUMN parent_cid TEXT"); ++fromVersion; }
		case 26: { db.execSQL("CREATE TABLE my_library_recent_orders (issue_date INT NOT NULL,CID TEXT NOT NULL,service_id INT NOT NULL,width INT,height INT);"); ++fromVersion; }

		// Versions 27 and 28 change no schema and only advance the counter.
		case 27: { ++fromVersion; }
		case 28: { ++fromVersion; }

		case 29: { db.execSQL("ALTER TABLE services ADD COLUMN activation_id TEXT;"); ++fromVersion; }

		case 30: { db.execSQL("ALTER TABLE my_library_items ADD COLUMN is_right_to_left INTEGER"); ++fromVersion; }
		case 31: {
			// A try block logs a failing statement and lets the upgrade go on, but any statements
			// after the failing one in the same block are skipped. A column that already exists,
			// for example, fails with a duplicate-column error and is logged.
			try {
				db.execSQL("ALTER TABLE newspapers ADD COLUMN type INTEGER");
				db.execSQL("ALTER TABLE newspapers ADD COLUMN order_num INTEGER");
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 32: {
			try {
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN message_id INTEGER");
			} catch (SQLException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 33: {
			try {
				db.execSQL("CREATE TABLE newspaper_radio (service_id INT NOT NULL,issue_id TEXT NOT NULL,current_article TEXT NOT NULL,current_section TEXT NOT NULL,opened_articles TEXT);");
			} catch (SQLException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 34: { db.execSQL("ALTER TABLE my_library_items ADD COLUMN download_date TEXT"); ++fromVersion; }
		case 35: {
			try {
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN prevent_cleanup INTEGER");
			} catch (SQLException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 36: {
			try {
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN service_name TEXT");
			} catch (SQLException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 37: {
			try {
				db.execSQL("ALTER TABLE newspapers ADD COLUMN is_language_supported INTEGER");
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN language_support INTEGER");
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN layout_version INTEGER");
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN sound_disabled INTEGER");
			} catch (SQLException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 38: {
			try {
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN is_opened INTEGER");
			} catch (SQLException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 39: {
			try {
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN expiration_date TEXT");
			} catch (SQLException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 40: {
			try {
				// newspapers is dropped and created at its full current shape, so its rows are
				// discarded. Later steps that add columns this shape already has fail as
				// duplicates and are caught.
				db.execSQL("DROP TABLE IF EXISTS newspapers");
				db.execSQL("CREATE TABLE newspapers (service_id INTEGER NOT NULL,cid TEXT NOT NULL,title TEXT NOT NULL,parent_name TEXT,reading_allowed INTEGER NOT NULL,printing_allowed INTEGER NOT NULL,export_allowed INTEGER NOT NULL,enable_smart INTEGER NOT NULL,background_color INTEGER NOT NULL,media TEXT NOT NULL,is_right_to_left INTEGER NOT NULL,rate INTEGER NOT NULL,supplement_name TEXT,schedule TEXT NOT NULL,subscribed INTEGER NOT NULL,country_iso_code TEXT NOT NULL,title_is_free INTEGER,title_is_favorite INTEGER,language TEXT NOT NULL,parent_cid TEXT,type INTEGER,order_num INTEGER,regional_parent_cid TEXT,regional_parent_name TEXT,is_language_supported INTEGER,language_iso TEXT NOT NULL,date_latest INTEGER,date_activated INTEGER,preview_width INTEGER,preview_height INTEGER,layout_version INTEGER,radio_disabled INTEGER,expunge_version TEXT,issue_version INTEGER,title_is_featured INTEGER,featured_order_num INTEGER,alternative_name TEXT,CONSTRAINT primary_key_constraint PRIMARY KEY (service_id,cid));");
			} catch (SQLException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 41: {
			try {
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN is_smartflow_disabled INTEGER");
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 42: {
			try {
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN is_bookmarks_restricted INTEGER");
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN is_page_printing_disabled INTEGER");
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN is_article_printing_disabled INTEGER");
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN is_comments_disabled INTEGER");
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN is_article_email_sharing_disabled INTEGER");
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN is_diggit_disabled INTEGER");
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN is_delicious_disabled INTEGER");
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN is_facebook_disabled INTEGER");
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN is_twitter_disabled INTEGER");
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN is_livejournal_disabled INTEGER");
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN is_wordpress_disabled INTEGER");
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN is_evernote_disabled INTEGER");
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN is_instapaper_disabled INTEGER");
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN is_translation_disabled INTEGER");
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN is_copy_article_disabled INTEGER");
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN is_vote_disabled INTEGER");
			} catch (SQLException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 43: {
			try {
				// Runs against the search adapter, not the db argument; only a SQLException from
				// it is caught.
				GApp.sInstance.getSearchDbAdapter().create();
				GApp.sInstance.getSearchDbAdapter().fillSearchInfo();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 44: {
			try {
				db.execSQL("CREATE TABLE reading_map_sta (type INTEGER NOT NULL,message TEXT NOT NULL);");
			} catch (SQLException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 45: {
			try {
				// The DEFAULT clause gives rows that already exist this value instead of NULL.
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN enc_type INTEGER DEFAULT 2");
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 46: {
			try {
				db.execSQL("ALTER TABLE newspapers ADD COLUMN date_latest INTEGER");
				db.execSQL("ALTER TABLE newspapers ADD COLUMN date_activated INTEGER");
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 47: {
			try {
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN parent_cid TEXT");
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN supplement_name TEXT");
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 48: {
			try {
				db.execSQL("ALTER TABLE newspapers ADD COLUMN preview_width INTEGER");
				db.execSQL("ALTER TABLE newspapers ADD COLUMN preview_height INTEGER");
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 49: {
			try {
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN background_color TEXT");
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 50: {
			try {
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN width INTEGER");
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN height INTEGER");
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 51: {
			try {
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN background_color TEXT");
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN parent_cid TEXT");
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN supplement_name TEXT");
				db.execSQL("ALTER TABLE newspapers ADD COLUMN preview_width INTEGER");
				db.execSQL("ALTER TABLE newspapers ADD COLUMN preview_height INTEGER");
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}
		case 52: {
			//nothing
		}
		case 53: {
			try {
				// my_library_recent_orders is dropped and created again, so its rows are lost.
				db.execSQL("DROP TABLE IF EXISTS my_library_recent_orders");
				db.execSQL("CREATE TABLE my_library_recent_orders (issue_date INT NOT NULL,CID TEXT NOT NULL,service_id INT NOT NULL,width INT,height INT);");
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 54: {
			try {
				// Both category tables are rebuilt empty; their rows are not copied.
				db.execSQL("DROP TABLE IF EXISTS categories");
				db.execSQL("CREATE TABLE categories (service_id INTEGER NOT NULL,name TEXT NOT NULL,display_name TEXT NOT NULL,parent_name TEXT,CONSTRAINT primary_key_constraint PRIMARY KEY (service_id,name));");

				db.execSQL("DROP TABLE IF EXISTS newspapers_to_categories");
				db.execSQL("CREATE TABLE newspapers_to_categories (newspaper_service_id INTEGER NOT NULL,newspaper_cid TEXT NOT NULL,category_name TEXT NOT NULL);");
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 55: { db.execSQL("ALTER TABLE my_library_items ADD COLUMN message_date INTEGER"); ++fromVersion; }
		case 56: {
			try {
				db.execSQL("DROP TABLE IF EXISTS newspapers_to_countries");
				db.execSQL("CREATE TABLE newspapers_to_countries (newspaper_service_id INTEGER NOT NULL,newspaper_cid TEXT NOT NULL,country_iso_code TEXT NOT NULL);");
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 57: {
			// Runs every adapter's index statements, each in its own try. A statement that fails,
			// for example one whose table is only created in a later step, is logged and skipped,
			// which is why cases 64, 67 and 78 build their own indexes again.
			recreateAllIndexes(db);
			++fromVersion;
		}
		case 58: {
			try {
				db.execSQL("ALTER TABLE services ADD COLUMN online_view_url TEXT");
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 59: {
			try {
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN expunge_version TEXT");
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 60: {
			try {
				db.execSQL("ALTER TABLE newspapers ADD COLUMN expunge_version TEXT");
				db.execSQL("ALTER TABLE newspapers ADD COLUMN layout_version INTEGER");
				db.execSQL("ALTER TABLE newspapers ADD COLUMN radio_disabled INTEGER");
				db.execSQL("ALTER TABLE newspapers ADD COLUMN issue_version INTEGER");
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 61: {
			try {
				db.execSQL("ALTER TABLE services ADD COLUMN logon_name TEXT");
				db.execSQL("ALTER TABLE services ADD COLUMN full_name TEXT");
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 62: {
			try {
				db.execSQL("ALTER TABLE services ADD COLUMN photo_url TEXT");
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 63: {
			try {
				db.execSQL("ALTER TABLE newspapers ADD COLUMN title_is_featured INTEGER");
				db.execSQL("CREATE INDEX newspapers_idx_by_title_is_featured ON newspapers(title_is_featured)");
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 64: {
			try {
				db.execSQL("CREATE TABLE expunges (my_library_item_id INTEGER NOT NULL,page_number INTEGER NOT NULL,label TEXT NOT NULL,label_orientation INTEGER NOT NULL,font_name TEXT NOT NULL,font_size INTEGER NOT NULL,font_color INTEGER NOT NULL,border_style TEXT NOT NULL,border_thickness TEXT NOT NULL,border_color INTEGER NOT NULL,fill_color INTEGER NOT NULL,rects TEXT NOT NULL);");
				// Only the first entry of the expunge index list is run here.
				db.execSQL(ExpungeDbAdapter.CREATE_INDEXES[0]);
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 65: {
			try {
				db.execSQL("ALTER TABLE newspapers ADD COLUMN featured_order_num INTEGER");
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 66: {
			try {
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN is_onenote_disabled INTEGER");
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 67: {
			try {
				// Kept in its own try so a failure here does not stop the newspapers_latest_date
				// table from being created below.
				db.execSQL(RecentItemsDbAdapter.CREATE_INDEXES[0]);
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			try {
				db.execSQL("CREATE TABLE newspapers_latest_date (service_id INT NOT NULL,CID TEXT NOT NULL,issue_date INT NOT NULL,layout_version INTEGER,expunge_version TEXT,issue_version INTEGER,width INT,height INT);");
				db.execSQL(LatestDatesDbAdapter.CREATE_INDEXES[0]);
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 68: {
			try {
				// Three separate try blocks keep a failure on one table from skipping the columns
				// added to the other two.
				db.execSQL("ALTER TABLE bundles ADD COLUMN currency TEXT DEFAULT ''");
				db.execSQL("ALTER TABLE bundles ADD COLUMN bundle_price TEXT DEFAULT ''");
				db.execSQL("ALTER TABLE bundles ADD COLUMN order_num INTEGER");
			} catch (SQLiteException e) {
				e.printStackTrace();
			}

			try {
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN is_tracked INTEGER");
			} catch (SQLException e) {
				e.printStackTrace();
			}

			try {
				db.execSQL("ALTER TABLE newspapers ADD COLUMN regional_parent_cid TEXT DEFAULT ''");
				db.execSQL("ALTER TABLE newspapers ADD COLUMN regional_parent_name TEXT DEFAULT ''");
			} catch (SQLException e) {
				e.printStackTrace();
			}

			++fromVersion;
		}
		case 69: {
			try {
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN sent_time INTEGER");
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 70: {
			try {
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN mylibrary_type INTEGER");
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 71: {
			try {
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN base_dir TEXT");
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 72: {
			try {
				db.execSQL("CREATE TABLE newspaper_group (service_id INTEGER, name TEXT, min_items INTEGER, cids TEXT)");
			} catch (SQLException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 73: {
			// Not wrapped in a try: reading_map_sta is dropped with its rows, and any failure
			// aborts the whole upgrade.
			db.execSQL("DROP TABLE IF EXISTS reading_map_sta");
			db.execSQL("CREATE TABLE reading_map_sta (type INTEGER NOT NULL,message TEXT NOT NULL);"); ++fromVersion;
		}
		case 74: {
			try {
				db.execSQL("ALTER TABLE my_library_items ADD COLUMN schedule TEXT");
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 75: {
			// No schema change; it clears the stored push id and saves the device id again.
			GApp.sInstance.getUserSettings().setPushId(null);
			GApp.sInstance.getGeneralInfo().saveDeviceId();
			++fromVersion;
		}
		case 76: {
			try {
				db.execSQL("ALTER TABLE services ADD COLUMN display_name TEXT");
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 77: {
			try {
				db.execSQL("ALTER TABLE newspapers ADD COLUMN alternative_name TEXT");
				db.execSQL("CREATE INDEX newspapers_idx_by_alternative_name ON newspapers(alternative_name);");
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 78: {
			try {
				db.execSQL("CREATE TABLE newspaper_supplement (service_id INTEGER NOT NULL,cid TEXT NOT NULL,parent_cid TEXT,CONSTRAINT primary_key_constraint PRIMARY KEY (service_id,cid, parent_cid ));");
				// Every index for the new table is run, then existing newspaper rows are copied
				// into it; a failure in any of these is caught together.
				for (final String index : NewspaperSupplementDbAdapter.CREATE_INDEXES) {
					db.execSQL(index);
				}

				copySupplements(db);
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		case 79: {
			try {
				db.execSQL("ALTER TABLE services ADD COLUMN account_number INTEGER");
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			++fromVersion;
		}
		}

		// Only a stored version below 21 leaves the counter here, because no case matched. For
		// example, 20 matches nothing, so every listed table is dropped and onCreate rebuilds the
		// schema empty.
		if (fromVersion <= 21)
		{
			Timber.w(DataStorageHelper.class.getName(), "Updating database from version " + oldVersion + " to "
					+ newVersion + " which will destroy all old data");

			db.execSQL("DROP TABLE IF EXISTS services");
			db.execSQL("DROP TABLE IF EXISTS my_library_items");
			db.execSQL("DROP TABLE IF EXISTS pages");
			db.execSQL("DROP TABLE IF EXISTS expunges");
			db.execSQL("DROP TABLE IF EXISTS subscriptions");
			db.execSQL("DROP TABLE IF EXISTS newspapers_to_countries");
			db.execSQL("DROP TABLE IF EXISTS newspapers_to_categories");
			db.execSQL("DROP TABLE IF EXISTS newspapers_to_bundles");
			db.execSQL("DROP TABLE IF EXISTS countries");
			db.execSQL("DROP TABLE IF EXISTS categories");
			db.execSQL("DROP TABLE IF EXISTS bundles");
			db.execSQL("DROP TABLE IF EXISTS newspapers");
			db.execSQL("DROP TABLE IF EXISTS newspaper_radio");
			db.execSQL("DROP TABLE IF EXISTS reading_map_sta");
			db.execSQL("DROP TABLE IF EXISTS newspaper_supplement");
			// onCreate also runs its index, search and device-id steps, just as for a new install.
			onCreate(db);
		}
	}

    /**
     * Create indexes.
     *
     * @param sqLiteDatabase sql database.
     */
	private void recreateAllIndexes(SQLiteDatabase sqLiteDatabase) {
        // The statements come from the adapter classes in this fixed order, so an index that
        // depends on another adapter's index must be listed after it.
        ArrayList<String> indexes = new ArrayList<>();

        Collections.addAll(indexes, NewspaperDbAdapter.CREATE_INDEXES);
        Collections.addAll(indexes, ReadingMapDbAdapter.CREATE_INDEXES);
        Collections.addAll(indexes, NewspapersToBundlesDbAdapter.CREATE_INDEXES);
        Collections.addAll(indexes, NewspapersToCategoriesDbAdapter.CREATE_INDEXES);
        Collections.addAll(indexes, NewspapersToCountriesDbAdapter.CREATE_INDEXES);
        Collections.addAll(indexes, PageDbAdapter.CREATE_INDEXES);
        Collections.addAll(indexes, ExpungeDbAdapter.CREATE_INDEXES);
        Collections.addAll(indexes, MyLibraryStatsDbAdapter.CREATE_INDEXES);
        Collections.addAll(indexes, CategoryDbAdapter.CREATE_INDEXES);
        Collections.addAll(indexes, CountryDbAdapter.CREATE_INDEXES);
        Collections.addAll(indexes, RecentItemsDbAdapter.CREATE_INDEXES);
        Collections.addAll(indexes, LatestDatesDbAdapter.CREATE_INDEXES);
        Collections.addAll(indexes, NewspaperGroupDbAdapter.CREATE_INDEXES);
        Collections.addAll(indexes, NewspaperSupplementDbAdapter.CREATE_INDEXES);

        // One transaction groups all statements rather than running each one alone.
        sqLiteDatabase.beginTransaction();
        try {
            for (final String index : indexes) {
                // Each statement has its own try, so one failing index, for example because it
                // already exists, does not stop the rest.
                try {
                    sqLiteDatabase.execSQL(index);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            // Marked successful in all cases, so the indexes that did build are committed even if
            // others failed.
            sqLiteDatabase.setTransactionSuccessful();
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Copy supplements.
     *
     * @param db sql database.
     */
	private static void copySupplements(final SQLiteDatabase db) {
        // Runs in its own transaction, nested in the upgrade one: if anything throws before it is
        // marked successful, endTransaction rolls back every copied row.
        db.beginTransaction();
        try {
            // A NULL parent_cid makes the comparison NULL, so such rows are left out along with
            // those whose parent equals their own cid. A row with cid "b", parent "a" and service
            // 3 is copied; one with cid "a", parent "a" is not.
            final String query = "SELECT cid, parent_cid, service_id FROM newspapers WHERE parent_cid != cid";
            try (final Cursor cursor = db.rawQuery(query, null);) {
                if (cursor != null) {
                    // Column positions are looked up by name in newspaper_supplement, so the bind
                    // order does not have to follow the table's column order.
                    final DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(db, "newspaper_supplement");
                    final int colService = insertHelper.getColumnIndex("service_id");
                    final int colParent = insertHelper.getColumnIndex("parent_cid");
                    final int colCid = insertHelper.getColumnIndex("cid");

                    // Cursor columns are read by position and follow the SELECT list: 0 is cid, 1
                    // is parent_cid, 2 is service_id.
                    while (cursor.moveToNext()) {
                        try {
                            insertHelper.prepareForInsert();
                            insertHelper.bind(colCid, cursor.getString(0));
                            insertHelper.bind(colParent, cursor.getString(1));
                            insertHelper.bind(colService, cursor.getLong(2));
                            insertHelper.execute();
                        } finally {
                            insertHelper.close();
                        }
                    }
                }
            }

            // Reached only if the query and every insert finished without throwing.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

	/**
	 * Overriding this stops the framework's default, which throws on a downgrade. Here it only
	 * logs, leaves the schema as it is, and the framework then records the lower version.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Timber.e("DataStorageHelper", String.format("onDowngrade invoked.  OldVersion=%s newVersion=%s",
				oldVersion, newVersion));
	}

	/**
	 * getWritableDatabase may run onCreate or onUpgrade, so the first call can be slow and can
	 * fail; on failure it logs and returns null and keeps the old handle.
	 */
	private SQLiteDatabase internalGetDatabase() {
		if (mDatabase == null || !mDatabase.isOpen()) {
			// The lock makes concurrent callers take turns at opening the database.
			synchronized (mLocker) {
				try {
					mDatabase = getWritableDatabase();
				} catch (SQLiteException e) {
					e.printStackTrace();
					return null;
				}
			}
		}
		return mDatabase;
	}

	private void internalClearDatabase() {
		// Opening can fail, in which case nothing is deleted.
		SQLiteDatabase db = internalGetDatabase();
		if (db == null)
			return;

		// Rows are deleted in this order inside one try, so an exception stops the remaining
		// deletes and is only logged. Rows in my_library_stats, my_library_recent_orders and
		// newspapers_latest_date are not in the list and are kept.
		try {
			db.delete("services", null, null);
			db.delete("my_library_items", null, null);
			db.delete("pages", null, null);
			db.delete("expunges", null, null);
			db.delete("subscriptions", null, null);
			db.delete("newspapers_to_countries", null, null);
			db.delete("newspapers", null, null);
			db.delete("newspapers_to_categories", null, null);
			db.delete("newspapers_to_bundles", null, null);
			db.delete("countries", null, null);
			db.delete("categories", null, null);
			db.delete("bundles", null, null);
			db.delete("newspaper_radio", null, null);

            // The search data is cleared between the table deletes, so a failure there also skips
            // the three deletes after it.
            GApp.sInstance.getSearchDbAdapter().clear();
            db.delete("reading_map_sta", null, null);
            db.delete("newspaper_group", null, null);
            db.delete("newspaper_supplement",null,null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Each statement deletes rows whose service id is not an id in services. For example, with
     * services ids 1 and 2, a newspapers row with service_id 5 is removed. A NULL service id makes
     * NOT IN yield NULL, so such rows stay.
     */
    public void internalCleanupDatabase() {
        SQLiteDatabase db = internalGetDatabase();
        if (db == null)
            return;

        try {
            // The statements run one by one in a single try, so the first failure skips the rest
            // and is only logged.
            db.execSQL("delete from categories where service_id not in (select id from services )");

            db.execSQL("delete from newspapers_to_countries where newspaper_service_id not in (select id from services )");

            db.execSQL("delete from newspapers_to_categories where newspaper_service_id not in (select id from services )");

            db.execSQL("delete from newspapers_to_bundles where service_id not in (select id from services )");

            db.execSQL("delete from newspaper_radio where service_id not in (select id from services )");

            db.execSQL("delete from newspapers where service_id not in (select id from services )");

            db.execSQL("delete from bundles where service_id not in (select id from services )");

            db.execSQL("delete from countries where service_id not in (select id from services )");

            db.execSQL("delete from my_library_recent_orders where service_id not in (select id from services )");

            db.execSQL("delete from newspapers_latest_date where service_id not in (select id from services )");

            db.execSQL("delete from newspaper_group where service_id not in (select id from services )");

            db.execSQL("delete from newspaper_supplement where service_id not in (select id from services )");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
