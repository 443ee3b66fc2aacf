/*
 * Runs a DeviceAuthorizationChecker from an activity that sets no layout of its own. The activity
 * finishes with RESULT_OK on a positive result and RESULT_CANCELED on a negative one. The checker
 * gets the "authorization required" string as its negative-result message.
 */
package com.evsanor.pressreader.android;

import android.os.Bundle;

import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.DeviceAuthorizationChecker;

public class DeviceAuthorization extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The setters return the checker, so the callbacks and the message are chained before
        // check runs.
        DeviceAuthorizationChecker authorizationChecker = new DeviceAuthorizationChecker(this);
        authorizationChecker.setPositiveResult(new BaseChecker.OnPositiveResult() {
            @Override
            public void onPositiveResult() {
                setResult(RESULT_OK);
                finish();
            }
        }).setNegativeResult(new BaseChecker.OnNegativeResult() {
            @Override
            public void onNegativeResult() {
                setResult(RESULT_CANCELED);
                finish();
            }
        }).setNegativeResultMessage(getResources().getString(R.string.dlg_authorization_required))
                .check();
    }
}
