/*
 * Calls the app's order requests directly against the stub server and checks the result code in
 * each response's info map, together with the server-side account's credits and ordered issues.
 * The steps share one account and run in order: the first request spends a credit, repeating it
 * spends none, and credits are then set to zero so the next title reaches the end-of-trial path.
 * The date helper turns a LocalDate into the Date the requests take, at local midnight. Last,
 * another account signs in and a deep link is handed to the app, checking the error dialog and
 * that its orders did not change.
 */
package com.evsanor.pressreader.android.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.net.Uri;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.host.AppHost;
import com.evsanor.pressreader.android.host.Dialogs;
import com.evsanor.pressreader.android.host.SignIn;
import com.evsanor.pressreader.android.registration.NotValidCCException;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.State;
import stubserver.StubServer;

/**
 * The stub server's get-issues rules as the app's order requests (PRRequests) read them: an issue
 * already ordered costs no free issue; with none left a device account is told its trial ended and
 * offered the products; a day without an issue is refused (a signed-in reader's download link to it
 * is not told the issue is archived); a confirmed card purchase is declined.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {
    @Test
    public void getIssuesRules() throws Exception {
        try (StubServer server = AppHost.boot()) {
            AppHost.launch(Duration.ofSeconds(30)).pause().stop();
            Service service = ServiceManager.getPrimaryService();
            State.Account account = server.getState().session(service.getActivationNumber()).account;
            State.Issue paid = server.getState().issues("1003").get(0);

            // Result "0" is a granted issue; the account is left with one credit.
            assertEquals("0", result(PRRequests.requestIssue("1003", date(paid.date), false, service, null, false)));
            assertEquals(1, account.credits);
            // Ordering the same issue again also gives "0" and leaves the credit count at 1.
            assertEquals("0", result(PRRequests.requestIssue("1003", date(paid.date), false, service, null, false)));
            assertEquals(1, account.credits);

            // Credits are set on the server's state directly so the next request finds none left.
            account.credits = 0;
            State.Issue other = server.getState().issues("3002").get(0);
            GetIssuesResponse endOfTrial = PRRequests.requestIssue("3002", date(other.date), false, service, null, false);
            // With no credits left the result is "10", and the response names the products
            // offered.
            assertEquals("10", result(endOfTrial));
            // Compared as sets, since the order of the product ids is not under test.
            assertEquals(new HashSet<>(Arrays.asList("issue.3002", "plan.premium", "plan.basic")),
                    new HashSet<>(Arrays.asList(endOfTrial.getIapProductSkus())));

            // The day after the title's first listed issue is used as a day with no issue; the
            // result is "7".
            LocalDate noIssue = server.getState().issues("3001").get(0).date.plusDays(1);
            assertEquals("7", result(PRRequests.requestIssue("3001", date(noIssue), false, service, null, false)));

            NDWrapper<String> message = new NDWrapper<>();
            // The purchase must throw NotValidCCException, with the error text left in the message
            // wrapper.
            try {
                PRRequests.requestConfirmedBackIssueCcHandle("3002", date(other.date), false, message, service, false);
                fail("the card purchase was taken");
            } catch (NotValidCCException e) {
                assertEquals(GApp.sInstance.getString(R.string.error_request_access_result_102), message.value);
            }
            // Only the first issue was ordered; none of the refused requests added one.
            assertEquals(Set.of(paid.id), account.ordered);

            // signed in with an unlimited plan, a download link to a day without an issue: refused, not as archived
            SignIn.as("reader@example.com", "reader123");
            State.Account reader = server.getState().account("reader@example.com");
            // A copy is taken because the account's set is the server's live one, compared again
            // after the link.
            Set<String> ordered = new HashSet<>(reader.ordered);
            // The Sunday on or before the server's today.
            LocalDate sunday = server.getState().today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
            // The link is built from the scheme and host resources; LocalDate.toString gives the
            // date as year-month-day.
            String link = GApp.sInstance.getString(R.string.scheme) + "://" + GApp.sInstance.getString(R.string.deeplink_host)
                    + "/download?cid=2001&date=" + sunday;
            AppHost.start(AppHost.handOver(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), Duration.ofSeconds(30)));
            // The dialog shows the ordering error text, not an archived message.
            assertEquals(GApp.sInstance.getString(R.string.error_ordering_issue), Dialogs.await(Duration.ofSeconds(20)));
            assertEquals(ordered, reader.ordered);
        }
    }

    /**
     * Reads the "result" entry of the response's info map, the code the assertions compare.
     */
    private static String result(GetIssuesResponse response) {
        return response.getResponseInfo().get("result");
    }

    /**
     * Midnight of the given day in the system zone, as a Date.
     */
    private static Date date(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
