/*
 * Launches the app against the stub server and reads its catalog and library content providers
 * through the app's ContentResolver, as another app would. The rows helper flattens a query's
 * cursor into strings of the named columns joined by "|", so each assertion compares whole rows in
 * one equality. The catalog part waits for six title rows before checking the other URIs; the
 * library part places an order on the server, asks the library provider to update, then reads the
 * issue, looks it up by id and deletes it.
 */
package com.evsanor.pressreader.android.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.host.AppHost;

import java.time.Duration;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.State;
import stubserver.StubServer;

/** Another app reads the catalog and the library through the app's content providers. */
@RunWith(RobolectricTestRunner.class)
public class ContentProvidersTest {
    /**
     * Base URIs of the two providers; each query appends its path.
     */
    private static final String CATALOG = "content://com.cynetix.dailyexaminer.catalogprovider/";
    private static final String LIBRARY = "content://com.cynetix.dailyexaminer.mylibraryprovider/";

    @Test
    public void otherAppsReadTheCatalogAndTheLibrary() throws Exception {
        try (StubServer server = AppHost.boot()) {
            AppHost.launch(Duration.ofSeconds(30)).pause().stop();
            ContentResolver resolver = GApp.sInstance.getContentResolver();
            // The catalog fills in the background, so the test waits for all six title rows.
            assertTrue(AppHost.runUntil(() -> rows(resolver, CATALOG + "newspapers", "cid").size() == 6, Duration.ofSeconds(30)));
            Set<String> titles = new HashSet<>();
            for (State.Title t : server.getState().titles()) {
                titles.add(t.title);
            }
            // The provider's titles must equal the server's, compared as sets.
            assertEquals(titles, new HashSet<>(rows(resolver, CATALOG + "newspapers", "title")));
            // Columns are title, language name, language ISO code, parent cid and the free flag,
            // here "0".
            assertEquals(List.of("Le Courrier du Matin|French|fr|1003|0"),
                    rows(resolver, CATALOG + "newspapers/1003", "title", "language", "language_iso", "parent_cid", "title_is_free"));
            assertEquals(List.of("ca|Canada"), rows(resolver, CATALOG + "newspaper/countries/1001", "iso_code", "name"));
            assertEquals(List.of("ca|Canada", "gb|United Kingdom"), rows(resolver, CATALOG + "countries", "iso_code", "name"));
            assertEquals(List.of("gb|United Kingdom"), rows(resolver, CATALOG + "countries/gb", "iso_code", "name"));
            // Compared as a set, since the row order of a country's titles is not under test.
            assertEquals(Set.of("2001", "3001"), new HashSet<>(rows(resolver, CATALOG + "country/newspapers/gb", "cid")));
            assertEquals(List.of("en|English", "fr|French"), rows(resolver, CATALOG + "languages", "ISO", "NAME"));

            // an issue delivered to the account (ordered on another of its devices, say) reaches
            // the library when another app asks for an update
            Service service = ServiceManager.getPrimaryService();
            State.Issue issue = server.getState().issues("2001").get(0);
            // The issue is ordered on the server directly, so the app's library does not yet hold
            // it.
            server.getState().order(server.getState().session(service.getActivationNumber()), "2001", issue.date, false, false, false, false);
            assertEquals(List.of(), rows(resolver, LIBRARY + "issues", "TITLE"));
            // The update returns 1, the one issue it brought into the library.
            assertEquals(1, resolver.update(Uri.parse(LIBRARY + "issues"), null, null, null));
            List<String> issues = rows(resolver, LIBRARY + "issues", "_ID", "TITLE", "CID", "ISSUE_DATE", "THUMBNAIL");
            assertEquals(1, issues.size());
            // The _ID column comes first; "|" is escaped because split takes a regular expression.
            String id = issues.get(0).split("\\|")[0];
            // The date is formatted as BASIC_ISO_DATE (eight digits, no separators), and the
            // thumbnail URI ends with the row's id.
            assertEquals(id + "|Harbour Gazette|2001|" + issue.date.format(DateTimeFormatter.BASIC_ISO_DATE) + "|" + LIBRARY + "issues/thumbnails/" + id,
                    issues.get(0));
            assertEquals(List.of("Harbour Gazette"), rows(resolver, LIBRARY + "issues/" + id, "TITLE"));
            assertEquals(List.of(service.getUserName() + "|" + service.getName()), rows(resolver, LIBRARY + "activations", "USER_NAME", "SERVICE_NAME"));
            // Deleting by id removes one row, after which both the list and the lookup by id come
            // back empty.
            assertEquals(1, resolver.delete(Uri.parse(LIBRARY + "issues/" + id), null, null));
            assertEquals(List.of(), rows(resolver, LIBRARY + "issues", "TITLE"));
            assertEquals(List.of(), rows(resolver, LIBRARY + "issues/" + id, "TITLE"));
        }
    }

    /** The rows of a query, each the named columns' values joined by "|". */
    private static List<String> rows(ContentResolver resolver, String uri, String... columns) {
        List<String> rows = new ArrayList<>();
        // Try-with-resources closes the cursor; getColumnIndexOrThrow makes a missing column throw
        // instead of reading index -1.
        try (Cursor cursor = resolver.query(Uri.parse(uri), null, null, null, null)) {
            while (cursor.moveToNext()) {
                List<String> values = new ArrayList<>();
                for (String column : columns) {
                    values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
                }
                rows.add(String.join("|", values));
            }
        }
        return rows;
    }
}
