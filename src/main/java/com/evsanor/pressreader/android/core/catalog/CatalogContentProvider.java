package com.evsanor.pressreader.android.core.catalog;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DeviceAuthorizationManager;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only provider that builds a fresh MatrixCursor from the in-memory catalog on every query.
 * Only delete on the service URI changes state, by deauthorizing the primary service.
 */
public class CatalogContentProvider extends ContentProvider {
    /**
     * Match codes from mUriMatcher. Each must stay unique and have both a MIME type in getType and
     * a branch in query or delete.
     */
    private static final int NEWSPAPERS = 0;
    private static final int NEWSPAPER_CID = 1;
    private static final int NEWSPAPER_COUNTRIES = 2;
    private static final int COUNTRIES = 3;
    private static final int COUNTRY_ISO = 4;
    private static final int COUNTRY_NEWSPAPERS = 5;
    private static final int LANGUAGES = 6;
    private static final int SERVICE = 7;
    /**
     * The "dir" types describe list URIs and the "item" types single-row URIs, following the
     * Android cursor MIME convention.
     */
    public static final String NEWSPAPERS_MIME_TYPE = "vnd.android.cursor.dir/vnd.evsanor.newspapers";
    public static final String NEWSPAPER_MIME_TYPE = "vnd.android.cursor.item/vnd.evsanor.newspapers";
    public static final String NEWSPAPER_COUNTRIES_MIME_TYPE = "vnd.android.cursor.dir/vnd.evsanor.newspapers.countries";
    public static final String COUNTRIES_MIME_TYPE = "vnd.android.cursor.dir/vnd.evsanor.countries";
    public static final String COUNTRY_MIME_TYPE = "vnd.android.cursor.item/vnd.evsanor.countries";
    public static final String COUNTRY_NEWSPAPERS_MIME_TYPE = "vnd.android.cursor.dir/vnd.evsanor.countries.newspapers";
    public static final String LANGUAGES_MIME_TYPE = "vnd.android.cursor.dir/vnd.evsanor.languages";
    public static final String SERVICE_MIME_TYPE = "vnd.android.cursor.item/vnd.evsanor.service";
    /**
     * Order must match the order of values added in getNewspaperRow, because MatrixCursor assigns
     * values to columns by position.
     */
    private static final String[] newspaperColumns = { "cid", "title",
        "parent_name", "reading_allowed", "printing_allowed",
        "export_allowed", "enable_smart", "background_color",
        "media", "is_right_to_left", "rate",
        "supplement_name", "schedule", "subscribed",
        "country_iso_code", "title_is_free", "title_is_favorite",
        "language", "parent_cid", "language_iso" };
    /**
     * Order must match getCountryRow.
     */
    private static final String[] countryColumns = { "iso_code", "name" };
    
    private UriMatcher mUriMatcher;
    
    public CatalogContentProvider() {
    }

    @Override
    public boolean onCreate() {
        // Clients must use the authority "<package name>.catalogprovider" for any URI to match.
        mUriMatcher = buildUriMatcher(getContext().getPackageName() + ".catalogprovider");
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (mUriMatcher.match(uri)) {
        case NEWSPAPERS:
            return NEWSPAPERS_MIME_TYPE;
        case NEWSPAPER_CID:
            return NEWSPAPER_MIME_TYPE;
        case NEWSPAPER_COUNTRIES:
            return NEWSPAPER_COUNTRIES_MIME_TYPE;
        case COUNTRIES:
            return COUNTRIES_MIME_TYPE;
        case COUNTRY_ISO:
            return COUNTRY_MIME_TYPE;
        case COUNTRY_NEWSPAPERS:
            return COUNTRY_NEWSPAPERS_MIME_TYPE;
        case LANGUAGES:
            return LANGUAGES_MIME_TYPE;
        case SERVICE:
            return SERVICE_MIME_TYPE;
        default:
            throw new IllegalArgumentException("Unknown URL: " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only the service URI accepts delete. Any exception during deauthorization or the
        // broadcast comes out as IllegalStateException, and 1 is returned only on success.
        switch (mUriMatcher.match(uri)) {
        case SERVICE:
            try {
                DeviceAuthorizationManager.deauthorize(ServiceManager.getPrimaryService());
                // Sent only after deauthorize returns, so receivers can assume the account is
                // already deauthorized.
                getContext().sendBroadcast(new Intent("com.evsanor.pressreader.android.USER_ACCOUNT_DEAUTHORIZED"));
                return 1;
            } catch (Exception e) {
                throw new IllegalStateException("IOException occurred while deauthorizing user account");
            }
        default:
            throw new IllegalStateException("Unknown Delete URL: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Invalid method: insert(Uri, ContentValues)");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        /* Make sure the catalog of every service is loaded */
        for (Service service : ServiceManager.getServices()) {
            // Loads every service's catalog first so the newspaper provider and db adapters used
            // below have data. Only the side effect matters; the return value is ignored.
            Catalog.getCatalog(service);
        }
        /* Find the appropriate uri row */
        Cursor cursor;
        int matchedUriType = mUriMatcher.match(uri);
        // Holds the CID or ISO code for item URIs and is ignored for list URIs.
        String lastPathSegment = uri.getLastPathSegment();
        switch (matchedUriType) {
        case NEWSPAPERS: /* Getting all newspapers */
            cursor = getNewspapers();
            break;
        case NEWSPAPER_CID: /* Getting one newspaper */
            cursor = getNewspaper(lastPathSegment);
            break;
        case NEWSPAPER_COUNTRIES: /* Getting Newspaper country list. */
            cursor = getNewspaperCountries(lastPathSegment);
            break;
        case COUNTRIES: /* Getting countries */
            cursor = getCountries();
            break;
        case COUNTRY_ISO: /* Getting country data */
            cursor = getCountry(lastPathSegment);
            break;
        case COUNTRY_NEWSPAPERS: /* Getting Newspapers in a country. */
            cursor = getCountryNewspapers(lastPathSegment);
            break;
        case LANGUAGES: /* Getting languages */
            cursor = getLanguages();
            break;
        default:
            // The service URI matches but has no query branch, so querying it throws here like an
            // unknown URI.
            throw new IllegalStateException("Unknown URL: " + uri);
        }
        if (cursor != null) {
            // Lets ContentObservers watching this uri hear change notifications for the returned
            // cursor.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Invalid method: update(Uri, ContentValues, String, String[])");
    }
    
    /**
     * Builds the matcher for the content provider.
     * @param authority  the authority for the content provider (generally context.getPackageName() + ".catalogprovider")
     * @return a uri matcher for use by matching uris
     */
    private UriMatcher buildUriMatcher(String authority) {
        // "#" matches one all-digit segment, so newspaper/countries URIs and single-newspaper URIs
        // need numeric CIDs, e.g. newspapers/1234. "*" matches any single segment, such as an ISO
        // code in countries/de.
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(authority, "newspapers", 
                NEWSPAPERS);
        matcher.addURI(authority, "newspapers/#", 
                NEWSPAPER_CID);
        matcher.addURI(authority, "newspaper/countries/#", 
                NEWSPAPER_COUNTRIES);
        matcher.addURI(authority, "countries", 
                COUNTRIES);
        matcher.addURI(authority, "countries/*", 
                COUNTRY_ISO);
        matcher.addURI(authority, "country/newspapers/*", 
                COUNTRY_NEWSPAPERS);
        matcher.addURI(authority, "languages", 
                LANGUAGES);
        matcher.addURI(authority, "service", 
                SERVICE);
        return matcher;
    }
    
    /**
     * Get the list of newspapers
     * @return  Cursor with newspapers (see newspaperColumns for complete list of columns)
     */
    private Cursor getNewspapers() {
        MatrixCursor cursor;
        cursor = new MatrixCursor(newspaperColumns);
        NewspaperFilter newspaperFilter;
        List<Newspaper> newspapers;
        // An empty filter returns every newspaper the provider holds.
        newspaperFilter = new NewspaperFilter();
        newspapers = GApp.sInstance.getNewspaperProvider().filter(newspaperFilter);
        for (Newspaper newspaper : newspapers){
            cursor.addRow(getNewspaperRow(newspaper));
        }
        return cursor;
    }

    /**
     * Get a cursor for one newspaper
     * @param cid   the CID of the newspaper for which to get data
     * @return the newspaper data in a Cursor (see newspaperColumns for complete data)
     */
    private Cursor getNewspaper(String cid) {
        MatrixCursor cursor;
        cursor = new MatrixCursor(newspaperColumns);
        NewspaperFilter newspaperFilter;
        List<Newspaper> newspapers;
        newspaperFilter = new NewspaperFilter();
        // Rows are whatever the provider returns for this cid: none when nothing matches.
        newspaperFilter.cid = cid;
        newspapers = GApp.sInstance.getNewspaperProvider().filter(newspaperFilter);
        for (Newspaper newspaper : newspapers){
            cursor.addRow(getNewspaperRow(newspaper));
        }
        return cursor;
    }

    /**
     * Get the newspapers for a given country
     * @param countryIso    the ISO code for the country for which to get country information
     * @return  a Cursor with all of the newspapers (newspaperColumns) for a given country
     */
    private Cursor getCountryNewspapers(String countryIso) {
        List<Newspaper> countriesNewspapers;
        /* all newspapers related to this country (CID's) */
        final List<String> cids = GApp.sInstance.getNewspapersToCountriesDbAdapter()
                .getNewspapers(null, countryIso, null, false, null, null);
        /* newspapers providers gets the newspaper for each CID */
        countriesNewspapers = GApp.sInstance.getNewspaperProvider().getNewspapers(cids);
        MatrixCursor cursor = new MatrixCursor(newspaperColumns);
        for (Newspaper newspaper : countriesNewspapers) {
            cursor.addRow(getNewspaperRow(newspaper));
        }
        return cursor;
    }

    /**
     * Get the newspaper data (see newspaperColumns) for one newspaper
     * @param newspaper the newspaper for which to get information
     * @return  a list of objects which match the columns in newspaperColumns
     */
    private List<Object> getNewspaperRow(Newspaper newspaper) {
        List<Object> result = new ArrayList<Object>();
        result.add(newspaper.getCid());
        result.add(newspaper.getTitle());
        result.add(newspaper.getParentName());
        // Booleans are stored as 1 or 0 because cursors have no boolean type, so clients read them
        // with getInt.
        result.add(newspaper.getReadingAllowed() ? 1 : 0);
        result.add(newspaper.getPrintingAllowed() ? 1 : 0);
        result.add(newspaper.getExportAllowed() ? 1 : 0);
        result.add(newspaper.getEnableSmart() ? 1 : 0);
        result.add(newspaper.getBackgroundColor());
        result.add(newspaper.getMedia());
        result.add(newspaper.getIsRightToLeft() ? 1 : 0);
        result.add(newspaper.getRate());
        result.add(newspaper.getSupplementName());
        result.add(newspaper.getSchedule());
        result.add(newspaper.getSubscribed() ? 1 : 0);
        result.add(newspaper.getCountryISOCode());
        result.add(newspaper.isFree() ? 1 : 0);
        result.add(newspaper.isFavorite() ? 1 : 0);
        // The "language" column holds the display name and "language_iso" holds the code.
        result.add(newspaper.getLanguage().getName());
        result.add(newspaper.getParentCid());
        result.add(newspaper.getLanguageIso());
        return result;
    }

    /**
     * Get the data for all countries
     * @return  a cursor with columns matching countryColumns, each row contains a country
     */
    private Cursor getCountries() {
        List<Country> countries;
        countries = Country.getCountriesByServices(null);
        MatrixCursor cursor = new MatrixCursor(countryColumns);
        for (Country country : countries) {
            cursor.addRow(getCountryRow(country));
        }
        return cursor;
    }

    /**
     * Get the country data for a given ISO code.
     * @param iso   the ISO code for the country for which data is desired
     * @return  Cursor with columns defined by countryColumns, the single row should contain data for the country identified by iso
     */
    private Cursor getCountry(String iso) {
        Country country;
        // Looks up the country in the primary service only.
        country = Country.getCountry(ServiceManager.getPrimaryService().getId(), iso);
        MatrixCursor cursor = new MatrixCursor(countryColumns);
        cursor.addRow(getCountryRow(country));
        return cursor;
    }

    /**
     * Get the countries in which a newspaper is available
     * @param newspaperCid  the CID of the newspaper for which to get the countries
     * @return  Cursor with rows equal to the number of countries in which the newspaper is available.  The columns will match countryColumns.
     */
    private Cursor getNewspaperCountries(String newspaperCid) {
        /* Get the data from the newspapers-to-countries table */
        List<Country> countries = Country.getCountries(GApp.sInstance.getNewspapersToCountriesDbAdapter().
                getCountries(ServiceManager.getPrimaryService().getId(), newspaperCid));
        /* Create the cursor to return */
        MatrixCursor cursor = new MatrixCursor(countryColumns);
        for (Country country : countries) {
            cursor.addRow(getCountryRow(country));
        }
        return cursor;
    }

    /**
     * Get the country data for one row
     * @param country   the country for which to provide data
     * @return  a list of objects which match the columns in countryColumns
     */
    private List<Object> getCountryRow(Country country) {
        List<Object> result = new ArrayList<Object>();
        result.add(country.getISOCode());
        result.add(country.getName());
        return result;
    }
    
    private Cursor getLanguages() {
        Cursor result;
        
        // Synchronized on the provider instance, so concurrent language queries build their
        // cursors one at a time.
        synchronized (this) {
            List<Language> languages;
            languages = GApp.sInstance.getNewspaperProvider().getLanguages(new Long[0]);
            // Upper-case column names, unlike the other cursors here, so clients must ask for
            // "ISO" and "NAME".
            String[] stringArray = { "ISO", "NAME" };
            MatrixCursor cursor;
            cursor = new MatrixCursor(stringArray);

            for (Language language : languages) {
                List<Object> row;
                row = new ArrayList<Object>();
                row.add(language.getIsoName());
                row.add(language.getName());
                cursor.addRow(row);
            }
            
            result = cursor;
        }
        return result;
    }

}
