/*
 * Shows a dialog activity for editing billing details. onCreate reads the existing
 * BillingInfoUiData and the Service from the intent, loads the field configuration into
 * mRegistrationFieldsMapping and hands both to BillingInfoView. Confirming validates the view,
 * copies its values into the mapping and sends an account update off the main thread. On success
 * the activity returns the updated data to its caller. On any error it shows an alert and stays
 * open. Every Rx subscription is collected in one composite so that onDestroy can cancel a pending
 * update.
 */
package com.evsanor.pressreader.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.Toolbar;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.logger.Timber;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.registration.RegistrationFieldData;
import com.evsanor.pressreader.android.registration.RegistrationUtils;
import com.evsanor.pressreader.android.registration.RegistrationViewAnalyser;
import com.evsanor.pressreader.android.view.BillingInfoView;

import java.util.HashMap;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class BillingInfo extends BaseDialogActivity {
    private BillingInfoView mBillingInfoView;

    /**
     * Collects each update subscription so that onDestroy can cancel them together.
     */
    private CompositeSubscription mRxSubscription;
    /**
     * Stays null if the caller passed no "billing_info" extra; the success path creates one in
     * that case.
     */
    private RegistrationViewAnalyser.BillingInfoUiData mBillingInfoUiData;
    private Service mService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.billing_info);

        setTitle(getString(R.string.billing_information));
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        backButtonSupport();
        initToolbarConfirmButton(getString(R.string.abc_action_mode_done));

        mRxSubscription = new CompositeSubscription();

        // The result intent uses the same "billing_info" key to send the updated data back.
        mBillingInfoUiData = getIntent().getParcelableExtra("billing_info");
        mService = getIntent().getParcelableExtra("extra_service");

        // Fills mRegistrationFieldsMapping, which validation, saveViewValues and the update
        // request all read later.
        RegistrationUtils.readConfig(mRegistrationFieldsMapping, R.raw.registration_config_base);

        mBillingInfoView = (BillingInfoView) findViewById(R.id.billing_info_view);
        mBillingInfoView.initBillingInfoData(this, mAnalyser, mBillingInfoUiData, new BillingInfoView.BillingInfoViewListener() {
            @Override
            public void onConfirm() {
                onConfirmClicked();
            }
        });

        requestDialogAdjustment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribing drops a result still in flight, so its callback never touches a destroyed
        // activity.
        mRxSubscription.unsubscribe();
    }

    @Override
    public void onLayout(WindowManager.LayoutParams params, DisplayMetrics metrics) {
        ViewGroup registrationDataView = (ViewGroup) findViewById(R.id.billing_data);
        // The target height is the first child's measured height plus the toolbar.
        final int layoutHeight = registrationDataView.getChildAt(0).getHeight() + getToolbarHeight();

        // Uses the fixed height only if at least 50dp remain on screen; for example, with density
        // 2 and a screen of 1920px, a layoutHeight of 1000 gives 1100 < 1920, so the height
        // becomes 1000, while a layoutHeight of 1850 gives 1950 and the dialog falls back to
        // WRAP_CONTENT.
        if (metrics.heightPixels > layoutHeight + 50 * metrics.density) {
            params.height = layoutHeight;
        } else {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        getWindow().setAttributes(params);
    }

    @Override
    protected void onConfirmClicked() {
        // Nothing is sent unless the view's validation passes.
        if (mBillingInfoView.validate(this, mRegistrationFieldsMapping, mAnalyser)) {
            updateBillingInfo();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Rect dialog = new Rect();
        getWindow().getDecorView().getHitRect(dialog);
        // For an ACTION_DOWN outside the window's hit rect, the keyboard is hidden and super is
        // never called, so nothing else in the activity handles that touch.
        if (!dialog.contains((int) event.getX(), (int) event.getY())
                && event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mIsKeyboardVisible) {
                InputMethodManager inputMethodManager =
                        (InputMethodManager) GApp.sInstance.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(
                        findViewById(android.R.id.content).getWindowToken(), 0);
            }
            return false;
        }
        return super.dispatchTouchEvent(event);
    }

    public void updateBillingInfo() {
        // The progress dialog opened here is dismissed in the subscriber, before either the alert
        // or finish.
        initProgressDialog();

        // The view's values must reach the mapping before the request reads them through
        // extractAllUpdateData.
        mBillingInfoView.saveViewValues(mRegistrationFieldsMapping);

        // The request runs inside OnSubscribe and emits a single onNext, with no onCompleted.
        final Observable<PRRequests.UpdateAccountStatus> updateAccountObservable = Extensions.asyncIo(
            Observable.create(new Observable.OnSubscribe<PRRequests.UpdateAccountStatus>() {
                @Override
                public void call(Subscriber<? super PRRequests.UpdateAccountStatus> subscriber) {
                    PRRequests.UpdateAccountStatus updateStatus = PRRequests.updateAccount(mService, mAnalyser.extractAllUpdateData(mRegistrationFieldsMapping));
                    subscriber.onNext(updateStatus);
                }
            }));

        // Results are observed on the main thread because the callback shows dialogs and finishes
        // the activity.
        final Subscription subscription = updateAccountObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<PRRequests.UpdateAccountStatus>() {
                    @Override
                    public void call(PRRequests.UpdateAccountStatus updateStatus) {
                        final List<Pair<Integer, String>> fieldErrors = updateStatus.errorCodes;
                        final String ccNumber = mRegistrationFieldsMapping.get(R.id.payment_credit_card_number).getXmlEntryValue();
                        String errorMessage = null;
                        // Every field error yields a message, except code 606 with an empty card
                        // number, and the last such entry wins.
                        if (fieldErrors.size() > 0) {
                            for(Pair<Integer, String> field : fieldErrors) {
                                // 606 is the server's card error code
                                if (field.first != 606 || !Extensions.isNullOrEmpty(ccNumber)) {
                                    errorMessage = field.second;
                                }
                            }
                        } else {
                            // A null status counts as success; otherwise it must equal "ok"
                            // ignoring case, so "OK" passes while "Declined" becomes the alert
                            // text.
                            boolean statusValid = updateStatus.status != null ? "ok".equals(updateStatus.status.toLowerCase()) : true;
                            if (!statusValid) {
                                errorMessage = updateStatus.status;
                            }
                        }
                        dismissProgressDialog();
                        if (errorMessage != null) {
                            showAlertDialog(errorMessage);
                        } else {
                            Timber.d("BillingInfo", "CC info updated");

                            // A card number containing "*" is treated as the masked value, so the
                            // card type already held in the original data is saved before the copy
                            // loop below.
                            final RegistrationFieldData data = mRegistrationFieldsMapping.get(R.id.payment_credit_card_number);
                            Pair<Integer, String> ccTypeItem = null;
                            if (data != null && data.getXmlEntryValue().contains("*")) {
                                ccTypeItem = new Pair<>(
                                        R.id.payment_credit_card_type,
                                        mBillingInfoUiData.billingInfoData.get(R.id.payment_credit_card_type)
                                );
                            }

                            // Without incoming data, an empty map is created here to hold the
                            // saved fields.
                            if (mBillingInfoUiData == null) {
                                mBillingInfoUiData = new RegistrationViewAnalyser.BillingInfoUiData(new HashMap<Integer, String>());
                            }

                            // Copies every configured field's id and value into the result map,
                            // overwriting older entries.
                            for (int i = 0; i < mRegistrationFieldsMapping.size(); i++) {
                                RegistrationFieldData fieldData = mRegistrationFieldsMapping.valueAt(i);
                                mBillingInfoUiData.billingInfoData.put(fieldData.getId(), fieldData.getXmlEntryValue());
                            }

                            // Applied after the loop so that the saved card type overrides
                            // whatever the loop wrote for that id.
                            if (ccTypeItem != null) {
                                mBillingInfoUiData.billingInfoData.put(ccTypeItem.first, ccTypeItem.second);
                            }

                            final Intent result = new Intent();
                            result.putExtra("billing_info", mBillingInfoUiData);
                            // The caller receives result code 1001 together with the updated data
                            // under "billing_info".
                            setResult(1001, result);
                            finish();
                        }
                    }
                });

        // Registered so that onDestroy can unsubscribe it.
        mRxSubscription.add(subscription);
    }
}
