/*
 * Signs in through the real authorization screen. It fills both fields and clicks the button, then
 * runs the app until the screen finishes and the primary service reports a registered user.
 */
package com.evsanor.pressreader.android.host;

import android.app.Activity;
import android.widget.EditText;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.ServiceManager;

import java.time.Duration;

/** Signs a user in as the user does: the app's sign-in screen, name, password and the button. */
public final class SignIn {
    private SignIn() {
    }

    public static void as(String userName, String password) throws ClassNotFoundException {
        Activity auth = AppHost.start(GApp.sInstance.getPageController().getAuthorization()).get();
        ((EditText) auth.findViewById(R.id.authorization_user_name)).setText(userName);
        ((EditText) auth.findViewById(R.id.authorization_password)).setText(password);
        auth.findViewById(R.id.authorization_btn_authorize).performClick();
        // A finished screen is not enough on its own, because the service must also report a
        // registered user. Either failing, including the screen still being open after 20 seconds,
        // ends in the AssertionError.
        if (!AppHost.runUntil(auth::isFinishing, Duration.ofSeconds(20)) || !ServiceManager.getPrimaryService().isRegisteredUser()) {
            throw new AssertionError(userName + " was not signed in");
        }
    }
}
