package com.evsanor.pressreader.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.OrderHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.mylibrary.OrderHelper2;
import com.evsanor.pressreader.android.registration.RegistrationViewAnalyser;
import com.evsanor.pressreader.android.registration.SubscriptionPlan;
import com.evsanor.pressreader.android.registration.UpdateSubscriptionException;

import java.util.HashMap;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * Last step of a payment: shows what is bought, its price and the card on file, and on confirm
 * either changes the account to the selected plan ("selected_subscription" with "extra_service")
 * or buys the issue of "get_issues_response" with the card. Closes with RESULT_OK once the server
 * accepted it. "Change" opens the billing screen, whose result replaces the card shown.
 */
public class PaymentConfirmation extends BaseDialogActivity {

    private static final int REQUEST_BILLING_INFO = 4001;
    private static final int RESULT_BILLING_INFO_UPDATED = 1001;

    private SubscriptionPlan mPlan;
    private GetIssuesResponse mGetIssuesResponse;
    private Service mService;
    private RegistrationViewAnalyser.BillingInfoUiData mBillingInfo;
    private OrderHelper2 mOrderHelper;
    private final CompositeSubscription mSubscriptions = new CompositeSubscription();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_confirmation);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(getString(R.string.payment_confirmation));

        mPlan = getIntent().getParcelableExtra(PageController.PaymentConfirmationParams.EXTRA_SELECTED_SUBSCRIPTION);
        mGetIssuesResponse = getIntent().getParcelableExtra(PageController.PaymentConfirmationParams.EXTRA_GET_ISSUES_RESPONSE);
        mBillingInfo = getIntent().getParcelableExtra(PageController.PaymentConfirmationParams.EXTRA_BILLING_INFO);
        if (savedInstanceState != null && savedInstanceState.containsKey(PageController.PaymentConfirmationParams.EXTRA_BILLING_INFO)) {
            mBillingInfo = savedInstanceState.getParcelable(PageController.PaymentConfirmationParams.EXTRA_BILLING_INFO);
        }
        if (mBillingInfo == null) {
            mBillingInfo = new RegistrationViewAnalyser.BillingInfoUiData(new HashMap<Integer, String>());
        }
        mService = mPlan != null ? (Service) getIntent().getParcelableExtra(PageController.PaymentConfirmationParams.EXTRA_SERVICE)
                : mGetIssuesResponse.getService();

        TextView title = (TextView) findViewById(R.id.product_title);
        TextView details = (TextView) findViewById(R.id.product_description);
        TextView price = (TextView) findViewById(R.id.product_price);
        if (mPlan != null) {
            title.setText(mPlan.getName());
            details.setText(R.string.product_unlimited_issues);
            price.setText(mPlan.getPrice());
        } else {
            title.setText(mGetIssuesResponse.getIssueTitle());
            details.setText(PaymentOptions.formatDateString(mGetIssuesResponse.getIssueDate()));
            price.setText(mGetIssuesResponse.getIssuePrice());
        }

        findViewById(R.id.payment_change_billing_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBillingInfo();
            }
        });
        initToolbarConfirmButton(getString(R.string.btn_confirm));
        updateBillingInfoView();
        requestDialogAdjustment();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(PageController.PaymentConfirmationParams.EXTRA_BILLING_INFO, mBillingInfo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSubscriptions.unsubscribe();
        if (mOrderHelper != null) {
            mOrderHelper.onDestroy();
        }
    }

    @Override
    public void onLayout(WindowManager.LayoutParams params, DisplayMetrics metrics) {
        // As the other payment dialogs: the exact content height when the screen has 50 dp to
        // spare, otherwise wrap content.
        int height = getViewHeightSafe(R.id.payment_confirmation_content) + getToolbarHeight();
        params.height = metrics.heightPixels > height + 50 * metrics.density ? height : ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_BILLING_INFO && resultCode == RESULT_BILLING_INFO_UPDATED && data != null) {
            RegistrationViewAnalyser.BillingInfoUiData billingInfo = data.getParcelableExtra(PageController.PaymentConfirmationParams.EXTRA_BILLING_INFO);
            if (billingInfo != null) {
                mBillingInfo = billingInfo;
                updateBillingInfoView();
            }
        }
    }

    @Override
    protected void onConfirmClicked() {
        // A paid product needs a card; without one the billing screen comes first.
        boolean free = mPlan != null && mPlan.isFreeSubscription();
        if (!free && !hasCard()) {
            openBillingInfo();
            return;
        }
        if (mPlan != null) {
            confirmPlan();
        } else {
            confirmIssue();
        }
    }

    private void confirmPlan() {
        initProgressDialog();
        mSubscriptions.add(Extensions.asyncIo(Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // Emits null on success, or the server's reason for refusing the plan.
                try {
                    PRRequests.updateSubscription(mService, mPlan.getId());
                    subscriber.onNext(null);
                } catch (UpdateSubscriptionException e) {
                    subscriber.onNext(e.getMessage());
                }
                subscriber.onCompleted();
            }
        }))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String error) {
                        dismissProgressDialog();
                        if (error == null) {
                            setResult(RESULT_OK, new Intent().putExtra(PageController.PaymentConfirmationParams.EXTRA_CREATED_SERVICE, mService));
                            finish();
                        } else {
                            showAlertDialog(TextUtils.isEmpty(error) ? getString(R.string.error_cannot_process_purchase) : error);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        dismissProgressDialog();
                        showAlertDialog(getString(R.string.error_contacting_server_retry));
                    }
                }));
    }

    /**
     * The order is placed as a confirmed purchase, so the server charges the card on file. The
     * order helper shows its own progress and errors.
     */
    private void confirmIssue() {
        if (mOrderHelper == null) {
            mOrderHelper = GApp.sInstance.getOrderService();
        }
        mOrderHelper.orderNewspaper(this, mGetIssuesResponse.getIssueCid(), mGetIssuesResponse.getIssueDate(), null,
                mService, mGetIssuesResponse.isIncludeSupplements(), mGetIssuesResponse.isOpenOnReady(), true,
                mGetIssuesResponse.isSkipDownload(), new OrderHelper.OnOrderCompleteListener() {
                    @Override
                    public void onOrderComplete(boolean success) {
                        if (success) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                });
    }

    private void openBillingInfo() {
        startActivityForResult(GApp.sInstance.getPageController().getBillingInfo(mBillingInfo, mService), REQUEST_BILLING_INFO);
    }

    private boolean hasCard() {
        return !Extensions.isNullOrEmpty(mBillingInfo.billingInfoData.get(R.id.payment_credit_card_number));
    }

    /**
     * Shows the card type and number as the server gave them (the number comes masked), or a hint
     * that no card is on file.
     */
    private void updateBillingInfoView() {
        TextView card = (TextView) findViewById(R.id.payment_billing_info);
        if (hasCard()) {
            String type = mBillingInfo.billingInfoData.get(R.id.payment_credit_card_type);
            String number = mBillingInfo.billingInfoData.get(R.id.payment_credit_card_number);
            card.setText(Extensions.isNullOrEmpty(type) ? number : getString(R.string.payment_card_format, type, number));
        } else {
            card.setText(R.string.payment_no_billing_info);
        }
    }
}
