/*
 * Checks account rules end to end by booting the app host with its server and calling the app's
 * real request methods. Server state is read directly to confirm each rule. A device account
 * starts with two credits, and a repeated gift code adds its credits only once. An unknown sign-in
 * key fails with InvalidUserNamePassword. Deauthorizing removes the device session, after which a
 * known key signs in a registered premium, unlimited user.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evsanor.pressreader.android.core.DeviceAuthorizationManager;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.UserSubscriptionStatus;
import com.evsanor.pressreader.android.core.net.HttpRequestHelper;
import com.evsanor.pressreader.android.core.net.HttpResponseCodes;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.State;
import stubserver.StubServer;

/**
 * The server's account rules, through the app's own requests: a new device account gets the
 * device credits, a gift counts once, a sign-in key must be known, and unregistering ends the
 * activation.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    @Test
    public void accountRules() throws Exception {
        // The server is closed when the block ends, even when an assertion fails.
        try (StubServer server = AppHost.boot()) {
            Service device = DeviceAuthorizationManager.authorize();
            assertTrue(device.isDeviceAccount());
            // The server's account for the session keyed by this device's activation number. Its
            // credits are read again after the gifts.
            State.Account account = server.getState().session(device.getActivationNumber()).account;
            assertEquals(2, account.credits);

            PRRequests.manageGiftedAccess("jwt", "GIFT-TWO-ISSUES");
            // The same gift code is sent twice. Credits go from 2 to 4, not 6, so the repeat adds
            // nothing.
            PRRequests.manageGiftedAccess("jwt", "GIFT-TWO-ISSUES");
            assertEquals(2 + 2, account.credits);

            String serviceName = GApp.sInstance.getGeneralInfo().getServiceName();
            // fail is reached only if authorizeByKey returns instead of throwing.
            try {
                DeviceAuthorizationManager.authorizeByKey(null, serviceName, "KEY-UNKNOWN", "Phone");
                fail("an unknown key signed in");
            } catch (HttpRequestHelper.ResponseException e) {
                assertEquals(HttpResponseCodes.InvalidUserNamePassword, e.getResponseErrorCode());
            }

            DeviceAuthorizationManager.deauthorize(device, false);
            // Once the device is deauthorized, the server has no session left for that activation
            // number.
            assertNull(server.getState().session(device.getActivationNumber()));
            // The same service name is used, so only the key decides whether sign-in succeeds.
            Service reader = DeviceAuthorizationManager.authorizeByKey(null, serviceName, "KEY-READER-0001", "Phone");
            assertTrue(reader.isRegisteredUser());
            assertEquals("reader@example.com", reader.getUserName());
            // The status is fetched for the newly signed-in service. Its plan and unlimited flag
            // must match the account behind the key.
            UserSubscriptionStatus status = PRRequests.getSubscriptionStatus(reader);
            assertEquals("premium", status.getSubscriptionPlanId());
            assertTrue(status.isUnlimited());
        }
    }
}
