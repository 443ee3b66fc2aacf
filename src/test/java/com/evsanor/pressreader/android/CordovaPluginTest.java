/*
 * Hosts a real Cordova web view inside a plain AppCompatActivity with only the PressReader plug-in
 * registered. It calls the plug-in's start action the way the page's JavaScript would, then checks
 * that Main is started. Main is then run until it hands over to LocalStore.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.evsanor.pressreader.PressReaderCordova;
import com.evsanor.pressreader.android.host.AppHost;

import java.time.Duration;
import java.util.Collections;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** A Cordova page calls the plug-in through Cordova's bridge, and the app starts from Main. */
@RunWith(RobolectricTestRunner.class)
public class CordovaPluginTest {
    @Test
    public void theCordovaPageStartsTheApp() throws Exception {
        try (StubServer server = AppHost.boot()) {
            // The page is an otherwise empty activity that is only given the app's theme, so the
            // plug-in sees an ordinary host.
            AppCompatActivity page = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            page.setTheme(R.style.Theme_Pressreader);
            CordovaPreferences preferences = new CordovaPreferences();
            // The engine is created from the default preferences, and the same preferences object
            // is passed to init.
            CordovaWebViewImpl webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(page, preferences));
            // The plug-in is registered under the service name "PressReader" and is not loaded at
            // startup. It is instantiated on the first exec.
            webView.init(new CordovaInterfaceImpl(page),
                    Collections.singletonList(new PluginEntry("PressReader", PressReaderCordova.class.getName(), false)), preferences);

            // what cordova.exec(success, error, "PressReader", "start", []) on the page hands to the native side
            webView.getPluginManager().exec("PressReader", "start", "PressReader1", "[]");
            // The intent is taken from the shadow application's queue. The plug-in must have
            // started Main synchronously within exec.
            Intent main = shadowOf(GApp.sInstance).getNextStartedActivity();
            assertEquals(Main.class.getName(), main.getComponent().getClassName());

            AppHost.start(main);
            // Main hands over asynchronously, so the looper runs in 100 ms slices for up to 30
            // seconds until the next started activity shows up.
            Intent next = null;
            long end = System.currentTimeMillis() + 30000;
            while (next == null && System.currentTimeMillis() < end) {
                AppHost.run(Duration.ofMillis(100));
                next = shadowOf(GApp.sInstance).getNextStartedActivity();
            }
            // If nothing was started within the deadline, next is still null when it is passed
            // here.
            Activity store = AppHost.start(next).get();
            assertEquals(LocalStore.class, store.getClass());
        }
    }
}
