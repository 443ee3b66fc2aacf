/*
 * Builds one intent for each activity, mostly through the application's PageController, and starts
 * each under Robolectric to check that it puts a layout on screen. Failures are collected instead
 * of thrown, so one broken screen does not hide the others. The single assertion at the end
 * reports all of them, one per line.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The application starts from the manifest, and each activity shows its layout for the intents its callers build. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
    @Test
    public void everyActivityShowsItsLayout() {
        // The application object Robolectric built from the manifest must be this subclass, since
        // every intent below uses GApp.sInstance as its context.
        assertTrue(GApp.sInstance instanceof com.evsanor.pressreader.GAppEx);
        PageController pages = GApp.sInstance.getPageController();
        // Insertion order is kept, so screens start and failures are listed in the order written
        // here. The keys are only labels: the activity class is taken from each intent's
        // component.
        Map<String, Intent> intents = new LinkedHashMap<>();
        intents.put("Main", pages.getMain());
        intents.put("LocalStore", pages.getLocalStore());
        intents.put("MyLibrary", pages.getMyLibrary());
        intents.put("NewOrder", pages.getNewOrder("1001"));
        intents.put("NewspaperView", new Intent(GApp.sInstance, NewspaperView.class));
        intents.put("Newsfeed", pages.getNewsfeed(com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController.Mode.TopNews));
        intents.put("HotSpotMapActivity", pages.getHotSpotMap());
        intents.put("WebViewer", pages.getWebViewer("http://127.0.0.1:1/help"));
        intents.put("ArticleImageGallery", pages.getArticleImageGallery()
                .putStringArrayListExtra("resource_ids", new ArrayList<>(java.util.Arrays.asList("http://127.0.0.1:1/1.jpg"))));
        intents.put("DeviceAuthorization", new Intent(GApp.sInstance, DeviceAuthorization.class));
        intents.put("Authorization", pages.getAuthorization(true));
        intents.put("CreateAccount", pages.getRegistration());
        intents.put("EditAccount", pages.getEditAccount(0, null, 0));
        intents.put("BillingInfo", pages.getBillingInfo());
        // A minimal service and an empty issues response. PaymentOptions and PaymentConfirmation
        // both receive this same order object.
        Service service = Service.create(1, "ExaminerPress", "Examiner", null, null, null, "reader", "1",
                Service.ActivationTypes.RegisteredUser, "1", null, "reader", null, null, null);
        GetIssuesResponse order = new GetIssuesResponse(new java.util.HashMap<>(), new ArrayList<>(), service, false, false);
        intents.put("PaymentOptions", pages.getPaymentOptions(order));
        intents.put("SubscriptionPlans", pages.getSubscriptionPlans(null, new ArrayList<>(), null));
        intents.put("Settings", pages.getSettings());
        intents.put("Accounts", pages.getAccounts());
        intents.put("ArticleView", pages.getArticleView("1001", "1"));
        intents.put("Radio", pages.getRadio("Daily", "1001", "20261217", null, false));
        intents.put("PaymentConfirmation", pages.getPaymentConfirmation(order, null));
        intents.put("OpinionTrendsActivity", pages.getOpinionTrendsMap());

        List<String> failed = new ArrayList<>();
        // Every entry is tried even after an earlier one fails, because each error is caught and
        // recorded.
        for (Map.Entry<String, Intent> entry : intents.entrySet()) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(entry.getValue().getComponent().getClassName());
                // setup() drives the activity through create, start, resume and visible, so any
                // layout it sets is inflated before the check.
                Activity activity = Robolectric.buildActivity(type, entry.getValue()).setup().get();
                // This is the frame that setContentView fills. If it has no children, the activity
                // set no layout.
                ViewGroup content = activity.findViewById(android.R.id.content);
                // DeviceAuthorization has no layout of its own (only dialogs); NewspaperView without an issue closes
                if (content.getChildCount() == 0 && !activity.isFinishing() && type != DeviceAuthorization.class) {
                    failed.add(entry.getKey() + ": no layout");
                }
            } catch (Throwable t) {
                // Catching Throwable also records errors such as missing classes. For each link in
                // the cause chain, the message gets " / " plus the throwable's text and only its
                // first stack frame in a com.evsanor class, which keeps each failure to one line.
                StringBuilder trace = new StringBuilder();
                for (Throwable c = t; c != null; c = c.getCause()) {
                    trace.append(" / ").append(c);
                    for (StackTraceElement e : c.getStackTrace()) {
                        if (e.getClassName().startsWith("com.evsanor")) {
                            trace.append(" at ").append(e);
                            break;
                        }
                    }
                }
                failed.add(entry.getKey() + ":" + trace);
            }
        }
        // The message joins all failures with newlines. The test passes only when the list is
        // empty.
        assertEquals(String.join("\n", failed), 0, failed.size());
    }
}
