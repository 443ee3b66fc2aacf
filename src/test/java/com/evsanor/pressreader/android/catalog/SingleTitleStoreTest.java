/*
 * Builds a data directory whose catalog holds a single title, serves it from the stub server and
 * launches the app. It then checks two results. The first activity the app starts must be the
 * order page for that title, and the newest issue dates of the newspapers the app stored must
 * match the server's first four issues of the title. The helper copies only the files this title
 * needs and rewrites the catalog's titles, groups and featured lists.
 */
package com.evsanor.pressreader.android.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.NewOrder;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.PageController.NewOrderParams;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.State;
import stubserver.StubServer;

/**
 * With a one-title catalog, the sync also fetches the title's latest issue dates
 * (get-issues-dates-for-catalog, four days back), and the store opens the title's order page.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleTitleStoreTest {
    @Test
    public void aSingleTitleStoreOpensItsOrderPage() throws Exception {
        // Port 0 lets the server take a free port, and the setup below does what AppHost.boot
        // does, but with this data directory.
        try (StubServer server = StubServer.start(0, oneTitleData("1001"))) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
            AppHost.useDebugServer();
            AppHost.mountStorage();
            AppHost.launch(Duration.ofSeconds(30));

            NDWrapper<Intent> next = new NDWrapper<>();
            // The lambda stores each popped intent in the wrapper, because it cannot assign a
            // local. Unlike Views.nextStarted, an activity of any class counts, so the class is
            // asserted next.
            if (!AppHost.runUntil(() -> (next.value = shadowOf(GApp.sInstance).getNextStartedActivity()) != null, Duration.ofSeconds(30))) {
                throw new AssertionError("the store opened no order page");
            }
            assertEquals(NewOrder.class.getName(), next.value.getComponent().getClassName());
            assertEquals("1001", next.value.getStringExtra(NewOrderParams.EXTRA_CID));

            Service service = ServiceManager.getPrimaryService();
            NewspaperFilter withDates = new NewspaperFilter(NewspaperFilter.Mode.LinkedServiceWithDates);
            withDates.setService(service);
            Set<LocalDate> dates = new HashSet<>();
            for (Newspaper n : GApp.sInstance.getNewspaperProvider().filter(withDates)) {
                // Each date becomes a LocalDate in the system zone so it can be compared with the
                // server's dates. As sets, order and repeats do not matter, so two newspapers with
                // the same date count once.
                dates.add(n.getMaxIssueDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
            }
            Set<LocalDate> expected = new HashSet<>();
            // subList throws if the title has fewer than four issues.
            for (State.Issue issue : server.getState().issues("1001").subList(0, 4)) {
                expected.add(issue.date);
            }
            assertEquals(expected, dates);
        }
    }

    /** The default data with only the given title in the catalog. */
    private static Path oneTitleData(String cid) throws Exception {
        Path from = StubServer.defaultDataDir();
        Path data = Files.createTempDirectory("one-title");
        Files.createDirectories(data.resolve("content"));
        Files.copy(from.resolve("accounts.json"), data.resolve("accounts.json"));
        Files.copy(from.resolve("config.json"), data.resolve("config.json"));
        Files.copy(from.resolve("content").resolve(cid + ".json"), data.resolve("content").resolve(cid + ".json"));
        JsonObject catalog = JsonParser.parseString(Files.readString(from.resolve("catalog.json"))).getAsJsonObject();
        JsonArray titles = new JsonArray();
        for (JsonElement t : catalog.getAsJsonArray("titles")) {
            // A title with a different cid is dropped, and with no match the catalog lists no
            // titles.
            if (t.getAsJsonObject().get("cid").getAsString().equals(cid)) {
                titles.add(t);
            }
        }
        catalog.add("titles", titles);
        // Emptied groups and a one-entry featured list leave this cid as the only title the
        // catalog names.
        catalog.add("groups", new JsonArray());
        JsonArray featured = new JsonArray();
        featured.add(cid);
        catalog.add("featured", featured);
        Files.writeString(data.resolve("catalog.json"), catalog.toString());
        return data;
    }
}
