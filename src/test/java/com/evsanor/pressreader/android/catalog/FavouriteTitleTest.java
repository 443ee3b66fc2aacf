/*
 * Launches the store, opens a title's order page by tapping it, marks it a favourite from the
 * options menu, then returns to the store and finds it listed. The order page is taken from
 * Robolectric's record of the next started activity and driven through its own controller, while
 * the store's controller is stopped and later restarted. The server's favourites for the signed-in
 * session's account are checked together with the menu item's changed title.
 */
package com.evsanor.pressreader.android.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.NewOrder;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.view.ListLayoutRecyclerView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.State;
import stubserver.StubServer;

/** A title opened from the store is made a favourite on its order page (manage-favorites). */
@RunWith(RobolectricTestRunner.class)
public class FavouriteTitleTest {
    @Test
    public void favouriteATitle() throws Exception {
        try (StubServer server = AppHost.boot()) {
            ActivityController<? extends Activity> storeScreen = AppHost.launch(Duration.ofSeconds(30));
            View store = storeScreen.get().getWindow().getDecorView();
            // The catalog loads in the background, so the test waits until the title is shown
            // before tapping it.
            assertTrue(AppHost.runUntil(() -> Views.shown().contains("Le Courrier du Matin"), Duration.ofSeconds(30)));
            // Before any favourite, the store shows no "My publications" section.
            assertEquals(null, Views.find(storeScreen.get().getString(R.string.my_publications)));

            Views.tapTitle(store, "Le Courrier du Matin");
            // NDWrapper carries the intent out of the lambda, which cannot assign a local
            // variable.
            NDWrapper<Intent> next = new NDWrapper<>();
            // Polls until the tap has started an activity, keeping the intent it returns.
            assertTrue(AppHost.runUntil(() -> (next.value = shadowOf(GApp.sInstance).getNextStartedActivity()) != null, Duration.ofSeconds(10)));
            storeScreen.pause().stop();
            ActivityController<? extends Activity> orderScreen = AppHost.start(next.value);
            Activity order = orderScreen.get();
            assertEquals(NewOrder.class, order.getClass());
            MenuItem favourite = shadowOf(order).getOptionsMenu().findItem(R.id.menu_favorite);
            // The favourite item is only enabled once the page has loaded, so the test waits for
            // it.
            assertTrue(AppHost.runUntil(favourite::isEnabled, Duration.ofSeconds(10)));
            assertEquals(order.getString(R.string.add_my_publications), title(favourite));

            shadowOf(order).clickMenuItem(R.id.menu_favorite);
            State.Account account = server.getState().session(ServiceManager.getPrimaryService().getActivationNumber()).account;
            // Waits for both the server's record of title 1003 and the menu item's title changing
            // to the favourite string.
            assertTrue(AppHost.runUntil(() -> server.getState().favorites(account).contains("1003")
                    && order.getString(R.string.my_publication).equals(title(shadowOf(order).getOptionsMenu().findItem(R.id.menu_favorite))),
                    Duration.ofSeconds(10)));

            // back in the store, the title is among "My publications"
            order.finish();
            // The order screen is torn down and the store brought back through restart, start and
            // resume, as after leaving another screen.
            orderScreen.pause().stop().destroy();
            storeScreen.restart().start().resume();
            assertTrue(AppHost.runUntil(() -> Views.find(order.getString(R.string.my_publications)) != null, Duration.ofSeconds(10)));
            View section = Views.find(order.getString(R.string.my_publications));
            // Climbs from the section's heading text to the list that contains it.
            while (!(section instanceof ListLayoutRecyclerView)) {
                section = (View) section.getParent();
            }
            assertEquals(Arrays.asList("Le Courrier du Matin"), AppHost.listed(section));
        }
    }

    /**
     * No-break spaces become plain spaces and the ends are trimmed, so the menu title compares
     * equal to the string resource.
     */
    private static String title(MenuItem item) {
        return item.getTitle().toString().replace('\u00a0', ' ').trim();
    }
}
