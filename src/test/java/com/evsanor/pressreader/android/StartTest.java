/*
 * Checks a fresh start against the stub server. Launch must end in LocalStore, with the article
 * HTML and dialog resources downloaded and an online device account as the primary service. It
 * then takes the catalog titles that have no parent and waits up to 30 seconds for all of them to
 * show on the store's screen. The nothing-found text must be absent.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.host.AppHost;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.State;
import stubserver.StubServer;

/** A new install starts at Main, extracts its bundled resources, activates the device and opens the store with the catalog's titles. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void newInstallActivatesTheDeviceAndOpensTheStore() throws Exception {
        try (StubServer server = AppHost.boot()) {
            Activity next = AppHost.launch(Duration.ofSeconds(30)).get();

            assertEquals(LocalStore.class, next.getClass());
            assertTrue(ResourceUrl.ARTICLE_HTML.isDownloaded());
            assertTrue(ResourceUrl.DIALOGS.isDownloaded());
            Service device = ServiceManager.getPrimaryService();
            assertNotNull(device);
            assertTrue(device.isDeviceAccount());
            assertFalse(device.isOffline());

            // the catalog synced, the store lists the server's titles (supplements go with their title)
            Set<String> titles = new HashSet<>();
            for (State.Title t : server.getState().titles()) {
                // A title with parentCid set is not expected among the shown texts, only top-level
                // ones.
                if (t.parentCid == null) {
                    titles.add(t.title);
                }
            }
            View root = next.getWindow().getDecorView();
            // AppHost.shown is read again on each check, so the condition sees the store as the
            // catalog fills in.
            assertTrue(AppHost.runUntil(() -> AppHost.shown(root).containsAll(titles), Duration.ofSeconds(30)));
            // Checked after all titles appear.
            assertFalse(AppHost.shown(root).contains(next.getString(R.string.local_store_nothing_found)));
        }
    }
}
