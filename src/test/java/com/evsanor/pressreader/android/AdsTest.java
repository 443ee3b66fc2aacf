/*
 * Boots the stub server, then follows the server's ads through the app. The checks cover the
 * splash WebView and its minimum display time before LocalStore starts, and the order screen's ad
 * WebView. They also cover an ordered issue's custom plastic bag in the library catalog, and the
 * library's popup banner, which must appear and later disappear. Each step waits with
 * AppHost.runUntil and a timeout rather than a fixed delay, and the banner() helper serves both
 * the appear and the disappear waits.
 */
package com.evsanor.pressreader.android;

import static com.evsanor.pressreader.android.host.AppHost.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.localstore.NewspaperItemView;
import com.evsanor.pressreader.android.view.AdvertisementPopup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.State;
import stubserver.StubServer;

/** The splash ad, the library's popup banner, the order screen's ad and a library issue's plastic bag. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Test
    public void theServersAdsAreShownWhereTheyBelong() throws Exception {
        // The stub server is closed by try-with-resources whether the test passes or fails.
        try (StubServer server = AppHost.boot()) {
            // the splash ad stays its 3 seconds before the store opens
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(GApp.sInstance, Main.class);
            // Main is built from a launcher intent, as the system would start it.
            Activity main = Robolectric.buildActivity(Main.class, launcher).setup().get();
            // A lambda can only capture effectively final locals, so the WebView it finds is
            // stored in the wrapper's value field for the later assertions.
            NDWrapper<WebView> splash = new NDWrapper<>();
            assertTrue(AppHost.runUntil(() -> (splash.value = find(main.findViewById(android.R.id.content), WebView.class)) != null,
                    Duration.ofSeconds(30)));
            // This timestamp is taken only after the splash has been seen, so the measured wait is
            // a lower bound on how long the splash stayed up.
            long shown = System.currentTimeMillis();
            assertTrue(shadowOf(splash.value).getLastLoadedUrl().endsWith("/ads/splash.html"));
            NDWrapper<Intent> next = new NDWrapper<>();
            // getNextStartedActivity takes the queued intent off the shadow application, so the
            // loop waits until Main actually starts something.
            assertTrue(AppHost.runUntil(() -> (next.value = shadowOf(GApp.sInstance).getNextStartedActivity()) != null,
                    Duration.ofSeconds(10)));
            // At least 3000 ms must pass between seeing the splash and the next activity starting.
            assertTrue(System.currentTimeMillis() - shown >= 3000);
            assertEquals(LocalStore.class.getName(), next.value.getComponent().getClassName());

            // the order screen of a title with an ad
            Activity order = AppHost.start(GApp.sInstance.getPageController().getNewOrder("1001")).get();
            WebView orderAd = order.findViewById(R.id.order_advertisement);
            assertTrue(AppHost.runUntil(() -> orderAd.getVisibility() == View.VISIBLE, Duration.ofSeconds(10)));
            assertTrue(shadowOf(orderAd).getLastLoadedUrl().endsWith("/ads/order-1001.html"));

            // an issue of that title in the library gets the title's plastic bag
            Service service = ServiceManager.getPrimaryService();
            State.Issue issue = server.getState().issues("1001").get(0);
            // The issue is ordered directly in the server's state, in the primary service's
            // session, for the title's first issue date. The test expects the result string "0".
            assertEquals("0", server.getState().order(server.getState().session(service.getActivationNumber()),
                    "1001", issue.date, false, false, false, false).result);
            // Fetching the catalog's messages for the service must report true before the item is
            // looked up by issue id.
            assertTrue(GApp.sInstance.getMyLibraryCatalog().getMessages(service));
            MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().findItem(issue.id);
            assertTrue(item.getAdvertisementPlasticBag().isCustomBag());

            // the library: the banner slides in after 2 seconds for 5; the issue's cover is drawn with its bag
            Activity library = AppHost.start(GApp.sInstance.getPageController().getMyLibrary()).get();
            // banner() is null until an AdvertisementPopup is showing, so this waits for the
            // banner to slide in.
            assertTrue(AppHost.runUntil(() -> banner() != null, Duration.ofSeconds(10)));
            assertTrue(shadowOf((WebView) banner().getContentView()).getLastLoadedUrl().endsWith("/ads/popup.html"));
            NewspaperItemView cover = find(library.getWindow().getDecorView(), NewspaperItemView.class);
            assertNotNull(cover);
            // The cover is drawn once into an offscreen 400x600 bitmap. The next wait then expects
            // both of the item's bag strings to become non-empty.
            cover.draw(new Canvas(Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888)));
            assertTrue(AppHost.runUntil(() -> item.getAdvertisementBag().length() > 0 && item.getAdvertisementUnreadBag().length() > 0,
                    Duration.ofSeconds(10)));
            // The same helper now has to return null, meaning the banner popup is no longer
            // showing.
            assertTrue(AppHost.runUntil(() -> banner() == null, Duration.ofSeconds(10)));
        }
    }

    /** The banner popup on screen, or null. */
    private static PopupWindow banner() {
        // Only the latest popup the shadow application recorded is inspected. It counts only while
        // it is an AdvertisementPopup that is still showing.
        PopupWindow popup = shadowOf(GApp.sInstance).getLatestPopupWindow();
        return popup instanceof AdvertisementPopup && popup.isShowing() ? popup : null;
    }
}
