/*
 * Launches the app against the stub server, waits for the catalog database to fill, then checks
 * that each stored title matches the server's record and that the country, category, language,
 * group and featured queries return the expected counts. The filter helper builds a
 * NewspaperFilter bound to the primary service for each query; counts turns countries, categories
 * or languages into a sorted map of code to title count, and cids counts how often each title id
 * comes back, so a duplicate would show as 2. The last part changes the server's state directly
 * and sends one request, then waits for the database to reflect the reload.
 */
package com.evsanor.pressreader.android.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.catalog.Category;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.catalog.Language;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspaperDbAdapter;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.host.AppHost;

import java.time.Duration;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.State;
import stubserver.StubServer;

/**
 * The catalog sync puts the server's titles (newspapers, magazines, a supplement, a free
 * title, a group, featured titles), countries with regions, categories, languages and latest
 * issues in the database, and loads it again when the server sends reload_catalog.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogSyncTest {
    @Test
    public void theCatalogIsSynced() throws Exception {
        try (StubServer server = AppHost.boot()) {
            AppHost.launch(Duration.ofSeconds(30));
            Service service = ServiceManager.getPrimaryService();
            NewspaperDbAdapter db = GApp.sInstance.getNewspaperProvider();
            // Sync runs in the background, so the test waits for getNewspapersCount to reach 5;
            // the Mode.All filter below is asserted separately at 6 rows.
            assertTrue(AppHost.runUntil(() -> db.getNewspapersCount(List.of(service)) == 5, Duration.ofSeconds(30)));

            NewspaperFilter all = filter(NewspaperFilter.Mode.All, service);
            // Each stored title is matched to the server's record by cid.
            for (Newspaper n : db.filter(all)) {
                State.Title t = server.getState().title(n.getCid());
                assertEquals(t.title, n.getTitle());
                assertEquals(t.type, n.getType().name());
                assertEquals(t.free, n.isFree());
                // A stored title must be a supplement exactly when the server gives it a parent
                // cid.
                assertEquals(t.parentCid != null, n.isSupplement());
                // The first issue in the server's list is compared with the stored latest date,
                // converted to a local date in the system zone.
                assertEquals(server.getState().issues(t.cid).get(0).date,
                        n.latestIssueDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
            }
            assertEquals(6, db.filter(all).size());
            assertEquals("1001", db.getNewspaper(service.getId(), "1002").getParentCid());
            // Keys are ISO codes mapped to title counts, for example "ca" to 4 titles.
            assertEquals(Map.of("ca", 4, "gb", 2), counts(db.getCountries(all)));
            assertEquals(Map.of("news", 4, "lifestyle", 1, "technology", 1), counts(db.getCategories(all)));
            assertEquals(Map.of("en", 5, "fr", 1), counts(db.getLanguages(all)));
            NewspaperFilter canada = filter(NewspaperFilter.Mode.All, service);
            canada.country = Country.getCountry(service.getId(), "ca");
            // With the country set and the second argument true, the result is keyed by region
            // codes such as "ca-on".
            assertEquals(Map.of("ca-on", 3, "ca-qc", 1), counts(db.getCategories(canada, true)));
            NewspaperFilter news = filter(NewspaperFilter.Mode.All, service);
            news.category = new Category("news", "News", 0);
            // With the news category set, the categories returned are the ones under it.
            assertEquals(Map.of("business", 1, "local", 2), counts(db.getCategories(news)));
            NewspaperFilter group = filter(NewspaperFilter.Mode.All, service);
            group.group = "Examiner family";
            // The group filter returns the title and its supplement once each.
            assertEquals(Map.of("1001", 1, "1002", 1), cids(db.filter(group)));
            assertEquals(Map.of("1001", 1, "3001", 1, "2001", 1), cids(db.filter(filter(NewspaperFilter.Mode.Featured, service))));

            // a change made elsewhere (an auto-delivery order on the web site): the app's next
            // request brings reload_catalog, and the catalog is loaded again
            State.Session session = server.getState().session(service.getActivationNumber());
            // The order is added straight to the server's state, so the app's database still shows
            // the title unsubscribed.
            server.getState().addAutoOrder(session.account, "1003", false);
            assertFalse(db.getNewspaper(service.getId(), "1003").getSubscribed());
            PRRequests.getSubscriptionStatus(service);
            // The reload runs after the response arrives, hence the wait rather than an immediate
            // check.
            assertTrue(AppHost.runUntil(() -> db.getNewspaper(service.getId(), "1003").getSubscribed(), Duration.ofSeconds(20)));
        }
    }

    private static NewspaperFilter filter(NewspaperFilter.Mode mode, Service service) {
        NewspaperFilter filter = new NewspaperFilter(mode);
        filter.setService(service);
        return filter;
    }

    /**
     * Anything that is neither a Country nor a Category is cast to Language, so another type would
     * throw ClassCastException; a repeated key keeps the last count put.
     */
    private static Map<String, Integer> counts(Iterable<?> items) {
        Map<String, Integer> counts = new TreeMap<>();
        for (Object item : items) {
            if (item instanceof Country) {
                counts.put(((Country) item).getISOCode(), ((Country) item).getNewspapersCount());
            } else if (item instanceof Category) {
                counts.put(((Category) item).getName(), ((Category) item).getNewspaperCount());
            } else {
                counts.put(((Language) item).getIsoName(), ((Language) item).getNewspaperCount());
            }
        }
        return counts;
    }

    private static Map<String, Integer> cids(Iterable<Newspaper> newspapers) {
        Map<String, Integer> cids = new TreeMap<>();
        for (Newspaper n : newspapers) {
            // merge with Integer::sum counts repeats, so a title returned twice maps to 2 instead
            // of 1.
            cids.merge(n.getCid(), 1, Integer::sum);
        }
        return cids;
    }
}
