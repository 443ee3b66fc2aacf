/*
 * Runs the sign-up dialog activity and closes at once when the app configuration does not allow
 * adding accounts. done reads the email, password, name and checkbox fields into
 * mRegistrationFieldsMapping, validates the four text fields and registers the account off the
 * main thread. A status beginning with "ok" leads to device authorization with the same email and
 * password. Both authorization outcomes end in finishRegistration, which picks the exit path. When
 * the "return_to_payment" extra is set, it returns the newly created service to the caller.
 * Otherwise it finishes at once if a "get_issues_result" extra is present, or else shows a
 * confirmation.
 */
package com.evsanor.pressreader.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.DeviceAuthorizationChecker;
import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.core.utils.XmlNode;
import com.evsanor.pressreader.android.registration.RegistrationUtils;
import com.evsanor.pressreader.android.view.CreateAccountView;
import com.evsanor.pressreader.android.view.WebViewDialog;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

public class CreateAccount extends BaseDialogActivity {

    /**
     * Built on the first call to done and reused by later calls, such as a retry after a failed
     * validation or request.
     */
    protected Observable<XmlNode> mCreateAccountObservable;
    protected CompositeSubscription mRxSubscription;
    /**
     * Comes from the "return_to_payment" extra; it decides whether extras are forwarded to the
     * sign-in screen and whether finishRegistration returns the created service.
     */
    private boolean mIsReturnToPayment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning here leaves mRxSubscription null, which is why onDestroy checks it.
        if (!GApp.sInstance.getAppConfiguration().isSdkAllowAddAccount()) {
            finish();
            return;
        }

        setContentView(R.layout.create_account);
        setTitle(getString(R.string.sign_up));
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        mIsReturnToPayment = getIntent().getBooleanExtra("return_to_payment", false);

        final CreateAccountView createAccountView = (CreateAccountView) findViewById(R.id.create_account_view);
        createAccountView.setListener(new CreateAccountView.CreateAccountViewListener() {
            @Override
            public void onAuthorize() {
                // Switches to the authorization screen and, when returning to payment, passes
                // along every extra this activity received.
                finish();
                final Intent note = GApp.sInstance.getPageController().getAuthorization();

                if (mIsReturnToPayment) {
                    note.putExtras(getIntent().getExtras());
                }
                startActivity(note);
            }

            @Override
            public void onDone() {
                done();
            }
        });

        mRxSubscription = new CompositeSubscription();
        RegistrationUtils.readConfig(mRegistrationFieldsMapping, R.raw.registration_config_base);

        // When the user is already authorized on another host, a second alert is chained through
        // the Runnable passed to the first.
        if (getIntent().getBooleanExtra("authorized_on_other_host", false))
            showAlertDialog("", getString(R.string.authorized_at, getIntent().getStringExtra("preferred_service")),
                    new Runnable() {
                        @Override
                        public void run() {
                            showAlertDialog("", getString(R.string.authorization_text, "PressDisplay.com"), null);
                        }
                    });

        requestDialogAdjustment();
        // Asks for the soft keyboard to be visible when the window opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when onCreate finished early because account creation is not allowed.
        if (mRxSubscription != null) {
            mRxSubscription.unsubscribe();
        }
    }

    @Override
    public void onLayout(WindowManager.LayoutParams params, DisplayMetrics metrics) {
        // Uses the same sizing rule as BillingInfo.onLayout: a fixed height when at least 50dp of
        // screen are left, otherwise WRAP_CONTENT.
        ViewGroup registrationDataView = (ViewGroup) findViewById(R.id.registration_data);
        final int layoutHeight = registrationDataView.getChildAt(0).getHeight() + getToolbarHeight();

        if (metrics.heightPixels > layoutHeight + 50 * metrics.density) {
            params.height = layoutHeight;
        } else {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        getWindow().setAttributes(params);
    }

    public void done() {
        // All values are copied into the mapping first; only the four text fields are then
        // validated, and the two checkboxes are sent without validation.
        readTextValues(R.id.user_email, R.id.user_pwd,
                R.id.user_first_name, R.id.user_last_name);
        readCheckBoxValue(R.id.user_email_promo);
        readCheckBoxValue(R.id.user_email_service);
        boolean validateStatus = mAnalyser.validate(this, findViewById(R.id.root_view),
                new int[]{R.id.user_email, R.id.user_pwd,
                        R.id.user_first_name, R.id.user_last_name}, mRegistrationFieldsMapping);

        // Runs before the validity check, so the dialog is resized whether or not validation
        // passed.
        requestDialogAdjustment();

        if (!validateStatus) {
            return;
        }

        initProgressDialog();
        if (mCreateAccountObservable == null) {
            mCreateAccountObservable =
                    Extensions.asyncIo(Observable.create(new Observable.OnSubscribe<XmlNode>() {
                        @Override
                        public void call(Subscriber<? super XmlNode> subscriber) {
                            // Any exception from the request reaches onError, which closes the
                            // progress dialog and shows the exception's message.
                            try {
                                final XmlNode response = PRRequests.registerAccount(mRegistrationFieldsMapping);
                                subscriber.onNext(response);
                            } catch (Exception e) {
                                subscriber.onError(e);
                            }
                        }
                    })).observeOn(AndroidSchedulers.mainThread());
        }

        Subscription subscription = mCreateAccountObservable
                .subscribe(new Subscriber<XmlNode>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissProgressDialog();
                        showAlertDialog(e.getLocalizedMessage());
                    }

                    @Override
                    public void onNext(XmlNode response) {
                        // A null response gives an empty status, which fails the "ok" test and
                        // shows an empty alert; a status such as "OK: created" lowercases to "ok:
                        // created" and counts as success.
                        String responseStatus = response == null ? "" : response.getChildValue("status");
                        if (responseStatus.toLowerCase().startsWith("ok")) {
                            // The progress dialog stays open here; finishRegistration closes it
                            // after either authorization outcome.
                            final DeviceAuthorizationChecker authorizationChecker = new DeviceAuthorizationChecker(CreateAccount.this);
                            authorizationChecker.setAuthorization(new DeviceAuthorizationChecker.OnAuthorization() {
                                @Override
                                public void onAuthorization(boolean status) {
                                    finishRegistration(status);
                                }
                            });
                            authorizationChecker.setNegativeResult(new BaseChecker.OnNegativeResult() {
                                @Override
                                public void onNegativeResult() {
                                    finishRegistration(false);
                                }
                            });

                            // Authorizes the device with the credentials just registered and the
                            // system model name, passing no extra bundle.
                            authorizationChecker.authorize(
                                mRegistrationFieldsMapping.get(R.id.user_email).getXmlEntryValue(),
                                mRegistrationFieldsMapping.get(R.id.user_pwd).getXmlEntryValue(),
                                GApp.sInstance.getGeneralInfo().getSystemModel(), (Bundle) null);
                        } else {
                            dismissProgressDialog();
                            showAlertDialog(responseStatus);
                        }
                    }
                });

        mRxSubscription.add(subscription);
    }

    @Override
    public void onTaskCanceled() {
        if (mCreateAccountObservable != null) {
            mCreateAccountObservable.unsubscribeOn(AndroidSchedulers.mainThread());
        }
        // A canceled task always closes the activity.
        finish();
    }

    protected void finished(final boolean status) {
        // Posted to the UI thread so the dialog work runs on the main thread, whichever thread
        // calls this method.
        runOnUiThread(new Runnable() {
            public void run() {
                if (status) {
                    dismissProgressDialog();
                    // If a registration confirmation page exists, it is shown in a web view dialog
                    // that cannot be canceled and that has redirectToExternalBrowser set.
                    // Otherwise an "account created" alert opens the local store and finishes,
                    // whether the user taps OK or cancels.
                    if (ResourceUrl.DIALOGS.getRegistrationConfirmation().exists()) {
                        WebViewDialog webViewDlg = new WebViewDialog(CreateAccount.this,
                                ResourceUrl.DIALOGS.getRegistrationConfirmation().getAbsolutePath(), true);
                        webViewDlg.setCanceledOnTouchOutside(false);
                        webViewDlg.setCancelable(false);
                        webViewDlg.getWebViewDialogController().redirectToExternalBrowser = true;
                        webViewDlg.show();
                    } else {
                        final Intent note = GApp.sInstance.getPageController().getLocalStore();
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                startActivity(note);
                                finish();
                            }
                        };
                        new AlertDialog.Builder(CreateAccount.this).setMessage(GApp.sInstance.getString(R.string.account_created)).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                                startActivity(note);
                                finish();
                            }
                        }).setPositiveButton(getString(R.string.btn_ok), listener).show();
                    }
                } else
                    finish();
            }
        });

    }

    protected void finishRegistration(boolean status) {
        // Read before the branches below; only its presence matters.
        GetIssuesResponse issuesResponse = getIntent().getParcelableExtra("get_issues_result");
        dismissProgressDialog();

        // This branch comes first and ignores the status: the caller always gets RESULT_OK and the
        // last service from ServiceManager.
        if (mIsReturnToPayment) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("extra_created_service", ServiceManager.getLastService());
            setResult(RESULT_OK, returnIntent);
            finish();
            return;
        }

        // When started with an issues result, the activity closes without showing any
        // confirmation.
        if (issuesResponse != null) {
            finish();
        } else
            finished(status);
    }
}
