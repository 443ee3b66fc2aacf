/*
 * Stores catalog publications in one SQLite table keyed by service id plus cid, and turns
 * NewspaperFilter objects into parameterised SQL that lists publications or counts them by
 * language, type, category and country. buildWhereClause is the shared core: it appends AND terms
 * to a StringBuilder and pushes each matching bind argument into a list the caller passes to
 * getRaw, so the order of terms and the order of arguments must stay in step. filterInternal
 * assembles a full SELECT from a filter, and getNewspapers maps whatever columns the cursor holds
 * onto Newspaper objects and closes the cursor. filter then merges rows that share a cid, folds
 * supplements under their parents, fills supplement counts, and optionally attaches countries and
 * collapses groups. Writes are bulk inserts per service, per-row favorite and preview updates, and
 * batched updates of latest-issue data.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.catalog.Category;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.catalog.Language;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rx.Observable;
import rx.Subscriber;

/**
 * Cursors come from BaseDbAdapter's getRaw and getEntities. Almost every reader here treats a null
 * cursor as an empty result and closes any non-null cursor in a finally block.
 */
public class NewspaperDbAdapter extends BaseDbAdapter {

    /**
     * Used both in the DDL and as the default column qualifier that buildWhereClause prefixes to
     * every term.
     */
    public static final String TABLE_NAME = "newspapers";

    /**
     * A reduced projection for list screens. getCategoryCids sets it as filter.columns, so
     * filterInternal selects only these columns. getNewspapers skips every column the cursor
     * lacks, so fields outside this list, such as reading_allowed or media, keep whatever value a
     * new Newspaper starts with.
     */
    public static final String[] LOCALSTORE_COLUMNS = {
            Columns.SERVICE_ID, Columns.CID, Columns.TITLE, Columns.PARENT_NAME, Columns.RATE,
            Columns.SUPPLEMENT_NAME, Columns.COUNTRY_ISO_CODE, Columns.TITLE_IS_FREE,
            Columns.TITLE_IS_FAVORITE, Columns.LANGUAGE, Columns.PARENT_CID, Columns.TYPE,
            Columns.ORDER, Columns.LANGUAGE_ISO, Columns.DATE_LATEST, Columns.DATE_ACTIVATED,
            Columns.PREVIEW_WIDTH, Columns.PREVIEW_HEIGHT, Columns.LAYOUT_VERSION, Columns.ISSUE_VERSION,
            Columns.EXPUNGE_VERSION, Columns.RADIO_DISABLED, Columns.TITLE_IS_FEATURED, Columns.FEATURED_ORDER,
            Columns.IS_LANGUAGE_SUPPORTED, Columns.ENABLE_SMART, Columns.SCHEDULE, Columns.ALTERNATIVE_NAME
    };
    
    /**
     * The composite key (service_id, cid) allows the same cid once per service. That is why filter
     * and getNewspapersCount merge or count distinct cids, while getCount counts raw rows. Every
     * NOT NULL column must be bound on insert, which is why insertNewspapers substitutes "" for a
     * null country code.
     */
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + Columns.SERVICE_ID + " INTEGER NOT NULL,"
            + Columns.CID + " TEXT NOT NULL,"
            + Columns.TITLE + " TEXT NOT NULL,"
            + Columns.PARENT_NAME + " TEXT,"
            + Columns.READING_ALLOWED + " INTEGER NOT NULL,"
            + Columns.PRINTING_ALLOWED + " INTEGER NOT NULL,"            
            + Columns.EXPORT_ALLOWED + " INTEGER NOT NULL,"            
            + Columns.ENABLE_SMART + " INTEGER NOT NULL,"
            + Columns.BACKGROUND_COLOR + " INTEGER NOT NULL,"
            + Columns.MEDIA + " TEXT NOT NULL,"
            + Columns.IS_RIGHT_TO_LEFT + " INTEGER NOT NULL,"
            + Columns.RATE + " INTEGER NOT NULL,"
            + Columns.SUPPLEMENT_NAME + " TEXT,"            
            + Columns.SCHEDULE + " TEXT NOT NULL,"            
            + Columns.SUBSCRIBED + " INTEGER NOT NULL,"
            + Columns.COUNTRY_ISO_CODE + " TEXT NOT NULL,"
            + Columns.TITLE_IS_FREE + " INTEGER,"
            + Columns.TITLE_IS_FAVORITE + " INTEGER,"
            + Columns.LANGUAGE + " TEXT NOT NULL,"
            + Columns.PARENT_CID + " TEXT,"
            + Columns.TYPE + " INTEGER,"
            + Columns.ORDER + " INTEGER,"
            + Columns.REGIONAL_PARENT_CID + " TEXT,"
            + Columns.REGIONAL_PARENT_NAME + " TEXT,"
            + Columns.IS_LANGUAGE_SUPPORTED + " INTEGER,"
            + Columns.LANGUAGE_ISO + " TEXT NOT NULL,"
            + Columns.DATE_LATEST + " INTEGER,"
            + Columns.DATE_ACTIVATED + " INTEGER,"
            + Columns.PREVIEW_WIDTH + " INTEGER,"
            + Columns.PREVIEW_HEIGHT + " INTEGER,"
            + Columns.LAYOUT_VERSION + " INTEGER,"            
            + Columns.RADIO_DISABLED + " INTEGER,"
            + Columns.EXPUNGE_VERSION + " TEXT,"
            + Columns.ISSUE_VERSION + " INTEGER,"
            + Columns.TITLE_IS_FEATURED + " INTEGER,"
            + Columns.FEATURED_ORDER + " INTEGER,"
            + Columns.ALTERNATIVE_NAME + " TEXT,"
            + "CONSTRAINT primary_key_constraint PRIMARY KEY (" + Columns.SERVICE_ID + "," + Columns.CID +  ")"
            + ");";
    
    /**
     * These indexes cover the columns that the where clauses, joins and LIKE searches below filter
     * or join on.
     */
    public static final String[] CREATE_INDEXES = new String[]{
        "CREATE INDEX " +  TABLE_NAME + "_idx_by_language_iso ON " + TABLE_NAME + "(" + Columns.LANGUAGE + ");",
        "CREATE INDEX " +  TABLE_NAME + "_idx_by_cid ON " + TABLE_NAME + "(" + Columns.CID + ");",
        "CREATE INDEX " +  TABLE_NAME + "_idx_by_parent_cid ON " + TABLE_NAME + "(" + Columns.PARENT_CID + ");",
        "CREATE INDEX " +  TABLE_NAME + "_idx_by_country_iso_code ON " + TABLE_NAME + "(" + Columns.COUNTRY_ISO_CODE + ");",
        "CREATE INDEX " +  TABLE_NAME + "_idx_by_title_is_free ON " + TABLE_NAME + "(" + Columns.TITLE_IS_FREE + ");",
        "CREATE INDEX " +  TABLE_NAME + "_idx_by_title_is_favorite ON " + TABLE_NAME + "(" + Columns.TITLE_IS_FAVORITE + ");",
        "CREATE INDEX " +  TABLE_NAME + "_idx_by_rate ON " + TABLE_NAME + "(" + Columns.RATE + ");",
        "CREATE INDEX " +  TABLE_NAME + "_idx_by_title ON " + TABLE_NAME + "(" + Columns.TITLE + ");",
        "CREATE INDEX " +  TABLE_NAME + "_idx_by_title_is_featured ON " + TABLE_NAME + "(" + Columns.TITLE_IS_FEATURED + ");",
        "CREATE INDEX " +  TABLE_NAME + "_idx_by_alternative_name ON " + TABLE_NAME + "(" + Columns.ALTERNATIVE_NAME + ");"
    };
    
    /**
     * getNewspapers looks this name up first for the service id and falls back to service_id when
     * the cursor has no such column.
     */
    private final static String COLUMN_RECENTLY_SERVICE_ID = "recently_service_id";
    /**
     * filterInternal gives the joined issue_date this alias in Recently and LinkedServiceWithDates
     * modes. getNewspapers prefers a non-zero value here over date_latest.
     */
    private final static String COLUMN_RECENTLY_DATE = "recently_date";
    /**
     * This is a select expression, not a column. filterInternal recognises it and emits it
     * unqualified, while every other requested column gets a "newspapers." prefix.
     */
    private final static String COLUMN_COUNT = "COUNT(*)";

    /**
     * Uses the bare service_id column, which is only unambiguous when a single table carrying that
     * column is in the query.
     */
    public static String getServicesSelection(Long[] serviceIds){
        return getServicesSelection(serviceIds, Columns.SERVICE_ID);
    }
    
    /**
     * Builds an OR list of equality tests with the ids concatenated as numbers, so it adds no bind
     * arguments and never disturbs a caller's argument order. For example, {3, null, 7} gives " (
     * service_id=3  OR service_id=7  ) ". A null array, an empty array or all-null ids give "1=1
     * ", which matches every row.
     */
    public static String getServicesSelection(Long[] serviceIds, String columnName) {
        String selection = "1=1 ";

        if (serviceIds != null && serviceIds.length > 0) {
            StringBuilder sb = new StringBuilder();

            for (Long id : serviceIds) {
                if (id != null) {
                    if (sb.length() > 0) {
                        sb.append(" OR ");
                    }

                    sb.append(columnName);
                    sb.append("=");
                    sb.append(id);
                    sb.append(" ");
                }
            }

            // This guards the all-null case: without it the result would be " (  ) ", which is not
            // valid SQL.
            if (sb.length() > 0) {
                selection = " ( " + sb.toString() + " ) ";
            }
        }

        return selection;
    }

    /**
     * Inserts each newspaper as a new row through one reused InsertHelper statement, then writes
     * the country and category link rows. The caller owns the database and any surrounding
     * transaction. A row whose (service_id, cid) already exists fails the primary key, so callers
     * clear a service with deleteAll first.
     */
    public void insertNewspapers(SQLiteDatabase database, List<Newspaper> newspapers) {
        DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(database, TABLE_NAME);

        try {
            // Get the numeric indexes for each of the columns that we're
            // updating
            int serviceIdColumn = ih.getColumnIndex(Columns.SERVICE_ID);
            // The getColumnIndex lookups run once before the loop, so each iteration only binds
            // values by these index numbers.
            int cidColumn = ih.getColumnIndex(Columns.CID);
            int titleColumn = ih.getColumnIndex(Columns.TITLE);
            int parentNameColumn = ih.getColumnIndex(Columns.PARENT_NAME);
            int readingAllowedColumn = ih.getColumnIndex(Columns.READING_ALLOWED);
            int printingAllowedColumn = ih.getColumnIndex(Columns.PRINTING_ALLOWED);
            int exportAllowedColumn = ih.getColumnIndex(Columns.EXPORT_ALLOWED);            
            int enableSmartColumn = ih.getColumnIndex(Columns.ENABLE_SMART);
            int backgroundColorColumn = ih.getColumnIndex(Columns.BACKGROUND_COLOR);            
            int mediaColumn = ih.getColumnIndex(Columns.MEDIA);
            int isRightToLeftColumn = ih.getColumnIndex(Columns.IS_RIGHT_TO_LEFT);
            int rateColumn = ih.getColumnIndex(Columns.RATE);
            int supplementNameColumn = ih.getColumnIndex(Columns.SUPPLEMENT_NAME);            
            int scheduleColumn = ih.getColumnIndex(Columns.SCHEDULE);            
            int subscribedColumn = ih.getColumnIndex(Columns.SUBSCRIBED);
            int countryISOCodeColumn = ih.getColumnIndex(Columns.COUNTRY_ISO_CODE);
            int isFreeColumn = ih.getColumnIndex(Columns.TITLE_IS_FREE);
            int titleIsFavoriteColumn = ih.getColumnIndex(Columns.TITLE_IS_FAVORITE);
            int titleIsFeatured = ih.getColumnIndex(Columns.TITLE_IS_FEATURED);
            int languageColumn = ih.getColumnIndex(Columns.LANGUAGE);
            int parentCidColumn = ih.getColumnIndex(Columns.PARENT_CID);            
            int regionalParentCidColumn = ih.getColumnIndex(Columns.REGIONAL_PARENT_CID);
            int regionalParentNameColumn = ih.getColumnIndex(Columns.REGIONAL_PARENT_NAME);            
            int isLanguageSupportedColumn = ih.getColumnIndex(Columns.IS_LANGUAGE_SUPPORTED);
            int languageISOColumn = ih.getColumnIndex(Columns.LANGUAGE_ISO);
            int previewWidthColumn = ih.getColumnIndex(Columns.PREVIEW_WIDTH);
            int previewHeightColumn  = ih.getColumnIndex(Columns.PREVIEW_HEIGHT);            
            int dateLatestColumn  = ih.getColumnIndex(Columns.DATE_LATEST);
            int dateActivatedColumn  = ih.getColumnIndex(Columns.DATE_ACTIVATED);
            int typeColumn = ih.getColumnIndex(Columns.TYPE);            
            int layoutVersionColumn = ih.getColumnIndex(Columns.LAYOUT_VERSION);
            int expungeVersionColumn = ih.getColumnIndex(Columns.EXPUNGE_VERSION);
            int radioDisabledColumn = ih.getColumnIndex(Columns.RADIO_DISABLED);              
            int issueVersionColumn = ih.getColumnIndex(Columns.ISSUE_VERSION);
            int featuredOrderColumn = ih.getColumnIndex(Columns.FEATURED_ORDER);
            int alternativeNameColumn = ih.getColumnIndex(Columns.ALTERNATIVE_NAME);

            for (Newspaper newspaper : newspapers) {
                // prepareForInsert starts a fresh row. Any column not bound below for this
                // newspaper is inserted as NULL, which is how the conditional binds express
                // "absent".
                ih.prepareForInsert();

                ih.bind(serviceIdColumn, newspaper.getServiceId());
                ih.bind(cidColumn, newspaper.getCid());
                ih.bind(titleColumn, newspaper.getTitle());
                ih.bind(alternativeNameColumn, newspaper.getAlternativeNames());
                // An empty parent name is left unbound, so it is stored as NULL rather than as an
                // empty string.
                if (!TextUtils.isEmpty(newspaper.getParentName())) {
                    ih.bind(parentNameColumn, newspaper.getParentName());
                }
                ih.bind(readingAllowedColumn, newspaper.getReadingAllowed());
                ih.bind(printingAllowedColumn, newspaper.getPrintingAllowed());
                ih.bind(exportAllowedColumn, newspaper.getExportAllowed());                 
                ih.bind(enableSmartColumn, newspaper.getEnableSmart());
                ih.bind(backgroundColorColumn, newspaper.getBackgroundColor());
                ih.bind(mediaColumn, newspaper.getMedia());
                ih.bind(isRightToLeftColumn, newspaper.getIsRightToLeft());
                ih.bind(rateColumn, newspaper.getRate());
                if (!TextUtils.isEmpty(newspaper.getSupplementName())) {
                    ih.bind(supplementNameColumn, newspaper.getSupplementName());
                }
                ih.bind(scheduleColumn, newspaper.getSchedule());                    
                ih.bind(subscribedColumn, newspaper.getSubscribed());
                // The country ISO code column is NOT NULL, so a null code is stored as "".
                // getNewspapers ignores empty codes, so such a row reads back with no Country
                // attached.
                ih.bind(countryISOCodeColumn, newspaper.getCountryISOCode() == null ? "" : newspaper.getCountryISOCode());
                ih.bind(isFreeColumn, newspaper.isFree());
                ih.bind(titleIsFavoriteColumn, newspaper.isFavorite());
                ih.bind(titleIsFeatured, newspaper.isFeatured());
                ih.bind(regionalParentCidColumn, newspaper.getRegionalParentCid());
                ih.bind(regionalParentNameColumn, newspaper.getRegionalParentName());
                // This line dereferences getLanguage(), so every newspaper passed in must carry a
                // Language. Only its name goes into this column; the ISO code is bound separately
                // below.
                ih.bind(languageColumn, newspaper.getLanguage().getName());
                // The parent cid stays NULL when empty. Under skipSupplementsSelection the test
                // cid=parent_cid is then not true in SQL, so such a row is excluded from
                // parent-only counts.
                if (!TextUtils.isEmpty(newspaper.getParentCid())) {
                    ih.bind(parentCidColumn, newspaper.getParentCid());
                }
                ih.bind(isLanguageSupportedColumn, newspaper.isLanguageSupported());
                ih.bind(languageISOColumn, newspaper.getLanguageIso());
                // A preview size of zero or less is treated as unknown and left NULL, so
                // updatePreviewSize is the only shown path that writes a real value later.
                if (newspaper.getPreviewWidth() > 0) {
                    ih.bind(previewWidthColumn, newspaper.getPreviewWidth());
                }

                if (newspaper.getPreviewHeight() > 0) {
                    ih.bind(previewHeightColumn, newspaper.getPreviewHeight());
                }

                // Dates are stored as epoch milliseconds through getTime(). On read, getNewspapers
                // treats 0 as no date, so a date at exactly the epoch would not survive a round
                // trip.
                if (newspaper.latestIssueDate != null) {
                    ih.bind(dateLatestColumn, newspaper.latestIssueDate.getTime());
                }

                if (newspaper.latestIssueActivationDate != null) {
                    ih.bind(dateActivatedColumn, newspaper.latestIssueActivationDate.getTime());
                }
                // The enum ordinal is stored, and getNewspapers and getTypes index values() with
                // it. Reordering or inserting constants in NewspaperType therefore changes the
                // meaning of rows already stored.
                ih.bind(typeColumn, newspaper.getType().ordinal());
                ih.bind(expungeVersionColumn, newspaper.mExpungeVersion);
                ih.bind(layoutVersionColumn, newspaper.mLayoutVersion);                
                ih.bind(radioDisabledColumn, newspaper.mRadioDisabled);      
                ih.bind(issueVersionColumn, newspaper.mIssueVersion);
                // The featured order is nullable; when it is null the column stays NULL.
                if (newspaper.getFeaturedOrder() != null) {
                    ih.bind(featuredOrderColumn, newspaper.getFeaturedOrder().intValue());
                }
                ih.execute();
            }
        } finally {
            // The InsertHelper is closed even when a bind or execute throws. The link tables below
            // are then not written, because the exception leaves the method.
            ih.close();
        }

        // The link rows go into the same database after the main rows. getCountries, getCategories
        // and the country, region and category filters join on these tables through newspaper_cid.
        GApp.sInstance.getNewspapersToCountriesDbAdapter().insert(database, newspapers);
        GApp.sInstance.getNewspapersToCategoriesDbAdapter().insert(database, newspapers);
    }

    /**
     * Deletes only this table's rows for one service. serviceId is a primitive long, so
     * concatenating it into the selection is well formed without bind arguments.
     */
    public void deleteAll(SQLiteDatabase database, long serviceId) {
        database.delete(TABLE_NAME, Columns.SERVICE_ID + "=" + serviceId, null);
    }

    /**
     * Goes through the full filter pipeline, so rows for the same cid in several services come
     * back merged. A null or empty list adds no cid restriction at all, because buildWhereClause
     * only applies cidList when it is non-empty.
     */
    public List<Newspaper> getNewspapers(List<String> cids) {
        NewspaperFilter filter = new NewspaperFilter();
        filter.cidList = cids;
        return filter(filter);
    }

    /**
     * Takes ownership of the cursor and always closes it, including when mapping throws. Every
     * column index is checked before use, so any projection works, whether from newspapers.*,
     * LOCALSTORE_COLUMNS or a join. A null cursor yields an empty list.
     */
    public List<Newspaper> getNewspapers(Cursor cursor) {
        if (cursor == null) {
            return new ArrayList<Newspaper>();
        }
        List<Newspaper> newspapers = new ArrayList<Newspaper>(cursor.getCount());

        // These maps are per-call caches keyed by ISO code and by a name_iso key, so repeated
        // countries and languages are built only once per result set.
        Map<String, Country> countries = new HashMap<String, Country>();
        Map<String, Language> languages = new HashMap<String, Language>();

        try {

            // The recently_service_id alias, when the cursor has it, wins over the table's own
            // service_id.
            int serviceIdColumn = cursor.getColumnIndex(COLUMN_RECENTLY_SERVICE_ID);
            if (serviceIdColumn < 0) {
                serviceIdColumn = cursor.getColumnIndex(Columns.SERVICE_ID);
            }
            int cidColumn = cursor.getColumnIndex(Columns.CID);
            int titleColumn = cursor.getColumnIndex(Columns.TITLE);
            int parentNameColumn = cursor.getColumnIndex(Columns.PARENT_NAME);
            int readingAllowedColumn = cursor.getColumnIndex(Columns.READING_ALLOWED);
            int printingAllowedColumn = cursor.getColumnIndex(Columns.PRINTING_ALLOWED);
            int exportAllowedColumn = cursor.getColumnIndex(Columns.EXPORT_ALLOWED);            
            int enableSmartColumn = cursor.getColumnIndex(Columns.ENABLE_SMART);
            int backgroundColorColumn = cursor.getColumnIndex(Columns.BACKGROUND_COLOR);
            int mediaColumn = cursor.getColumnIndex(Columns.MEDIA);
            int rightToLeftColumn = cursor.getColumnIndex(Columns.IS_RIGHT_TO_LEFT);
            int rateColumn = cursor.getColumnIndex(Columns.RATE);
            int supplementNameColumn = cursor.getColumnIndex(Columns.SUPPLEMENT_NAME);            
            int scheduleColumn = cursor.getColumnIndex(Columns.SCHEDULE);            
            int subscribedColumn = cursor.getColumnIndex(Columns.SUBSCRIBED);
            int countryISOCodeColumn = cursor.getColumnIndex(Columns.COUNTRY_ISO_CODE);            
            int titleIsFavoriteColumn = cursor.getColumnIndex(Columns.TITLE_IS_FAVORITE);
            int titleIsFeaturedColumn = cursor.getColumnIndex(Columns.TITLE_IS_FEATURED);
            int languageColumn = cursor.getColumnIndex(Columns.LANGUAGE);
            int parentCidColumn = cursor.getColumnIndex(Columns.PARENT_CID);            
            int isFreeColumn = cursor.getColumnIndex(Columns.TITLE_IS_FREE);
            int isLanguageSupportedColumn = cursor.getColumnIndex(Columns.IS_LANGUAGE_SUPPORTED);
            int languageISOColumn = cursor.getColumnIndex(Columns.LANGUAGE_ISO);
            int dateLatestColumn = cursor.getColumnIndex(Columns.DATE_LATEST);
            int dateRecentColumn = cursor.getColumnIndex(COLUMN_RECENTLY_DATE);
            int dateActivatedColumn = cursor.getColumnIndex(Columns.DATE_ACTIVATED);
            int previewWidthColumn = cursor.getColumnIndex(Columns.PREVIEW_WIDTH);
            int previewHeightColumn = cursor.getColumnIndex(Columns.PREVIEW_HEIGHT);            
            int layoutVersionColumn = cursor.getColumnIndex(Columns.LAYOUT_VERSION);
            int expungeVersionColumn = cursor.getColumnIndex(Columns.EXPUNGE_VERSION);
            int radioDisabledColumn = cursor.getColumnIndex(Columns.RADIO_DISABLED);
            int issueVersionColumn = cursor.getColumnIndex(Columns.ISSUE_VERSION);
            int typeColumn = cursor.getColumnIndex(Columns.TYPE);
            int featuredOrderColumn = cursor.getColumnIndex(Columns.FEATURED_ORDER);
            int regionalParentCidColumn = cursor.getColumnIndex(Columns.REGIONAL_PARENT_CID);
            int regionalParentNameColumn = cursor.getColumnIndex(Columns.REGIONAL_PARENT_NAME);

            while (cursor.moveToNext()) {
                Newspaper newspaper = new Newspaper();

                if (serviceIdColumn >= 0) {
                    newspaper.setServiceId(cursor.getLong(serviceIdColumn));
                }

                if (cidColumn >= 0) {
                    newspaper.setCid(cursor.getString(cidColumn));
                }

                if (titleColumn >= 0) {
                    newspaper.setTitle(cursor.getString(titleColumn));
                }

                if (parentNameColumn >= 0) {
                    newspaper.setParentName(cursor.getString(parentNameColumn));
                }

                if (readingAllowedColumn >= 0) {
                    newspaper.setReadingAllowed(cursor.getInt(readingAllowedColumn) != 0);
                }
                
                if (printingAllowedColumn >= 0) {
                    newspaper.setPrintingAllowed(cursor.getInt(printingAllowedColumn) != 0);
                }
                
                if (exportAllowedColumn >= 0) {
                    newspaper.setExportAllowed(cursor.getInt(exportAllowedColumn) != 0);
                }                
                
                if (enableSmartColumn >= 0) {
                    newspaper.setEnableSmart(cursor.getInt(enableSmartColumn) != 0);
                }
                
                if (backgroundColorColumn >= 0) {
                    newspaper.setBackgroundColor(cursor.getInt(backgroundColorColumn));
                }

                if (mediaColumn >= 0) {
                    newspaper.setMedia(cursor.getString(mediaColumn));
                }
                
                if (rightToLeftColumn >= 0) {
                    newspaper.setIsRightToLeft(cursor.getInt(rightToLeftColumn) != 0);
                }

                if (rateColumn >= 0) {
                    newspaper.setRate(cursor.getInt(rateColumn));
                }
                
                if (supplementNameColumn >= 0) {
                    newspaper.setSupplementName(cursor.getString(supplementNameColumn));
                }
                
                if (scheduleColumn >= 0) {
                    newspaper.setSchedule(cursor.getString(scheduleColumn));
                }

                if (subscribedColumn >= 0) {
                    newspaper.setSubscribed(cursor.getInt(subscribedColumn)!=0);
                }
                
                if (countryISOCodeColumn >= 0) {
                    // An empty or null code leaves the newspaper without a country. Otherwise the
                    // code both selects the cached Country and is stored as the newspaper's ISO
                    // code.
                    String isoCode = cursor.getString(countryISOCodeColumn);
                    if (!TextUtils.isEmpty(isoCode)) {
                    	Country country = countries.get(isoCode);
                    	if (country == null) {
                    		country = new Country(cursor.getString(countryISOCodeColumn), "", 0);
                    		countries.put(isoCode, country);
                    	}
                        // Each newspaper receives the result of clone() on the cached Country
                        // rather than the cached instance itself, unlike Language below, where one
                        // instance is shared by all rows with the same key.
                        newspaper.setCountry((Country)country.clone());
                        newspaper.setCountryISOCode(cursor.getString(countryISOCodeColumn));
                    }
                }

                if (titleIsFavoriteColumn >= 0) {
                    newspaper.setIsFavorite(cursor.getInt(titleIsFavoriteColumn) != 0);
                    
                }
                
                if (titleIsFeaturedColumn >= 0) {
                    newspaper.setIsFeatured(cursor.getInt(titleIsFeaturedColumn) != 0);
                }
                
                // A language is set only when both the name and ISO columns are present. For
                // example, name "English" with ISO "en" gives the key "English_en", so the same
                // ISO code under two names gives two Language objects.
                if (languageColumn >= 0 && languageISOColumn >= 0) {
                    String languageKey = cursor.getString(languageColumn) + "_" + cursor.getString(languageISOColumn);
                    Language language = languages.get(languageKey);
                            
                    if (language == null) {
                        language = new Language(cursor.getString(languageColumn), cursor.getString(languageISOColumn));    
                        languages.put(languageKey, language);
                    }                
                    newspaper.setLanguage(language);
                }
                
                if (parentCidColumn >= 0) {
                    newspaper.setParentCid(cursor.getString(parentCidColumn));
                }
                
                if (isFreeColumn >= 0) {
                    newspaper.setIsFree(cursor.getInt(isFreeColumn) != 0);
                }

                if (isLanguageSupportedColumn >= 0) {
                    newspaper.setIsLanguageSupported(cursor.getInt(isLanguageSupportedColumn) != 0);
                }

                if (languageISOColumn >= 0) {
                    newspaper.setLanguageIso(cursor.getString(languageISOColumn));
                }

                // A non-zero date from the recently_date join takes precedence. Otherwise a
                // non-zero date_latest is used, and when both are zero latestIssueDate stays
                // unset.
                if (dateRecentColumn >= 0 && cursor.getLong(dateRecentColumn) != 0) {
                    newspaper.latestIssueDate = new Date(cursor.getLong(dateRecentColumn));
                } else if (dateLatestColumn >= 0 && cursor.getLong(dateLatestColumn) != 0) {
                    newspaper.latestIssueDate = new Date(cursor.getLong(dateLatestColumn));
                }

                if (dateActivatedColumn >= 0 && cursor.getLong(dateActivatedColumn) != 0) {
                    newspaper.latestIssueActivationDate = new Date(cursor.getLong(dateActivatedColumn));
                }

                if (previewWidthColumn >= 0) {
                    newspaper.setPreviewWidth(cursor.getInt(previewWidthColumn));
                }

                if (previewHeightColumn >= 0) {
                    newspaper.setPreviewHeight(cursor.getInt(previewHeightColumn));
                }              
                
                if (regionalParentCidColumn >= 0) {
                    newspaper.setRegionalParentCid(cursor.getString(regionalParentCidColumn));
                }
                if (regionalParentNameColumn >= 0) {
                    newspaper.setRegionalParentName(cursor.getString(regionalParentNameColumn));
                }
                
                if (typeColumn >= 0) {
                    // The stored integer must be a valid NewspaperType ordinal. Otherwise
                    // values()[...] throws, the exception escapes the loop, and the finally block
                    // still closes the cursor.
                    newspaper.setType(Newspaper.NewspaperType.values()[cursor.getInt(typeColumn)]);
                }

                if (expungeVersionColumn >= 0) {
                    newspaper.mExpungeVersion = cursor.getString(expungeVersionColumn);
                }

                // For the three version fields, any exception from getInt is swallowed, so the
                // field keeps the value a new Newspaper starts with and mapping continues with the
                // next column.
                if (layoutVersionColumn >= 0) {
                    try {
                        newspaper.mLayoutVersion = cursor.getInt(layoutVersionColumn);
                    } catch (Exception e) {
                    }
                }

                if (radioDisabledColumn >= 0) {
                    try {
                        newspaper.mRadioDisabled = cursor.getInt(radioDisabledColumn);
                    } catch (Exception e) {
                    }
                }

                if (issueVersionColumn >= 0) {
                    try {
                        newspaper.mIssueVersion = cursor.getInt(issueVersionColumn);
                    } catch (Exception e) {
                    }
                }

                if (featuredOrderColumn >= 0) {
                    newspaper.setFeaturedOrder(cursor.getInt(featuredOrderColumn));
                }

                newspapers.add(newspaper);
            }
        } finally {
            cursor.close();
        }

        return newspapers;
    }

    /**
     * Lists one language per ISO code for the given services, ordered by name in SQL. When several
     * names share an ISO code, SQLite reports the name from one row of that group. No per-language
     * counts are filled here.
     */
    public List<Language> getLanguages(Long[] serviceIds) {
        List<Language> languages = new ArrayList<Language>();

        String sql = "SELECT " + Columns.LANGUAGE + ", " + Columns.LANGUAGE_ISO + " FROM " + TABLE_NAME
                + " WHERE " + getServicesSelection(serviceIds)
                + " GROUP BY " + Columns.LANGUAGE_ISO + " ORDER BY " + Columns.LANGUAGE;

        Cursor cursor = getRaw(sql, null);
        if (cursor == null) {
            return languages;
        }

        try {
            int languageColumn = cursor.getColumnIndex(Columns.LANGUAGE);
            int languageISOColumn = cursor.getColumnIndex(Columns.LANGUAGE_ISO);

            while (cursor.moveToNext()) {
                languages.add(new Language(cursor.getString(languageColumn), cursor.getString(languageISOColumn)));
            }
        } finally {
            cursor.close();
        }

        return languages;
    }
    
    /**
     * Like the overload above, but it applies the whole filter and counts distinct cids per ISO
     * code into each Language. The result is sorted in Java with a SECONDARY-strength Collator,
     * which ignores case differences but not accents. Any Throwable from the query or sort is
     * swallowed, so the caller gets whatever was collected.
     */
    public List<Language> getLanguages(NewspaperFilter filter) {
        List<Language> languages = new ArrayList<Language>();
        
        Long[] serviceIds = filter.getServicesIds();
        // Starting from the non-empty service selection means buildWhereClause does not prepend
        // its own "1=1". The arguments it collects line up with the "?" marks in whereClause only.
        StringBuilder whereClause = new StringBuilder(getServicesSelection(serviceIds));
        List<String> cvsArgs = new ArrayList<String>();        
        buildWhereClause(filter, whereClause, cvsArgs);

        String sql = " SELECT " + Columns.LANGUAGE + ", " + Columns.LANGUAGE_ISO +
                ", count(distinct " + Columns.CID + ") counter" +
                " FROM " + TABLE_NAME +
                " WHERE " + whereClause +
                " GROUP BY " + Columns.LANGUAGE_ISO;        
                       
        try {
            Cursor cursor = getRaw(sql, cvsArgs.toArray(new String[cvsArgs.size()]));
            if (cursor == null) {
                return languages;
            }
            try {
                int languageColumn = cursor.getColumnIndex(Columns.LANGUAGE);
                int languageISOColumn = cursor.getColumnIndex(Columns.LANGUAGE_ISO);
                int counterColumn = cursor.getColumnIndex("counter");                
                
                while (cursor.moveToNext()) {
                    languages.add(new Language(cursor.getString(languageColumn), cursor.getString(languageISOColumn), cursor.getInt(counterColumn)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
            final Collator collator = Collator.getInstance();
            collator.setStrength(Collator.SECONDARY);
            Collections.sort(languages, new Comparator<Language>() {
                @Override
                public int compare(Language lhs, Language rhs) {
                    return collator.compare(lhs.getName(), rhs.getName());                
                }
            });
        } catch (Throwable e) {
        }
        
        return languages;
    }

    
    /**
     * Counts distinct cids per publication type under the filter. Columns are read by position (0
     * = type, 1 = count). A row whose ordinal is out of range is skipped by the inner catch, and
     * the list is sorted by each type's localized name.
     */
    public List<NewspaperTypeItem> getTypes(NewspaperFilter filter) {
        List<NewspaperTypeItem> items = new ArrayList<NewspaperTypeItem>();
        
        // Service ids are qualified with the table name here to match the qualified columns in the
        // SELECT.
        StringBuilder whereClause = new StringBuilder(getServicesSelection(filter.getServicesIds(), TABLE_NAME + "." + Columns.SERVICE_ID));
        List<String> cvsArgs = new ArrayList<String>();
        buildWhereClause(filter, whereClause, cvsArgs);

        String sql = "SELECT " + TABLE_NAME + "." + Columns.TYPE + ", count(DISTINCT " + TABLE_NAME + "." + Columns.CID + ") FROM " + TABLE_NAME + " WHERE "
                + whereClause + " GROUP BY " + TABLE_NAME + "." + Columns.TYPE;

        Cursor cursor = getRaw(sql, cvsArgs.toArray(new String[cvsArgs.size()]));
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    try {
                        NewspaperTypeItem item = new NewspaperTypeItem();
                        item.type = Newspaper.NewspaperType.values()[cursor.getInt(0)];
                        item.count = cursor.getInt(1);              
                        items.add(item);
                    } catch (Exception e) {
                    }
                }
            } finally {
                cursor.close();
            }
        }
        final Collator collator = Collator.getInstance();
        collator.setStrength(Collator.SECONDARY);
        Collections.sort(items, new Comparator<NewspaperTypeItem>() {
            @Override
            public int compare(NewspaperTypeItem lhs, NewspaperTypeItem rhs) {
                return collator.compare(lhs.type.getLocalizedName(), rhs.type.getLocalizedName());                
            }
        });
        return items;
    }


    public List<Category> getCategories(NewspaperFilter filter) {
        return getCategories(filter, false);
    }
    
    /**
     * Counts distinct filtered cids per category whose parent matches the context: with isRegion,
     * the children of filter.region (or, if that is null, of the country's ISO code used as a
     * parent name); otherwise the children of filter.category; otherwise the top-level categories
     * whose parent_name is null. It then picks a representative newspaper for each category and
     * sorts by display name. Any Throwable is swallowed.
     */
    public List<Category> getCategories(NewspaperFilter filter, boolean isRegion) {        
        List<Category> categories = new ArrayList<Category>();
        
        StringBuilder whereClause = new StringBuilder(getServicesSelection(filter.getServicesIds(), TABLE_NAME + "." + Columns.SERVICE_ID));
        List<String> cvsArgs = new ArrayList<String>();

        buildWhereClause(filter, whereClause, cvsArgs);
        
        if (isRegion) {
            whereClause.append(" AND C.parent_name=?");
            // When isRegion is true, at least one of filter.region or filter.country must be
            // non-null, because one of them is dereferenced here.
            cvsArgs.add(filter.region != null ? filter.region.getName() : filter.country.getISOCode());
        }
        else if (filter.category != null) {
            whereClause.append(" AND C.parent_name=?");
            cvsArgs.add(filter.category.getName());            
        }
        else {
            whereClause.append(" AND C.parent_name is null");
        }        
        
        String sql = " SELECT name, display_name" +
                             ", count(distinct " + TABLE_NAME + "." + Columns.CID + ") counter " +
                " FROM categories C" +
                " INNER JOIN newspapers_to_categories NC ON C.name=NC.category_name" +
                " INNER JOIN " + TABLE_NAME + " ON " + TABLE_NAME + "." + Columns.CID + "=NC.newspaper_cid" +
                " WHERE " + whereClause +
                " GROUP BY name";        
        
        try {
            Cursor cursor = getRaw(sql, cvsArgs.toArray(new String[cvsArgs.size()]));
            if (cursor == null) {
                return categories;
            }

            // This maps category name to object so that getCategoryCids can attach a
            // representative newspaper to each row it reads back.
            HashMap<String, Category> categoriesByName = new HashMap<String, Category>(); 

            try {                                
                int nameColumn = cursor.getColumnIndex("name");
                int displayNameColumn = cursor.getColumnIndex("display_name");
                int counterColumn = cursor.getColumnIndex("counter");
                while (cursor.moveToNext()) {
                    Category newCategory = new Category(cursor.getString(nameColumn), 
                                                  cursor.getString(displayNameColumn),
                                                  cursor.getInt(counterColumn));
                    categories.add(newCategory);
                    categoriesByName.put(newCategory.getName(), newCategory);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();                
            }
            
            // get corresponding newspapers for each category
            if (!categories.isEmpty()) {
                // The representative query runs only when there is at least one category to
                // receive results.
                getCategoryCids(filter, categoriesByName);                
            }
            
            final Collator collator = Collator.getInstance();
            collator.setStrength(Collator.SECONDARY);
            Collections.sort(categories, new Comparator<Category>() {
                @Override
                public int compare(Category lhs, Category rhs) {
                    return collator.compare(lhs.getDisplayName(), rhs.getDisplayName());                
                }
            });
            
        } catch (Throwable e) {
        }
        
        return categories;
    }

    /**
     * Attaches to each category in the map one representative newspaper that has a latest-issue
     * date, preferring the highest rate and avoiding the same cid for two categories. The SQL
     * works in three steps: MNC finds each category's maximum rate among filtered newspapers; the
     * middle query keeps, per category, the smallest cid among newspapers at that rate; the outer
     * join fetches that cid's service_id and date_latest.
     */
    private void getCategoryCids(NewspaperFilter filter, HashMap<String, Category> categoriesByName) {
        StringBuilder innerWhereClause = new StringBuilder(getServicesSelection(filter.getServicesIds(), "N." + Columns.SERVICE_ID));
        StringBuilder outerWhereClause = new StringBuilder(innerWhereClause);
        List<String> cvsArgs = new ArrayList<String>();
        // buildWhereClause runs twice with the same filter, so the argument list holds the inner
        // clause's arguments followed by an identical copy for the outer clause. This matches the
        // text order below, where innerWhereClause appears before outerWhereClause. Both clauses
        // use the alias N.
        buildWhereClause(filter, innerWhereClause, cvsArgs, "N");            
        buildWhereClause(filter, outerWhereClause, cvsArgs, "N");            
        
        String sql = "SELECT\n" +
                "N." + Columns.CID + ", N." + Columns.SERVICE_ID + ", N." + Columns.DATE_LATEST + ", MN.category_name, MN.rate\n" +
                "FROM\n" +
                "(\n" +
                "    SELECT  MIN(N." + Columns.CID + ") AS " + Columns.CID + ", MNC.category_name, MNC.rate  FROM newspapers_to_categories NC\n" +
                "    INNER JOIN \n" + 
                "     " + TABLE_NAME + " N ON  NC.newspaper_cid = N." + Columns.CID + "\n" +
                "    INNER JOIN \n" + 
                "      (  \n" + 
                "             SELECT NC.category_name, MAX(N." + Columns.RATE +")" + " AS " + Columns.RATE + "  FROM newspapers_to_categories NC \n" +  
                "             INNER JOIN \n" + 
                "            " + TABLE_NAME + "  N  ON  NC.newspaper_cid = N." + Columns.CID + "\n" +  
                "            WHERE " + innerWhereClause.toString() +             
                "             GROUP BY NC.category_name\n" +   
                "        )  MNC \n" +  
                "         ON NC.category_name = MNC.category_name" +
                "   AND N.rate = MNC.rate\n" +  
                "   WHERE " + outerWhereClause.toString() +             
                "    GROUP BY MNC.category_name, MNC.rate\n" +   
                ") MN \n" + 
                "INNER JOIN \n" +  
                TABLE_NAME + " N ON  MN.cid = N.cid";

        Cursor cursor = getRaw(sql, cvsArgs.toArray(new String[cvsArgs.size()]));
        
        Set<String> usedIds = new HashSet<String>();
        List<Category> doubles = new ArrayList<Category>();
        
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Rows are read by position: 0 cid, 1 service_id, 2 date_latest, 3 category
                    // name. A row is skipped when its category is not in the map or its date is
                    // null or not positive, so such a category may end with no representative from
                    // this query.
                    Category category = categoriesByName.get(cursor.getString(3));
                    if (category == null || cursor.isNull(2) || cursor.getLong(2) <= 0) {
                        continue;
                    }
                    // The representative is a stub holding only cid, service id and latest issue
                    // date. Because the outer join matches on cid alone, a cid stored under
                    // several services yields several rows, and the last one read is the one kept.
                    Newspaper newspaper = new Newspaper();
                    newspaper.setCid(cursor.getString(0));
                    newspaper.setServiceId(cursor.getLong(1));
                    newspaper.latestIssueDate = new Date(cursor.getLong(2));
                    category.setNewspaper(newspaper);                        

                    // The first category to claim a cid keeps it. A later category that received
                    // the same cid is queued in doubles to look for a different one below.
                    if (usedIds.contains(newspaper.getCid())) {
                        doubles.add(category);
                    } else {
                        usedIds.add(newspaper.getCid());
                    }
                }                
            } finally {
                cursor.close();
            }
        }
        
        // Each queued category reruns the full filter restricted to that category with the reduced
        // column set, sorts by rate descending, and takes the first dated newspaper whose cid is
        // still unused. For example, if categories A and B both chose cid X, A keeps X and B takes
        // its best remaining dated title; if none exists, B keeps X.
        for (Category category : doubles) {
            NewspaperFilter filter2 = (NewspaperFilter) filter.clone();
            filter2.category = category;
            filter2.sort = NewspaperFilter.SortType.Rate;
            filter2.columns = LOCALSTORE_COLUMNS;
            List<Newspaper> items = filter(filter2);          
            Collections.sort(items, new Comparator<Newspaper>() {          
                @Override
                public int compare(Newspaper lhs, Newspaper rhs) {
                    return Integer.valueOf(rhs.getRate()).compareTo(lhs.getRate());             
                }
            }); 
            for (Newspaper newspaper : items) {
                if (newspaper.latestIssueDate != null && !usedIds.contains(newspaper.getCid())) {
                    category.setNewspaper(newspaper);
                    usedIds.add(newspaper.getCid());
                    break;
                }
            }
        }
    }
    
    /**
     * Counts distinct cids per publication country using the newspapers table's own
     * country_iso_code, so each title counts under exactly one country. getCountries instead goes
     * through the link table, where a title can appear under several countries. The ISO code "_i"
     * is placed ahead of the rest, and the others are ordered by name with a SECONDARY Collator.
     * Exceptions are swallowed.
     */
    public List<Country> getPublicationCountryList(NewspaperFilter filter) {
        List<Country> countries = new ArrayList<Country>();        
        
        StringBuilder whereClause = new StringBuilder(getServicesSelection(filter.getServicesIds(), TABLE_NAME + "." + Columns.SERVICE_ID));
        List<String> cvsArgs = new ArrayList<String>();
        buildWhereClause(filter, whereClause, cvsArgs);
        
        String sql = " SELECT iso_code, name" +
                ", count(distinct " + TABLE_NAME + "." + Columns.CID + ") counter " +
                " FROM countries C " +
                " INNER JOIN " + TABLE_NAME + " ON " + TABLE_NAME + "." + Columns.COUNTRY_ISO_CODE + "=C.iso_code" +
                " WHERE " + whereClause + 
                " GROUP BY iso_code";        
        
        try {            
            Cursor cursor = getRaw(sql, cvsArgs.toArray(new String[cvsArgs.size()]));
            if (cursor == null) {
                return countries;
            }
            try {
                int isoCodeColumn = cursor.getColumnIndex("iso_code");
                int nameColumn = cursor.getColumnIndex("name");
                int counterColumn = cursor.getColumnIndex("counter");

                while (cursor.moveToNext()) {
                    countries.add(new Country(cursor.getString(isoCodeColumn), cursor.getString(nameColumn),                    		
                                    cursor.getInt(counterColumn)));
                }
            } finally {
                cursor.close();
            }
            
            final Collator collator = Collator.getInstance();
            collator.setStrength(Collator.SECONDARY);
            Collections.sort(countries, new Comparator<Country>() {
                @Override
                public int compare(Country lhs, Country rhs) {
                    // The "_i" check comes before the collator on both sides, so that entry sorts
                    // before every other country regardless of its name.
                    if ("_i".equals(lhs.getISOCode())) {
                        return -1;
                    }
                    if ("_i".equals(rhs.getISOCode())) {
                        return 1;
                    }
                    return collator.compare(lhs.getName(), rhs.getName());                
                }
            });
            
        } catch (Exception e) {
        }
        
        return countries;
    }
    
    /**
     * Counts distinct filtered cids per country through newspapers_to_countries. A title linked to
     * several countries counts once under each. addAdditionalData calls this with a single-cid
     * filter to fill a newspaper's country list.
     */
    public List<Country> getCountries(NewspaperFilter filter) {
        List<Country> countries = new ArrayList<Country>();        
        
        StringBuilder whereClause = new StringBuilder(getServicesSelection(filter.getServicesIds(), TABLE_NAME + "." + Columns.SERVICE_ID));
        List<String> cvsArgs = new ArrayList<String>();
        buildWhereClause(filter, whereClause, cvsArgs);
        
        String sql = " SELECT iso_code, name" +
                ", count(distinct " + TABLE_NAME + "." + Columns.CID + ") counter " +
                " FROM countries C" +
                " INNER JOIN newspapers_to_countries NC ON C.iso_code=NC.country_iso_code" +
                " INNER JOIN " + TABLE_NAME + " ON " + TABLE_NAME + "." + Columns.CID + "=NC.newspaper_cid" +
                " WHERE " + whereClause + 
                " GROUP BY iso_code";        
        
        try {            
            Cursor cursor = getRaw(sql, cvsArgs.toArray(new String[cvsArgs.size()]));
            if (cursor == null) {
                return countries;
            }
            try {
                int isoCodeColumn = cursor.getColumnIndex("iso_code");
                int nameColumn = cursor.getColumnIndex("name");
                int counterColumn = cursor.getColumnIndex("counter");

                while (cursor.moveToNext()) {
                    countries.add(new Country(cursor.getString(isoCodeColumn), cursor.getString(nameColumn),                    		
                                    cursor.getInt(counterColumn)));
                }
            } finally {
                cursor.close();
            }
            
            final Collator collator = Collator.getInstance();
            collator.setStrength(Collator.SECONDARY);
            Collections.sort(countries, new Comparator<Country>() {
                @Override
                public int compare(Country lhs, Country rhs) {
                    if ("_i".equals(lhs.getISOCode())) {
                        return -1;
                    }
                    if ("_i".equals(rhs.getISOCode())) {
                        return 1;
                    }
                    return collator.compare(lhs.getName(), rhs.getName());                
                }
            });
            
        } catch (Exception e) {
        }
        
        return countries;
    }
    
    /**
     * The default alias is the full table name, matching queries that select FROM newspapers
     * without an alias.
     */
    private void buildWhereClause(NewspaperFilter filter, StringBuilder whereClause, List<String> cvsArgs) {
        buildWhereClause(filter, whereClause, cvsArgs, TABLE_NAME);
    }

    /**
     * Writes one "?" per element, separated by commas, and adds each element as a string argument
     * in the same order. For example, {"a", "b"} gives "?,?" with arguments "a", "b". An empty
     * iterable still gets a single "?" bound to an empty string, so the caller's IN list is never
     * empty.
     */
    private static void appendCidPlaceholders(StringBuilder whereClause, List<String> cvsArgs, Iterable<?> cids) {
        boolean first = true;
        for (Object cid : cids) {
            if (!first) {
                whereClause.append(",");
            }
            whereClause.append("?");
            cvsArgs.add(String.valueOf(cid));
            first = false;
        }
        if (first) {
            whereClause.append("?");
            cvsArgs.add("");
        }
    }

    /**
     * Appends the filter's conditions as AND terms in a fixed order. Each "?" appended is matched
     * by exactly one cvsArgs.add at the same point, and callers pass the list to getRaw in order,
     * so a new term must add its argument where it appends its marker. A single cid, a cid list,
     * or a non-group parent item (unless filterSupplements is set) return early, so the keyword,
     * language, type, country, category and mode terms are then not applied.
     */
    private void buildWhereClause(NewspaperFilter filter, StringBuilder whereClause, List<String> cvsArgs, String tableName) {
        // An empty builder gets "1=1" so that every term below can start with " AND ".
        if (whereClause.length() == 0) {
            whereClause.append(" 1=1 ");
        }
        
        // A named group issues its own query through the group adapter, restricted to the filter's
        // services and bound separately from cvsArgs. No matching group appends an always-false
        // term and returns. Otherwise the cids of every matching group become one IN list, and the
        // remaining criteria still apply.
        if (!TextUtils.isEmpty(filter.group)) {
            List<NewspaperGroup> items = GApp.sInstance.getNewspaperGroupDbAdapter().load(
                    getRaw("SELECT * FROM newspaper_group WHERE name=? AND " + getServicesSelection(filter.getServicesIds(), "newspaper_group.service_id"),  new String[] {filter.group}));
            if (items.isEmpty()) {
                whereClause.append(" AND 1!=1 ");
                return;
            }
            List<String> csv = new ArrayList<>();
            for (NewspaperGroup g : items) {
                for (int i = 0; i < g.cids.size(); i++) {
                    csv.add("?");
                }
                cvsArgs.addAll(g.cids);
            }

            String cids = TextUtils.join("," , csv);
            whereClause.append(" AND " + tableName + "." + Columns.CID + " in (" + cids + ") ");
        }
        
        // A single cid is the narrowest selector and ends the clause here, so mode, keyword and
        // language are ignored. getNewspaper and the per-newspaper country lookup rely on this.
        if (!TextUtils.isEmpty(filter.cid)) {
            cvsArgs.add(filter.cid);
            whereClause.append(" AND ");
            whereClause.append(tableName);
            whereClause.append(".");
            whereClause.append(Columns.CID);
            whereClause.append("=?");
            return;
        }

        // The list is used only when non-empty, and like the single cid it ends the clause.
        if (filter.cidList != null && !filter.cidList.isEmpty()) {
            whereClause.append(" AND ");
            whereClause.append(tableName);
            whereClause.append(".");
            whereClause.append(Columns.CID);
            whereClause.append(" IN (");
            appendCidPlaceholders(whereClause, cvsArgs, filter.cidList);
            whereClause.append(") ");
            return;
        }
        
        // The filter narrows to the parent's supplements as listed in newspaper_supplement. The
        // parent's own cid is added only when a keyword is set, so a keyword search can also match
        // the parent itself. If the cursor is null, no restriction is added. Unless
        // filterSupplements is true the method returns here; filter() reruns with
        // filterSupplements set to mark which of these rows also pass the keyword and other
        // criteria.
        if (filter.parentItem != null && !filter.parentItem.isGroup()) {
            Cursor c = getRaw("SELECT cid  FROM newspaper_supplement WHERE parent_cid=?", new String[]{filter.parentItem.getCid()});
            if (c != null) {
                Set<String> cidSet = new HashSet<String>();
                if (!TextUtils.isEmpty(filter.filterKeyword)) {
                    cidSet.add(filter.parentItem.getCid());
                }
                try {
                    while (c.moveToNext()) {
                        cidSet.add(c.getString(0));
                    }
                } finally {
                    c.close();
                }
                
                whereClause.append(" AND ");
                whereClause.append(tableName);
                whereClause.append(".");
                whereClause.append(Columns.CID);
                whereClause.append(" IN (");
                appendCidPlaceholders(whereClause, cvsArgs, cidSet);
                whereClause.append(") ");
            }
            if (!filter.filterSupplements) {
                return;
            }
        }
        
        // The keyword matches either name column by substring, or the cid exactly, and adds three
        // arguments in that order. String.format turns "%%%s%%" into "%keyword%", for example
        // "Times" into "%times%". The lowercase form relies on SQLite's LIKE being
        // case-insensitive for ASCII, while the cid test uses the keyword unchanged.
        if (!TextUtils.isEmpty(filter.filterKeyword)) {
            whereClause.append(" AND (");
            whereClause.append(tableName);
            whereClause.append(".");
            whereClause.append(Columns.TITLE);
            whereClause.append(" LIKE ?");
            cvsArgs.add(String.format("%%%s%%", filter.filterKeyword.toLowerCase()));
            whereClause.append(" OR ");
            whereClause.append(tableName);
            whereClause.append(".");
            whereClause.append(Columns.ALTERNATIVE_NAME);
            whereClause.append(" LIKE ?");
            cvsArgs.add(String.format("%%%s%%", filter.filterKeyword.toLowerCase()));
            whereClause.append(" OR ");
            whereClause.append(tableName);
            whereClause.append(".");
            whereClause.append(Columns.CID);
            whereClause.append("=?");
            whereClause.append(")");
            cvsArgs.add(filter.filterKeyword);
        } else if (filter.skipSupplementsSelection) {
            whereClause.append(" AND ");
            whereClause.append(tableName);
            whereClause.append(".");
            whereClause.append(Columns.CID);
            whereClause.append("=");
            whereClause.append(tableName);
            whereClause.append(".");
            whereClause.append(Columns.PARENT_CID);            
        }

        // The language ISO name is lowercased before binding, so stored language_iso values are
        // expected in lowercase.
        if (filter.language != null && !TextUtils.isEmpty(filter.language.getIsoName())) {
            whereClause.append(" AND ");
            whereClause.append(tableName);
            whereClause.append(".");
            whereClause.append(Columns.LANGUAGE_ISO);
            whereClause.append("=?");
            cvsArgs.add(filter.language.getIsoName().toLowerCase());
        }
        
        // The type is bound as its ordinal, the same encoding insertNewspapers writes.
        if (filter.type != null) {
            whereClause.append(" AND ");
            whereClause.append(tableName);
            whereClause.append(".");
            whereClause.append(Columns.TYPE);
            whereClause.append("=?");
            cvsArgs.add(String.valueOf(filter.type.ordinal()));
        }

        // Country, region and category each add an independent IN subquery on a link table, so
        // setting several of them requires a title to satisfy all of them. The country code is
        // lowercased.
        if (filter.country != null) {
            whereClause.append(" AND ");

            whereClause.append(tableName);
            whereClause.append(".");
            whereClause.append(Columns.CID);
            whereClause.append(" in (SELECT ");
            whereClause.append("newspaper_cid");
            whereClause.append(" FROM ");
            whereClause.append("newspapers_to_countries");
            whereClause.append(" WHERE ");
            whereClause.append("country_iso_code");
            whereClause.append("=?)");
            cvsArgs.add(filter.country.getISOCode().toLowerCase());
        } 
        
        if (filter.region != null) {
            whereClause.append(" AND ");
            whereClause.append(tableName);
            whereClause.append(".");
            whereClause.append(Columns.CID);
            whereClause.append(" in (SELECT ");
            whereClause.append("newspaper_cid");
            whereClause.append(" FROM ");
            whereClause.append("newspapers_to_categories");
            whereClause.append(" WHERE ");
            whereClause.append("category_name");
            whereClause.append("=?)");
            cvsArgs.add(filter.region.getName());        
        }
        
        // Region and category both test newspapers_to_categories, one term each, so a title must
        // be linked to both names.
        if (filter.category != null) {
            whereClause.append(" AND ");
            whereClause.append(tableName);
            whereClause.append(".");
            whereClause.append(Columns.CID);
            whereClause.append(" in (SELECT ");
            whereClause.append("newspaper_cid");
            whereClause.append(" FROM ");
            whereClause.append("newspapers_to_categories");
            whereClause.append(" WHERE ");
            whereClause.append("category_name");
            whereClause.append("=?)");
            cvsArgs.add(filter.category.getName());
        } 
        
        // Free, Favorites and Featured test a flag column. Recently keeps cids present in
        // my_library_recent_orders for the same services, with the ids inlined so no argument is
        // added. Every other mode adds nothing here.
        switch (filter.mode) {
        case Free:
            whereClause.append(" AND ");
            whereClause.append(tableName);
            whereClause.append(".");
            whereClause.append(Columns.TITLE_IS_FREE);
            whereClause.append("=1");
            break;
        case Favorites:
            whereClause.append(" AND ");
            whereClause.append(tableName);
            whereClause.append(".");
            whereClause.append(Columns.TITLE_IS_FAVORITE);
            whereClause.append("=1");                               
            break;
        case Featured:
            whereClause.append(" AND ");
            whereClause.append(tableName);
            whereClause.append(".");
            whereClause.append(Columns.TITLE_IS_FEATURED);
            whereClause.append("=1");
            break;
        case Recently:
            whereClause.append(" AND ");
            whereClause.append(tableName);
            whereClause.append(".");
            whereClause.append(Columns.CID);            
            whereClause.append(" in (SELECT ");
            whereClause.append("CID");
            whereClause.append(" FROM ");
            whereClause.append("my_library_recent_orders");
            whereClause.append(" WHERE ");
            whereClause.append(getServicesSelection(filter.getServicesIds(), Columns.SERVICE_ID));
            whereClause.append("  )");
            break;
        default:
            break;
        }        
    }

    /**
     * Counts distinct titles for the given services while keeping only rows that are their own
     * parent.
     */
    public int getNewspapersCount(List<Service> services) {
        NewspaperFilter filter = new NewspaperFilter();        
        filter.setServices(services);
        filter.skipSupplementsSelection = true;
        return getNewspapersCount(filter);
    }
    
    /**
     * A null filter counts every distinct cid in the table. Counting DISTINCT cid means a title
     * stored under two services counts once. The result is 0 when the cursor is null or returns no
     * row.
     */
    public int getNewspapersCount(NewspaperFilter filter) {
        StringBuilder whereClause = new StringBuilder();
        List<String> cvsArgs = new ArrayList<String>();

        if (filter != null) {
            whereClause = new StringBuilder(getServicesSelection(filter.getServicesIds()));
            buildWhereClause(filter, whereClause, cvsArgs);
        } else {
            whereClause.append("1=1");
        }

        String sql = "SELECT COUNT(DISTINCT " + Columns.CID + ") FROM " + TABLE_NAME + " WHERE " + whereClause.toString();
        Cursor cursor = getRaw(sql, (String[]) cvsArgs.toArray(new String[cvsArgs.size()]));
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }

        return 0;
    }

    /**
     * EXISTS yields 1 when the service has at least one row and 0 otherwise, so this returns true
     * only for 0. A null or empty cursor returns false. A null serviceId gives the selection
     * "1=1", which tests the whole table.
     */
    public boolean isEmpty(Long serviceId) {
        String sql = "SELECT EXISTS(SELECT 1 FROM " + TABLE_NAME + " WHERE " + getServicesSelection(new Long[] {serviceId}) + " LIMIT 1)";

        Cursor cursor = getRaw(sql, null);
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    return cursor.getLong(0) != 1;
                }
            } finally {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Sets or clears the favorite flag on the single (cid, service) row and returns true only when
     * a row changed. A null database, an SQLiteException, or any other exception (including a null
     * service, which is dereferenced inside the try) all return false; only the last is printed.
     */
    public boolean updateFavorite(String cid, Service service, boolean isFavorite) {
        ContentValues cv = new ContentValues();
        cv.put(NewspaperDbAdapter.Columns.TITLE_IS_FAVORITE, isFavorite ? 1 : 0);

        SQLiteDatabase database = DatabaseHelper.getDatabase();
        if (database == null) {
            return false;
        }
        try {
            int affectedRows = database.update(TABLE_NAME, cv, Columns.CID + "=?" + " and " + Columns.SERVICE_ID + "=?",
                    new String[]{cid, String.valueOf(service.getId())});
            return affectedRows > 0;
        } catch (SQLiteException e) {
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Copies latest-issue dates and version fields onto this table's rows for mainServiceId.
     * Newspapers missing either date are skipped entirely.
     */
    public void updateLatestIssueInfo(Long mainServiceId, Collection<Newspaper> newspapers) {
        
        if (newspapers.isEmpty()) {
            return;
        }
        
        SQLiteDatabase database = DatabaseHelper.getDatabase();
        if (database == null) {
            return;
        }
        try {
            database.beginTransaction();
            // One ContentValues is reused; every update puts the same six keys, so no value from
            // an earlier newspaper carries over.
            ContentValues cv = new ContentValues();
            int counter = 0;
            for (Newspaper newspaper : newspapers) {
                if (newspaper.latestIssueDate != null && newspaper.latestIssueActivationDate != null) {                
                    cv.put(Columns.DATE_LATEST, newspaper.latestIssueDate.getTime());
                    cv.put(Columns.DATE_ACTIVATED, newspaper.latestIssueActivationDate.getTime());
                    cv.put(Columns.EXPUNGE_VERSION, newspaper.mExpungeVersion);
                    cv.put(Columns.LAYOUT_VERSION, newspaper.mLayoutVersion);
                    cv.put(Columns.RADIO_DISABLED, newspaper.mRadioDisabled);
                    cv.put(Columns.ISSUE_VERSION, newspaper.mIssueVersion);
                    database.update(TABLE_NAME, cv, Columns.CID + "=? AND " + Columns.SERVICE_ID + "=?",
                            new String[]{newspaper.getCid(), String.valueOf(mainServiceId)});
                    // commit in batches so the database is not locked for too long
                    if (++counter >= 500) {
                        // After 500 updates the batch commits and the lock is released for 100 ms.
                        // If a later update throws, the already committed batches stay written,
                        // and the finally block's endTransaction, with no
                        // setTransactionSuccessful, rolls back only the current batch.
                        database.setTransactionSuccessful();
                        database.endTransaction();
                        Thread.sleep(100);
                        database.beginTransaction();
                        counter = 0;
                    }
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Updates the preview size on every row with this cid, in all services, inside its own
     * transaction. Failures are printed and rolled back by endTransaction.
     */
    public void updatePreviewSize(Newspaper newspaper) {
        SQLiteDatabase database = DatabaseHelper.getDatabase();
        if (database != null) {
            try {
                database.beginTransaction();
                ContentValues cv = new ContentValues();
                cv.put(Columns.PREVIEW_WIDTH, newspaper.getPreviewWidth());
                cv.put(Columns.PREVIEW_HEIGHT, newspaper.getPreviewHeight());
                database.update(NewspaperDbAdapter.TABLE_NAME, cv, Columns.CID + "=?", new String[]{newspaper.getCid()});
                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Returns each service that stores this cid, resolved through ServiceManager. Ids it does not
     * know are skipped, so the list can be shorter than the number of rows.
     */
    public List<Service> getServices(String cid) {
        List<Service> services = new LinkedList<Service>();
        Cursor cursor = getEntities(TABLE_NAME, null, Columns.CID + "=?", new String[]{String.valueOf(cid)}, null);
        if (cursor == null) {
            return services;
        }

        try {
            int serviceIdColumn = cursor.getColumnIndex(Columns.SERVICE_ID);
            while (cursor.moveToNext()) {
                Service service = ServiceManager.getById(cursor.getLong(serviceIdColumn));
                if (service != null) {
                    services.add(service);
                }
            }
        } finally {
            cursor.close();
        }

        return services;
    }

    
    /**
     * Refreshes in-memory parent newspapers from this service's rows. Dates only move forward: an
     * existing latestIssueDate of 1000 is kept against a row value of 900 and replaced by 1200.
     * The version fields are always overwritten from the row. Rows whose cid is not in the list
     * are ignored, and if two parents share a cid only the one put into the map last receives
     * updates.
     */
    public void readDates(long serviceId, List<Newspaper> parents) {
        if (parents == null || parents.isEmpty()) {
            return;
        }
        Hashtable<String, Newspaper> parentsMap = new Hashtable<String, Newspaper>();
        for (Newspaper p : parents) {
            parentsMap.put(p.getCid(), p);
        }
        
        // The projection is listed explicitly because the loop below reads columns by position 0
        // to 6 in this order.
        Cursor cursor = getEntities(TABLE_NAME, 
                new String[] {Columns.CID, Columns.DATE_LATEST, Columns.DATE_ACTIVATED, Columns.ISSUE_VERSION, Columns.EXPUNGE_VERSION, Columns.RADIO_DISABLED, Columns.LAYOUT_VERSION},                 
                getServicesSelection(new Long[] {serviceId}) , null, null);
        if (cursor == null) {
            return;
        }

        try {
            while (cursor.moveToNext()) {
                String cid = cursor.getString(0);
                long dateLatest = cursor.getLong(1);
                long dateActivated = cursor.getLong(2);
                int issueVersion = cursor.getInt(3);
                String expungeVersion = cursor.getString(4);
                int radioDisabled = cursor.getInt(5);
                int layoutVersion = cursor.getInt(6);
                
                Newspaper p = parentsMap.get(cid);
                if (p != null) {
                    if (dateLatest > 0 && (p.latestIssueDate == null || p.latestIssueDate.getTime()<dateLatest)) {                        
                        p.latestIssueDate = new Date(dateLatest);
                    }
                    if (dateActivated > 0 && (p.latestIssueActivationDate == null || p.latestIssueActivationDate.getTime()<dateActivated)) {                        
                        p.latestIssueActivationDate = new Date(dateActivated);
                    }
                    p.mIssueVersion = issueVersion;
                    p.mExpungeVersion = expungeVersion;
                    p.mRadioDisabled = radioDisabled;
                    p.mLayoutVersion = layoutVersion;
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * The query runs on each subscription, on whatever thread subscribes. A subscriber receives
     * one onNext whose value is null when no row matches, and an exception from the query
     * propagates out of call.
     */
    public Observable<Newspaper> getNewspaperObs(final String cid) {
        return Observable.create(new Observable.OnSubscribe<Newspaper>() {
            @Override
            public void call(Subscriber<? super Newspaper> subscriber) {
                subscriber.onNext(getNewspaper(cid));
            }
        });
    }


    /**
     * With a null service id the lookup is not tied to a particular service.
     */
    public Newspaper getNewspaper(String cid) {
        return getNewspaper(null, cid);
    }

    /**
     * Uses the single-cid filter, which ends buildWhereClause early, and asks for supplement
     * counts. Rows for the cid from several services are merged by filter, and the first element
     * of the resulting list is returned, or null when nothing matches.
     */
    public Newspaper getNewspaper(Long serviceId, String cid) {
        NewspaperFilter filter = new NewspaperFilter();
        filter.cid = cid;
        filter.addSupplementCount = true;
        filter.setService(ServiceManager.getById(serviceId));
        List<Newspaper> newspapers = filter(filter);
        return newspapers.isEmpty() ? null : newspapers.get(0);
    }

    /**
     * Builds and runs the SELECT for a filter and returns the open cursor, which the caller must
     * close; getNewspapers does. Recently mode inner-joins recent orders, so each order becomes
     * its own row. LinkedServiceWithDates left-joins the latest dates, so titles without a date
     * still appear. Both modes expose the joined issue_date as recently_date.
     */
    private Cursor filterInternal(NewspaperFilter filter) {        
        StringBuilder joinClause = new StringBuilder();
        if (NewspaperFilter.Mode.Recently.equals(filter.mode)) {
            joinClause.append(" INNER JOIN my_library_recent_orders ON newspapers.cid=my_library_recent_orders.CID");
        }
        else if (NewspaperFilter.Mode.LinkedServiceWithDates.equals(filter.mode)) {
            joinClause.append(" LEFT JOIN newspapers_latest_date ON newspapers.cid=newspapers_latest_date.CID AND newspapers.service_id=newspapers_latest_date.service_id");
        }
        // Service ids are qualified with "newspapers." because the joined tables also carry a
        // service_id column.
        StringBuilder whereClause = new StringBuilder(getServicesSelection(filter.getServicesIds(), "newspapers.service_id"));

        List<String> cvsArgs = new ArrayList<String>();
        buildWhereClause(filter, whereClause, cvsArgs);        
        
        
        StringBuilder fieldslist = new StringBuilder();
        // With no explicit columns the query selects newspapers.*, so joined columns appear only
        // through the recently_date alias added below.
        if (filter.columns == null  || filter.columns.length == 0) {
            fieldslist.append("newspapers.*");
        }
        else {            
            for (String column : filter.columns) {
                if (fieldslist.length() != 0) {
                    fieldslist.append(", ");
                }
                if (COLUMN_COUNT.equals(column)) {
                    fieldslist.append(column);
                }
                else {
                    fieldslist.append("newspapers").append(".").append(column);
                }
            }
        }
        if (NewspaperFilter.Mode.Recently.equals(filter.mode)) {
            fieldslist.append(", my_library_recent_orders.issue_date AS recently_date");
        }
        else if (NewspaperFilter.Mode.LinkedServiceWithDates.equals(filter.mode)) {
            fieldslist.append(", newspapers_latest_date.issue_date AS recently_date");
        }

        StringBuilder sql = new StringBuilder(" SELECT " + fieldslist);
        sql.append(" FROM " + NewspaperDbAdapter.TABLE_NAME);

        sql.append(joinClause);

        sql.append(" WHERE ");
        sql.append(whereClause);

        // In Recently mode the joined order rows themselves are limited to the same services, in
        // addition to the cid subquery added by buildWhereClause.
        if (NewspaperFilter.Mode.Recently.equals(filter.mode)) {
            sql.append(" AND ");
            sql.append(getServicesSelection(filter.getServicesIds(), "my_library_recent_orders.service_id"));            
        }
        return getRaw(sql.toString(), cvsArgs.toArray(new String[cvsArgs.size()]));
    }
    
    /**
     * Counts raw result rows through a cloned filter, so the caller's columns are left unchanged.
     * Unlike getNewspapersCount, this does not use DISTINCT: a cid stored under two services
     * counts twice, and in Recently mode each joined order row counts.
     */
    public int getCount(NewspaperFilter filter) {
        NewspaperFilter filter2 = (NewspaperFilter) filter.clone();
        filter2.columns = new String[] {COLUMN_COUNT};
        Cursor cursor = null;
        try {
            cursor = filterInternal(filter2);
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getInt(0);    
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Collapses rows that share both cid and latest issue date, using the Date's string form in
     * the key. The first row for a key is kept and later ones go into its merged items. For
     * example, cid x with dates D1, D1, D2 gives two entries, the first holding one merged row.
     * The result follows HashMap order.
     */
    private List<Newspaper> filterRecently(NewspaperFilter filter, List<Newspaper> newspapers) {
        HashMap<String, Newspaper> map = new HashMap<String, Newspaper>();
        
        for (Newspaper newspaper : newspapers) {
            String mapKey = newspaper.getCid() + " " + newspaper.latestIssueDate;
            Newspaper oldNewspaper = map.get(mapKey);                
            if (oldNewspaper != null) {   
                if (oldNewspaper.getMergedItems() == null) {
                    oldNewspaper.setMergedItems(new ArrayList<Newspaper>());                                        
                }
                oldNewspaper.getMergedItems().add(newspaper);
            }
            else {
                map.put(mapKey, newspaper);                
            }
        }
        return new ArrayList<Newspaper>(map.values());
    }

    /**
     * Builds one Newspaper per library item through Newspaper.create, without touching the
     * database.
     */
    public List<Newspaper> convertLibraryItems(List<MyLibraryItem> archiveItems) {
        List<Newspaper> newspapers = new ArrayList<Newspaper>();
        for (MyLibraryItem myLibraryItem : archiveItems) {
            Newspaper newspaper = Newspaper.create(myLibraryItem);
            newspapers.add(newspaper);
        }
        
        return newspapers;
    }
    
    /**
     * This is the main read path. It queries, adjusts featured results, then either collapses
     * recent-order rows or merges rows by cid, folding supplements whose parent is present. It
     * then flags filter-compliant rows for parent views, fills supplement counts, and applies the
     * country and group extras. The returned order follows HashMap iteration, so callers sort it
     * themselves, for example with the comparators below.
     */
    public List<Newspaper> filter(NewspaperFilter filter) {        
        List<Newspaper> all = getNewspapers(filterInternal(filter));
        // This runs before the empty check because in Featured mode it can add favorites even when
        // no featured rows matched.
        addFeaturedAdditionalItems(all, filter);

        if (all.isEmpty()) {
            return all;
        }
        
        // Both date-joined modes skip cid merging, so one title can appear once per distinct
        // latest issue date.
        if (NewspaperFilter.Mode.Recently.equals(filter.mode) || NewspaperFilter.Mode.LinkedServiceWithDates.equals(filter.mode)) {
            return addAdditionalData(filterRecently(filter, all), filter);
        }
        
        boolean skipSupplements = filter.skipSupplements && filter.supportsSupplements();

        // merge cid
        HashMap<String, Newspaper> map = new HashMap<String, Newspaper>(all.size());
        Map<String, Newspaper> supplementsCache = new HashMap<String, Newspaper>();
              
        for (Newspaper newspaper : all) {                
            // When supplements are skipped, a supplement whose parent is already in the map is
            // dropped. Otherwise it waits in supplementsCache, with further rows for the same cid
            // merged into it.
            if (skipSupplements && newspaper.isSupplement()) {    
                if (!map.containsKey(newspaper.getParentCid())) {
                    if (supplementsCache.containsKey(newspaper.getCid())) {
                        Newspaper oldNewspaper = supplementsCache.get(newspaper.getCid());                
                        oldNewspaper.getMergedItems().add(newspaper);
                    }
                    else {
                        supplementsCache.put(newspaper.getCid(), newspaper);
                    }
                }
            }
            else if (map.containsKey(newspaper.getCid())) {                                
                Newspaper oldNewspaper = map.get(newspaper.getCid());                
                oldNewspaper.getMergedItems().add(newspaper);
            }
            else {
                map.put(newspaper.getCid(), newspaper);
            }
        }
        
        // A supplement that waited because its parent came later in the list is dropped here once
        // the parent is in the map. This makes the result independent of row order, and only
        // supplements whose parent was never returned stand on their own.
        for (Newspaper supplement : supplementsCache.values()) {
            if (!map.containsKey(supplement.getParentCid())) {
                map.put(supplement.getCid(), supplement);
            }
        }

        // The rerun with filterSupplements applies the keyword and other criteria to the parent's
        // supplements. mFilterCompliant is then set on every row, including merged ones, and
        // ComparatorRate and ComparatorDate sort compliant rows first.
        if (filter.parentItem != null) {
            NewspaperFilter filter2 = (NewspaperFilter) filter.clone();
            filter2.filterSupplements = true;
            Set<String> cidSet = new HashSet<String>();
            for (Newspaper newspaper : getNewspapers(filterInternal(filter2))) {
                cidSet.add(newspaper.getCid());
            }                 
            for (Newspaper newspaper : all) {                
                newspaper.mFilterCompliant = cidSet.contains(newspaper.getCid());
            }
        }
         
        List<Newspaper> newspapers = new ArrayList<Newspaper>(map.values());
        // With one result, the count query is narrowed to that parent's cid. Otherwise it counts
        // distinct supplement cids for every parent in the services and keeps only the parents
        // present in newspaperCache.
        if (!newspapers.isEmpty() && filter.addSupplementCount) {
            HashMap<String, Newspaper> newspaperCache = new HashMap<String, Newspaper>(newspapers.size());
            for (Newspaper newspaper : newspapers) {
                newspaperCache.put(newspaper.getCid(), newspaper);
            }           

            String where =  getServicesSelection(filter.getServicesIds());
            String[] args = null;
            if (newspapers.size() == 1) {
                where=where+" AND parent_cid=?";
                args = new String[]{newspapers.get(0).getCid()};
            }
            Cursor cursor = getRaw("SELECT " + " " + "parent_cid, COUNT(DISTINCT cid)" + " FROM newspaper_supplement WHERE " + where +
                            " GROUP BY parent_cid",
                    args);

            try {
                while (cursor.moveToNext()) {
                    String parentCid = cursor.getString(0);
                    if (!TextUtils.isEmpty(parentCid)) {
                        Newspaper newspaper = newspaperCache.get(parentCid);
                        if (newspaper != null) {
                            newspaper.setSupplementsCount(cursor.getInt(1));
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return addAdditionalData(newspapers, filter);
    }


    /**
     * Adds optional data to the final list and edits it in place. fillCountries runs one
     * getCountries query per newspaper. groupData, without a group filter, loads every group for
     * the services and, for each group with at least two members present (and at least minItems),
     * keeps the best-rated member as the group's visible entry and moves the others into its group
     * items. For example, group "G" with cids {a, b, c}, minItems 2, and only a and c present with
     * a rated higher: a is renamed "G" and c is removed from the list.
     */
    private List<Newspaper> addAdditionalData(List<Newspaper> newspapers, NewspaperFilter filter) {
        if (filter.fillCountries) {
            for (Newspaper newspaper : newspapers) {
                NewspaperFilter filter2 = (NewspaperFilter) filter.clone();
                filter2.cid = newspaper.getCid();
                newspaper.countries = getCountries(filter2);
            }
        }

        if (filter.groupData && TextUtils.isEmpty(filter.group)) {
            List<NewspaperGroup> items = GApp.sInstance.getNewspaperGroupDbAdapter().load(
                    getRaw("SELECT * FROM newspaper_group WHERE " + getServicesSelection(filter.getServicesIds(), "newspaper_group.service_id"),  null));
            for (NewspaperGroup group : items) {
                Set<String> cids = new HashSet<>(group.cids);
                List<Newspaper> list = new ArrayList<>();
                for (Newspaper n : newspapers) {
                    if (cids.contains(n.getCid())) {
                        list.add(n);
                    }
                }
                if (list.size() > 1 && list.size()>=group.minItems && !list.isEmpty()) {
                    // ComparatorRate decides which member becomes the group head. The head's title
                    // is overwritten with the group name, so its original title is lost from this
                    // object.
                    Collections.sort(list, new ComparatorRate());
                    list.get(0).setTitle(group.name);
                    list.get(0).setGroup(true);
                    for (int i=1;i<list.size();i++) {
                        list.get(0).getGroupItems().add(list.get(i));
                        newspapers.remove(list.get(i));
                    }
                }
            }
        }

        return newspapers;
    }


    /**
     * Applies only in Featured mode with services set. Each service's rows get their featured
     * order raised by a block of 100: non-primary services in list order get +100, +200 and so on,
     * and primary services get (service count + 1) × 100. For services [S1, P, S2] with P primary,
     * S1 gets +100, S2 +200 and P +400. For a cid present more than once, the lowest order wins.
     * Up to five top-rated favorites are then added with order 0, and the list's contents are
     * replaced by the kept items.
     */
    private void addFeaturedAdditionalItems(List<Newspaper> newspapers, NewspaperFilter filter) {
        if (NewspaperFilter.Mode.Featured.equals(filter.mode) && filter.getServices() != null && !filter.getServices().isEmpty()) {
            Map<String,Newspaper> cids = new HashMap<String, Newspaper>(newspapers.size() + 5);
            int order = 1;
            int primaryOrder = filter.getServices().size() + 1;
            for (Service service : filter.getServices()) {
                if (service.isPrimary()) {
                    for (Newspaper newspaper : newspapers) {
                        if (newspaper.getServiceId() == service.getId()) {
                            // getFeaturedOrder() is unboxed here, so every featured row from the
                            // matching services needs a non-null order.
                            newspaper.setFeaturedOrder(newspaper.getFeaturedOrder() + primaryOrder * 100);
                            newspaper.setTitle(newspaper.getTitle());
                            Newspaper existingItem = cids.get(newspaper.getCid());
                            if (existingItem == null || existingItem.getFeaturedOrder() > newspaper.getFeaturedOrder()) {
                                cids.put(newspaper.getCid(), newspaper);
                            }
                        }
                    }
                    continue;
                }
                for (Newspaper newspaper : newspapers) {
                    if (newspaper.getServiceId() == service.getId()) {
                        newspaper.setFeaturedOrder(newspaper.getFeaturedOrder() + order * 100);
                        newspaper.setTitle(newspaper.getTitle());
                        Newspaper existingItem = cids.get(newspaper.getCid());
                        if (existingItem == null || existingItem.getFeaturedOrder() > newspaper.getFeaturedOrder()) {
                            cids.put(newspaper.getCid(), newspaper);
                        }
                    }
                }
                order++;
            }
            // The favorites query reuses the filter with its mode switched, so it is not limited
            // to featured titles. An order of 0 replaces any entry for the same cid whose order is
            // positive.
            NewspaperFilter filter2 = (NewspaperFilter) filter.clone();
            filter2.mode = NewspaperFilter.Mode.Favorites;
            List<Newspaper> favorites = getNewspapers(filterInternal(filter2));
            Collections.sort(favorites, new ComparatorRate());
            for (int i=0; i<favorites.size() && i < 5; i++) {
                Newspaper newspaper = favorites.get(i);
                newspaper.setFeaturedOrder(0);
                newspaper.setTitle(newspaper.getTitle());
                Newspaper existingItem = cids.get(newspaper.getCid());
                if (existingItem == null || existingItem.getFeaturedOrder() > newspaper.getFeaturedOrder()) {
                    cids.put(newspaper.getCid(), newspaper);
                }
            }

            newspapers.clear();
            newspapers.addAll(cids.values());
        }
    }

    /**
     * Column names shared by the DDL, InsertHelper and cursor lookups, and the raw SQL. Several
     * queries, such as getCategoryCids and the supplement count, also spell names like "cid",
     * "rate" and "parent_cid" literally, so renaming a constant means updating that SQL text as
     * well.
     */
    public static final class Columns {
        public static final String CID = "cid";
        public static final String SERVICE_ID = "service_id";
        public static final String TITLE = "title";
        public static final String PARENT_NAME = "parent_name";
        public static final String READING_ALLOWED = "reading_allowed";
        public static final String PRINTING_ALLOWED = "printing_allowed";        
        public static final String EXPORT_ALLOWED = "export_allowed";        
        public static final String BACKGROUND_COLOR = "background_color";
        public static final String MEDIA = "media";
        public static final String RATE = "rate";
        public static final String SUBSCRIBED = "subscribed";
        public static final String COUNTRY_ISO_CODE = "country_iso_code";
        public static final String TITLE_IS_FAVORITE = "title_is_favorite";
        public static final String TITLE_IS_FEATURED = "title_is_featured";
        public static final String LANGUAGE = "language";
        public static final String PARENT_CID = "parent_cid";
        public static final String ENABLE_SMART = "enable_smart";
        public static final String ORDER = "order_num";
        public static final String TITLE_IS_FREE = "title_is_free";
        public static final String IS_RIGHT_TO_LEFT = "is_right_to_left";
        public static final String LANGUAGE_ISO = "language_iso";
        public static final String IS_LANGUAGE_SUPPORTED = "is_language_supported";
        public static final String DATE_LATEST = "date_latest";
        public static final String DATE_ACTIVATED = "date_activated";
        public static final String PREVIEW_WIDTH = "preview_width";
        public static final String PREVIEW_HEIGHT = "preview_height";
        public static final String TYPE = "type";
        public static final String REGIONAL_PARENT_CID = "regional_parent_cid";
        public static final String REGIONAL_PARENT_NAME = "regional_parent_name";
        public static final String LAYOUT_VERSION = "layout_version";
        public static final String RADIO_DISABLED = "radio_disabled";
        public static final String ISSUE_VERSION = "issue_version";
        public static final String EXPUNGE_VERSION = "expunge_version";
        public static final String FEATURED_ORDER = "featured_order_num";
        public static final String SUPPLEMENT_NAME = "supplement_name";
        public static final String SCHEDULE = "schedule";
        public static final String ALTERNATIVE_NAME = "alternative_name";
    }
    
    /**
     * Holds one row of getTypes: a publication type and its number of distinct titles under the
     * filter.
     */
    public static class NewspaperTypeItem {
        public Newspaper.NewspaperType type;
        public int count;        
    }

    /**
     * Orders filter-compliant items first, then by group rate descending, then by group latest
     * issue date descending, with a null date treated as epoch 0. For example, with equal rates, a
     * dated item sorts before an undated one.
     */
    static public class ComparatorRate implements Comparator<Newspaper> {
        @Override
        public int compare(Newspaper lhs, Newspaper rhs) {
            if (lhs.mFilterCompliant != rhs.mFilterCompliant) {
                return lhs.mFilterCompliant ? -1 : 1;  
            }
            int rate = Integer.valueOf(rhs.getGroupRate()).compareTo(lhs.getGroupRate());
            if (rate == 0) {
                Date lhsd = lhs.getGroupLatestIssueDate();
                if (lhsd == null) {
                    lhsd = new Date(0);
                }
                Date rhsd = rhs.getGroupLatestIssueDate();
                if (rhsd == null) {
                    rhsd = new Date(0);
                }
                return rhsd.compareTo(lhsd);
            }
            return rate;
        }
    }
    
    /**
     * Uses the same compliance rule as ComparatorRate, but the latest issue date comes first
     * (newest first, null as epoch 0) and group rate descending only breaks ties.
     */
    static public class ComparatorDate implements Comparator<Newspaper> {
        @Override
        public int compare(Newspaper lhs, Newspaper rhs) {
            if (lhs.mFilterCompliant != rhs.mFilterCompliant) {
                return lhs.mFilterCompliant ? -1 : 1;  
            }
            Date lhsd = lhs.getGroupLatestIssueDate();
            if (lhsd == null) {
                lhsd = new Date(0);
            }
            Date rhsd = rhs.getGroupLatestIssueDate();
            if (rhsd == null) {
                rhsd = new Date(0);
            }
            int rate = rhsd.compareTo(lhsd);
            if (rate == 0) {
                return Integer.valueOf(rhs.getGroupRate()).compareTo(lhs.getGroupRate());                
            }
            return rate;
        }
    }

    /**
     * Orders by featured order ascending, with a null order treated as Integer.MAX_VALUE so
     * unordered items go last, and falls back to ComparatorRate on ties. For example, orders 0 (a
     * favorite from addFeaturedAdditionalItems), 101 and null sort in that sequence.
     */
    static public class ComparatorFeatured implements Comparator<Newspaper> {
        Comparator<Newspaper> rateComparator = new ComparatorRate();

        @Override
        public int compare(Newspaper lhs, Newspaper rhs) {
            Integer l = lhs.getFeaturedOrder() == null ? Integer.MAX_VALUE : lhs.getFeaturedOrder();
            Integer r = rhs.getFeaturedOrder() == null ? Integer.MAX_VALUE : rhs.getFeaturedOrder();
            if (l.equals(r)) {
                return rateComparator.compare(lhs, rhs);
            }
            return l.compareTo(r);
        }
    }
}
