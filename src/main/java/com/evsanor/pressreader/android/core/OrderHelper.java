/*
 * Runs the ordering of one newspaper issue. A caller fills the shared Result through the chained
 * setters, then calls confirmOrder. confirmOrder picks a service if none is set, fetches the
 * account status off the main thread and passes it to onOrderComplete. That method either shows an
 * error, trial or inactive-subscription dialog or calls processOrder, which requests the issue in
 * the background and hands the response to onProcessOrderComplete. There, result codes lead to
 * success, a purchase confirmation (processAdditionalPurchase), a payment-options screen, sign-in
 * prompts or an error dialog. mProcessing blocks a second confirmation until a path clears it, and
 * screens opened for payment report back through a bus subscription that onDestroy releases.
 */
package com.evsanor.pressreader.android.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.sax.EndTextElementListener;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.IssueDateInfo;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.configuration.AppConfiguration;
import com.evsanor.pressreader.android.core.hotzone.HotzoneController;
import com.evsanor.pressreader.android.core.logger.Timber;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.net.HttpRequestHelper;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.iap.IapData;
import com.evsanor.pressreader.android.registration.NotValidCCException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class OrderHelper {
    /**
     * Tag passed to Timber.e when an issue cannot be retrieved or an access code is unexpected.
     */
    protected static final String TAG = "OrderHelper";

    /**
     * Order state read by every step; final, so the setters, both background tasks and all dialogs
     * work on the same instance.
     */
    protected final Result mResult;
    protected Activity mActivity;
    protected OnOrderCompleteListener mOnOrderCompleteListener;
    protected OnAuthorizationListener mOnAuthorizationListener;
    /**
     * Set by confirmOrder before its background work starts; while true, confirmOrder returns at
     * once. Dialog buttons and error paths clear it, and onProcessOrderComplete shows its closing
     * error dialog only when it is false.
     */
    protected boolean mProcessing;
    /**
     * Copied onto the GetIssuesResponse in processOrder before the response is examined.
     */
    private boolean mOpenOnReady;
    /**
     * Bus subscription made when a payment-options screen is started; replaced on each new
     * subscribe and released in onDestroy.
     */
    private Subscription mOrderCompletedEvent;

    /**
     * Forwarded unchanged to PRRequests.requestIssue in processOrder.
     */
    protected IapData mIapData;

    /**
     * Mutable holder for what is being ordered: cid, issue date, chosen service with its account
     * status, and the supplement and skip-download flags.
     */
    public static class Result {

        private String mCid;
        private IssueDateInfo mSelectedDate;
        private boolean mIsSubscription;
        private Service mService;
        /**
         * Exposed through getStatus and setStatus despite the field name.
         */
        private UserSubscriptionStatus mAccount;
        private boolean mIncludeSupplements;
        /**
         * Forwarded to both requestIssue and requestConfirmedBackIssue.
         */
        private boolean mSkipDownload;

        public String getCid() {
            return mCid;
        }

        public void setCid(String mCid) {
            this.mCid = mCid;
        }

        public IssueDateInfo getSelectedDate() {
            return mSelectedDate;
        }

        public void setSelectedDate(IssueDateInfo selectedDate) {
            this.mSelectedDate = selectedDate;
        }

        public boolean isSubscription() {
            return mIsSubscription;
        }

        public void setSubscription(boolean subscription) {
            this.mIsSubscription = subscription;
        }

        public boolean isIncludeSupplements() {
            return mIncludeSupplements;
        }

        public void setIncludeSupplements(boolean includeSupplements) {
            this.mIncludeSupplements = includeSupplements;
        }

        public Service getService() {
            return mService;
        }

        public void setService(Service service) {
            this.mService = service;
        }

        public UserSubscriptionStatus getStatus() {
            return mAccount;
        }

        public void setStatus(UserSubscriptionStatus account) {
            this.mAccount = account;
        }

        public void setSkipDownload(boolean mDownloadToStore) {
            this.mSkipDownload = mDownloadToStore;
        }

        public boolean isSkipDownload() {
            return mSkipDownload;
        }
    }

    /**
     * Picks a service for paper and stores it with its status in result, filling services and
     * accounts with the candidates it queried. If currentService (compared by reference) is
     * reachable, valid and returns a status, it alone is used. Otherwise every reachable, valid
     * service with a status is collected, and the choice is the user's preferred service, else a
     * non-primary one with enough credits, else the primary one if the hotzone is active or it has
     * enough credits, else the last low-credit non-primary one, else the first collected.
     */
    public static void fillServices(final Newspaper paper,
                                    Service currentService,
                                    List<Service> services,
                                    SparseArray<UserSubscriptionStatus> accounts,
                                    Result result) {
        // Status lookups below are network requests, so this must run off the main thread, as
        // confirmOrder does.
        final List<Service> cidServices = paper.getAvailableServices();

        // No services: result, list and map are left untouched and result keeps a null service.
        if (cidServices.isEmpty()) {
            return;
        }

        // First pass checks only the caller's current service; a null currentService never matches
        // an element, so this pass is skipped.
        for (Service service : cidServices) {
            if (service == currentService
                    && GApp.sInstance.getServiceReachability().isReachable(service)
                    && service.isValid()) {

                UserSubscriptionStatus account = PRRequests.getSubscriptionStatus(service);
                // A service whose status comes back null is treated as unusable and skipped.
                if (account == null)
                    continue;

                services.add(service);
                // Accounts are keyed by the service id cast to int; the later lookups use the same
                // cast.
                accounts.append((int) service.getId(), account);
                result.setService(service);
                result.setStatus(account);
                break;
            }
        }

        // next services
        if (result.getService() == null) {
            // Preferred service id read from custom user settings under a key built from the cid;
            // the default -1 and the > 0 test below make a missing or zero value select nothing.
            long favServiceId = GApp.sInstance.getUserSettings().getCustom()
                    .getLong("Order-PreferService-" + result.getCid(), -1);
            Service primaryService = null;
            Service lastService = null;
            for (Service service : cidServices) {
                if (GApp.sInstance.getServiceReachability().isReachable(service) && service.isValid()) {
                    UserSubscriptionStatus status = PRRequests.getSubscriptionStatus(service);
                    if (status == null)
                        continue;
                    services.add(service);
                    accounts.append((int) service.getId(), status);

                    // A preferred match overwrites any service chosen earlier in the loop, so the
                    // preference wins regardless of order.
                    if (favServiceId > 0 && favServiceId == service.getId()) {
                        result.setService(service);
                        result.setStatus(status);
                    } else if (service.isPrimary()) {
                        // Only the last primary service seen is remembered; it is judged after the
                        // loop.
                        primaryService = service;
                    } else if (status.getRemainigCredits() >= GApp.sInstance.getAppConfiguration().getIssueBalanceAlert()
                            && result.getService() == null) {
                        // The first non-primary service whose remaining credits reach the
                        // issue-balance threshold is chosen; later ones fall to the else branch.
                        // Example with threshold 3: B with 5 credits is chosen here, while C with
                        // 0 becomes lastService.
                        result.setService(service);
                        result.setStatus(status);
                    } else {
                        // Keeps the most recent non-primary service that was not chosen, used as a
                        // fallback below.
                        lastService = service;
                    }
                }
            }
            // Fallback when no preference or credit-rich service matched. Example, threshold 3:
            // primary A with 1 credit, B with 2, C with 0, hotzone inactive; A fails the test, so
            // C, the last below-threshold service, is chosen.
            if (result.getService() == null) {
                // The primary service is used if the hotzone is active, whatever its credits, or
                // if its own credits reach the threshold; its status is always in accounts because
                // it was appended in the loop.
                if (primaryService != null
                        && (GApp.sInstance.getHotzoneController().getLastStatus() == HotzoneController.Status.Active
                        || accounts.get((int) primaryService.getId()).getRemainigCredits() >=
                        GApp.sInstance.getAppConfiguration().getIssueBalanceAlert())) {
                    result.setService(primaryService);
                    result.setStatus(accounts.get((int) primaryService.getId()));
                } else if (lastService != null) {
                    result.setService(lastService);
                    result.setStatus(accounts.get((int) lastService.getId()));
                } else if (services.size() > 0) {
                    // Reached only when the sole candidate was a primary service failing the test
                    // above; it is then used anyway.
                    result.setService(services.get(0));
                    result.setStatus(accounts.get((int) services.get(0).getId()));
                }
            }
        }
    }

    /**
     * Starts with an empty Result that the setters must fill before confirmOrder.
     */
    public OrderHelper(Activity activity) {
        mActivity = activity;
        mResult = new Result();
    }

    /**
     * Shares the caller's Result, so selections made here or by fillServices are visible to the
     * caller.
     */
    public OrderHelper(Activity activity, Result result) {
        mActivity = activity;
        mResult = result;
    }

    public OrderHelper setIapData(IapData iapData) {
        mIapData = iapData;
        return this;
    }

    /**
     * Splits a packed issue id: characters 0 to 3 become the cid and 4 to 11 are parsed as
     * yyyyMMdd. A string shorter than 12 characters throws from substring; an unparseable date is
     * rethrown as IllegalArgumentException. The parser is lenient by default, so out-of-range
     * fields roll over instead of failing.
     */
    public OrderHelper setIssue(@NonNull String issue, Service service) {
        String cid = issue.substring(0, 4);
        Date date;
        try {
            // Locale.US keeps digit parsing independent of the device locale.
            date = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(issue.substring(4, 12));
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid issue format");
        }

        mResult.setCid(cid);
        mResult.setSelectedDate(new IssueDateInfo(date));
        mResult.setService(service);
        return this;
    }

    /**
     * Same as the packed form, with cid and date given directly; service may be null and is then
     * chosen by confirmOrder when a paper is passed.
     */
    public OrderHelper setIssue(@NonNull String cid, @NonNull Date date, Service service) {
        mResult.setCid(cid);
        mResult.setSelectedDate(new IssueDateInfo(date));
        mResult.setService(service);
        return this;
    }

    public OrderHelper setIncludeSupplements(boolean value) {
        mResult.setIncludeSupplements(value);
        return this;
    }

    public OrderHelper setOpenOnReady(boolean value) {
        mOpenOnReady = value;
        return this;
    }

    /**
     * Every dialog and isFinishing check in this class uses the activity set here.
     */
    public OrderHelper setActivity(Activity activity) {
        mActivity = activity;
        return this;
    }

    public OrderHelper setOrderCompleteListener(OnOrderCompleteListener orderCompleteListener) {
        mOnOrderCompleteListener = orderCompleteListener;
        return this;
    }

    public OrderHelper setAuthorizationListener(OnAuthorizationListener authorizationListener) {
        mOnAuthorizationListener = authorizationListener;
        return this;
    }

    /**
     * Without a paper no service selection runs, so the service must already be in Result; the
     * Retry button uses this variant.
     */
    public void confirmOrder() {
        confirmOrder(null);
    }

    /**
     * Entry point of an order. Guarded by mProcessing so a double tap starts only one attempt;
     * shows a progress dialog, resolves service and status in the background, then continues in
     * onOrderComplete on the main thread.
     */
    public void confirmOrder(final Newspaper paper) {
        if (mProcessing || mActivity.isFinishing()) { //One confirmation is enough
            return;
        }

        // Set before the task starts so a second call made while the dialog is up is ignored.
        mProcessing = true;

        final ProgressDialog dlg = GApp.sInstance.getUserNotification().showProgressDialog(mActivity, GApp.sInstance.getText(R.string.dlg_processing));
        (new AsyncTask<Void, Void, UserSubscriptionStatus>() {

            @Override
            protected UserSubscriptionStatus doInBackground(Void... voids) {
                // Service selection runs only when a paper is given and no service is set; a paper
                // with exactly one service offers it as the current candidate, otherwise null
                // sends fillServices to its full search. The list and map are throwaway because
                // only Result is kept.
                if (paper != null && mResult.getService() == null) {
                    fillServices(paper, paper.getServices().size() == 1 ? (Service) paper.getServices().get(0) : null,
                            new ArrayList<Service>(), new SparseArray<UserSubscriptionStatus>(), mResult);
                }
                // Status for the chosen service; it may be null, and onOrderComplete treats that
                // as a server failure.
                return PRRequests.getSubscriptionStatus(mResult.getService());
            }

            @Override
            protected void onPostExecute(UserSubscriptionStatus accountInfo) {
                try {
                    // The dialog is dismissed only while the activity is alive, and any exception
                    // from dismissing is printed and ignored so the flow still continues.
                    if (!mActivity.isFinishing())
                        dlg.dismiss();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // The hotzone status is read at this moment and passed on for the trial check.
                onOrderComplete(accountInfo, GApp.sInstance.getHotzoneController().getLastStatus());
            }

        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Decides what follows the status lookup, in this order: missing status or service gives a
     * retry/cancel error dialog; a free paper goes straight to processOrder; a paid trial with
     * credits asks for confirmation; an inactive non-trial subscription shows a notice; everything
     * else goes to processOrder.
     */
    protected void onOrderComplete(UserSubscriptionStatus status, HotzoneController.Status lastHotzoneStatus) {

        boolean free = false;
        // A paper counts as free only if the provider finds it by service id and cid and marks it
        // free; an unknown paper is treated as paid.
        if (mResult != null && mResult.getService() != null) {
            Newspaper paper = GApp.sInstance.getNewspaperProvider().getNewspaper(mResult.getService().getId(), mResult.getCid());
            free = paper != null && paper.isFree();
        }

        // One flag shared by all buttons of the dialog shown below, so only the first click takes
        // effect.
        final NDWrapper<Boolean> flag = new NDWrapper<>(false);

        if (status == null || mResult.getService() == null) {
            if (!mActivity.isFinishing())
                (new AlertDialog.Builder(mActivity))
                        .setTitle(R.string.error_dialog_title)
                        .setMessage(R.string.error_contacting_server)
                        .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                if (flag.value) {
                                    return;
                                }
                                flag.value = true;

                                if (!mActivity.isFinishing()) {
                                    dialog.dismiss();
                                    // mProcessing is cleared first so the guard in confirmOrder
                                    // lets the retry through.
                                    mProcessing = false;
                                    confirmOrder();
                                }
                            }

                        })
                        .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                if (flag.value) {
                                    return;
                                }
                                flag.value = true;

                                if (!mActivity.isFinishing()) {
                                    dialog.dismiss();

                                    // Cancel ends the attempt and reports false to the listener.
                                    mProcessing = false;
                                    if (mOnOrderCompleteListener != null) {
                                        mOnOrderCompleteListener.onOrderComplete(false);
                                    }
                                }
                            }

                        })
                        .show();

        } else if (free) {
            // Free papers skip the trial and subscription checks entirely.
            processOrder();

        } else if (status.getRemainigCredits() > 0 && status.isTrial() && !status.isFreeTrial()
                && lastHotzoneStatus != HotzoneController.Status.Active
                && GApp.sInstance.getAppConfiguration().isShowTrialAlert()) {
            // ask if want to use trial quota
            String message = GApp.sInstance.getString(R.string.subscription_plan) + "\t\t" + GApp.sInstance.getString(R.string.trial_subscription) + "\n\n"
                    + GApp.sInstance.getString(R.string.remaining_credits) + "\t\t" + GApp.sInstance.getString(R.string.remaining_credits_format, status.getRemainigCredits());

            // The message pairs labels with values separated by two tabs, e.g. the plan label
            // followed by the trial name, and the credit label followed by the formatted credit
            // count.
            if (!mActivity.isFinishing())
                (new AlertDialog.Builder(mActivity))
                        .setTitle(GApp.sInstance.getString(R.string.account_status))
                        .setMessage(message)
                        .setCancelable(true)
                        .setPositiveButton(GApp.sInstance.getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                if (flag.value) {
                                    return;
                                }
                                flag.value = true;

                                dialog.dismiss();
                                // Confirming spends trial credit by continuing with the order;
                                // mProcessing stays set.
                                processOrder();
                            }

                        })
                        .setNegativeButton(GApp.sInstance.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                if (flag.value) {
                                    return;
                                }
                                flag.value = true;

                                dialog.dismiss();

                                // Declining ends the attempt as unsuccessful and allows a new
                                // confirmOrder.
                                mProcessing = false;
                                if (mOnOrderCompleteListener != null) {
                                    mOnOrderCompleteListener.onOrderComplete(false);
                                }
                            }
                        })
                        .show();
        } else if (checkInactiveSubscription(status) && !status.isTrial()) {
            // Only non-trial accounts reach this notice; trial accounts that skipped the alert
            // above fall through to processOrder.
            handleInactiveSubscription(flag, status);
        } else {
            // Active subscriptions, and trial accounts not asked above, are ordered directly.
            processOrder();
        }
    }

    /**
     * Any subscription status code other than 1 counts as inactive; protected so subclasses can
     * change the test.
     */
    protected boolean checkInactiveSubscription(UserSubscriptionStatus status) {
        return status.getSubscriptionStatus() != 1;
    }

    /**
     * Shows a single OK dialog that ends the attempt: it clears mProcessing and reports false,
     * guarded by the shared flag. Nothing is shown if the activity is finishing.
     */
    protected void handleInactiveSubscription(final NDWrapper<Boolean> flag, UserSubscriptionStatus account) {
        if (!mActivity.isFinishing()) {
            (new AlertDialog.Builder(mActivity))
                    .setTitle(GApp.sInstance.getString(R.string.account_status))
                    .setMessage(GApp.sInstance.getString(R.string.dlg_inactive_subscription))
                    .setPositiveButton(GApp.sInstance.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            if (flag.value) {
                                return;
                            }
                            flag.value = true;

                            if (!mActivity.isFinishing()) {
                                dialog.dismiss();
                                mProcessing = false;
                                if (mOnOrderCompleteListener != null) {
                                    mOnOrderCompleteListener.onOrderComplete(false);
                                }
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * Shows message with one OK button that reports false. It neither checks isFinishing nor
     * clears mProcessing; onProcessOrderComplete calls it only after clearing mProcessing and
     * checking the activity.
     */
    protected void orderCompleteError(String message, boolean authRequired) {
        (new AlertDialog.Builder(mActivity))
                .setTitle(GApp.sInstance.getString(R.string.error_dialog_title))
                .setMessage(message)
                .setPositiveButton(GApp.sInstance.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (mOnOrderCompleteListener != null) {
                            mOnOrderCompleteListener.onOrderComplete(false);
                        }
                    }

                })
                .show();
    }

    /**
     * Sends the issue request in the background behind a progress dialog and passes the response,
     * or null with any captured ResponseException, to onProcessOrderComplete.
     */
    protected void processOrder() {
        final ProgressDialog dlg = GApp.sInstance.getUserNotification().showProgressDialog(mActivity, GApp.sInstance.getText(R.string.dlg_processing));
        (new AsyncTask<Void, Void, GetIssuesResponse>() {
            // Holds a ResponseException from the request; other exceptions are only printed,
            // leaving both response and exception null.
            public HttpRequestHelper.ResponseException mException;

            @Override
            protected GetIssuesResponse doInBackground(Void... voids) {
                try {
                    GetIssuesResponse getIssuesResponse =
                            PRRequests.requestIssue(mResult.getCid(), mResult.getSelectedDate().date,
                                    mResult.isIncludeSupplements(), mResult.getService(),
                                    mIapData, mResult.isSkipDownload());
                    // Done before the result check so every returned response carries the flag.
                    getIssuesResponse.setOpenOnReady(mOpenOnReady);

                    HashMap<String, String> response = getIssuesResponse.getResponseInfo();
                    // Result code "0" is success: messages for the service are refreshed, then the
                    // task waits for the local copy to become usable.
                    if ("0".equals(response.get("result"))) {
                        GApp.sInstance.getMyLibraryCatalog().getMessages(mResult.getService());

                        // Reads the date through the field directly; it is the same value
                        // getSelectedDate returns.
                        MyLibraryItem localIssue = GApp.sInstance.getMyLibraryCatalog().findItem(mResult.getCid(), mResult.mSelectedDate.date);
                        // Budget of 5000 ms polled every 250 ms, so at most 20 sleeps; the wait
                        // stops early on cancel, on semi-ready, or skips entirely when the item is
                        // not in the library.
                        long waitPeriod = 5 * 1000; // 5 seconds max
                        while (!isCancelled() && localIssue != null && !(localIssue.isSemiReady()) && waitPeriod > 0) {
                            java.lang.Thread.sleep(250);
                            waitPeriod -= 250;
                        }
                    } else {
                        // On any non-zero result the paper title, or an empty string if the paper
                        // is unknown, is added under issue-title so the response carries it into
                        // later handling.
                        Newspaper paper = GApp.sInstance.getNewspaperProvider().getNewspaper(mResult.getService().getId(), mResult.getCid());
                        response.put("issue-title", (paper != null) ? paper.getTitle() : "");
                    }

                    return getIssuesResponse;
                } catch (HttpRequestHelper.ResponseException e) {
                    mException = e;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Reached only after an exception; onProcessOrderComplete uses mException to tell
                // a server error from other failures.
                return null;
            }

            @Override
            protected void onPostExecute(GetIssuesResponse response) {
                try {
                    if (!mActivity.isFinishing()) {
                        dlg.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A finishing activity gets no further dialogs or callbacks from this attempt.
                if (mActivity.isFinishing()) {
                    return;
                }

                onProcessOrderComplete(response, mException);
            }

        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * For device accounts or when no service is set, this falls back to the end-of-trial flow.
     * Otherwise it asks for confirmation with a non-cancelable dialog: Confirm starts
     * processAdditionalPurchase, Cancel clears mProcessing and reports false.
     */
    protected void showPurchaseConfirmationRequiredDialog(String message, final GetIssuesResponse response) {
        if (mResult.getService() == null || mResult.getService().isDeviceAccount()) {
            showEndOfTrialDialog(response);
        } else {

            // Flag shared by both buttons; each also ignores clicks once the activity is
            // finishing.
            final NDWrapper<Boolean> flag = new NDWrapper<>(false);
            // ask if want to purchase this issue
            if (!mActivity.isFinishing())
                (new AlertDialog.Builder(mActivity))
                        .setTitle(GApp.sInstance.getString(R.string.confirmation))
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(GApp.sInstance.getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                if (flag.value || mActivity.isFinishing()) {
                                    return;
                                }
                                flag.value = true;

                                dialog.dismiss();
                                // mProcessing stays set here; processAdditionalPurchase clears it
                                // when its task ends.
                                processAdditionalPurchase();
                            }

                        })
                        .setNegativeButton(GApp.sInstance.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                if (flag.value || mActivity.isFinishing()) {
                                    return;
                                }
                                flag.value = true;

                                dialog.dismiss();
                                mProcessing = false;
                                if (mOnOrderCompleteListener != null) {
                                    mOnOrderCompleteListener.onOrderComplete(false);
                                }
                            }
                        })
                        .show();
        }
    }


    /**
     * Handles a user who cannot order with the current account. Outside the smart edition it first
     * reports false, and if adding accounts is allowed it opens payment options and waits for the
     * bus event instead of a dialog. Otherwise it shows an account dialog whose buttons depend on
     * configuration: sign in and optional sign up, an install link, or only Cancel.
     */
    private void showEndOfTrialDialog(final GetIssuesResponse response) {
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }

        GApp app = GApp.sInstance;
        // mProcessing is cleared only on this non-smart-edition path.
        if (!app.getAppConfiguration().isSmartEdition()) {
            mProcessing = false;
            if (mOnOrderCompleteListener != null) {
                mOnOrderCompleteListener.onOrderComplete(false);
            }
            if (GApp.sInstance.getAppConfiguration().isSdkAllowAddAccount()) {
                // Subscribed before the payment screen starts so its completion event reaches
                // onOrderCompletedEvent.
                subscribeForOrderCompletedEvent();
                mActivity.startActivity(app.getPageController().getPaymentOptions(response));
                return;
            }
        }

        final NDWrapper<Boolean> flag = new NDWrapper<>(false);
        // The authorization text is formatted with the visible service name from resources.
        String message = app.getString(R.string.authorization_text, app.getString(R.string.visible_service_name));

        AlertDialog.Builder builder = (new AlertDialog.Builder(mActivity))
                .setTitle(app.getString(R.string.account_status))
                .setMessage(message)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (flag.value) {
                            return;
                        }
                        flag.value = true;

                        dialog.dismiss();
                        if (mOnOrderCompleteListener != null) {
                            mOnOrderCompleteListener.onOrderComplete(false);
                        }
                    }
                });
        if (app.getAppConfiguration().isSdkAllowAddAccount()) {
            // Sign in reports false for this order, then hands the response to the authorization
            // listener so it can continue after login.
            builder.setPositiveButton(R.string.sing_in, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    if (flag.value) {
                        return;
                    }
                    flag.value = true;

                    dialog.dismiss();
                    if (mOnOrderCompleteListener != null) {
                        mOnOrderCompleteListener.onOrderComplete(false);
                    }
                    if (mOnAuthorizationListener != null) {
                        mOnAuthorizationListener.onAuthorize(response);
                    }
                }
            });
            // Sign up is offered only when registration is not hidden in configuration.
            if (!app.getAppConfiguration().isHideRegister()) {
                builder.setNegativeButton(R.string.sign_up, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (flag.value) {
                            return;
                        }
                        flag.value = true;

                        dialog.dismiss();
                        if (mOnOrderCompleteListener != null) {
                            mOnOrderCompleteListener.onOrderComplete(false);
                        }
                        if (mOnAuthorizationListener != null) {
                            mOnAuthorizationListener.onRegister(response);
                        }
                    }
                });
            }
        } else if (!app.getAppConfiguration().isSdkDisableSuggestInstallPressReader()) {

            builder.setPositiveButton(R.string.install_fullversion, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // Unlike the other buttons, this one neither sets the flag nor notifies the
                    // listener; it only opens the install link from resources with ACTION_VIEW.
                    if (mActivity.isFinishing()) {
                        return;
                    }

                    dialog.dismiss();
                    //redirect to market
                    Intent intent = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse(mActivity.getString(R.string.install_fullversion_link)));
                    mActivity.startActivity(intent);
                }
            }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    if (flag.value) {
                        return;
                    }
                    flag.value = true;

                    dialog.dismiss();
                    if (mOnOrderCompleteListener != null) {
                        mOnOrderCompleteListener.onOrderComplete(false);
                    }
                }
            });
        } else {
            // With no sign-in and no install suggestion, Cancel is the only button.
            builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    if (flag.value) {
                        return;
                    }
                    flag.value = true;

                    dialog.dismiss();
                    if (mOnOrderCompleteListener != null) {
                        mOnOrderCompleteListener.onOrderComplete(false);
                    }
                }
            });
        }
        // The builder is shown only if the activity is still alive at the end.
        if (!mActivity.isFinishing()) {
            builder.show();
        }
    }

    /**
     * Keeps at most one bus subscription: an existing one is dropped before subscribing again.
     * Events are delivered on the main thread to onOrderCompletedEvent.
     */
    private void subscribeForOrderCompletedEvent() {
        if (mOrderCompletedEvent != null) {
            mOrderCompletedEvent.unsubscribe();
        }
        mOrderCompletedEvent = GApp.sInstance.getBus()
                .observerFor(OrderCompleteEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<OrderCompleteEvent>() {
                    @Override
                    public void call(OrderCompleteEvent orderCompleteEvent) {
                        onOrderCompletedEvent(orderCompleteEvent);
                    }
                });
    }

    /**
     * Posted on the app bus when an order finishes elsewhere; onOrderCompletedEvent compares only
     * cid and reports true whatever result holds.
     */
    public static class OrderCompleteEvent {
        public String cid;
        public boolean result;

        public OrderCompleteEvent(String cid, boolean result) {
            this.cid = cid;
            this.result = result;
        }
    }

    /**
     * Requests the confirmed purchase in the background. On success it refreshes messages; on
     * failure it shows an error. In both cases it clears mProcessing and reports the outcome to
     * the listener.
     */
    public void processAdditionalPurchase() {
        (new AsyncTask<Void, Void, Boolean>() {
            // Starts with a generic error text and is handed to the request, so the text shown on
            // failure is whatever the wrapper holds afterwards.
            private final NDWrapper<String> message = new NDWrapper<>(GApp.sInstance.getString(R.string.error_cannot_process_purchase));
            private Throwable error;
            private ProgressDialog progressBar;
            // Set when the request throws NotValidCCException and passed to
            // handleAdditionalPurchaseError.
            private boolean mUpdateCCRequired;

            @Override
            protected void onPreExecute() {
                // The progress dialog is created only for a live activity, so progressBar may be
                // null in onPostExecute.
                if (mActivity != null && !mActivity.isFinishing()) {
                    progressBar = GApp.sInstance.getUserNotification().showProgressDialog(mActivity, GApp.sInstance.getText(R.string.dlg_processing));
                    progressBar.show();
                }
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // Messages are refreshed only after the request reports success.
                    if (requestConfirmedBackIssues(message)) {
                        GApp.sInstance.getMyLibraryCatalog().getMessages(mResult.getService());
                        return true;
                    } else {
                        return false;
                    }
                } catch (NotValidCCException e) {
                    mUpdateCCRequired = true;
                    error = e;
                    return false;
                } catch (Throwable e) {
                    e.printStackTrace();
                    error = e;
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Cleared on every outcome so a new confirmOrder can start.
                mProcessing = false;
                try {
                    if (mActivity != null && !mActivity.isFinishing() && progressBar != null && progressBar.isShowing()) {
                        progressBar.dismiss();
                    }
                } catch (Throwable ignore) {
                }

                // The error dialog is shown before the listener is told false.
                if (!result && mActivity != null && !mActivity.isFinishing()) {
                    handleAdditionalPurchaseError(error, message.value, mUpdateCCRequired);
                }

                if (mOnOrderCompleteListener != null && mActivity != null && !mActivity.isFinishing()) {
                    mOnOrderCompleteListener.onOrderComplete(result);
                }
            }

        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Hook for the confirmed purchase request; it receives the message wrapper so the request can
     * supply the failure text.
     */
    protected boolean requestConfirmedBackIssues(NDWrapper<String> message) {
        return PRRequests.requestConfirmedBackIssue(mResult.getCid(), mResult.getSelectedDate().date,
                mResult.isIncludeSupplements(), message, mResult.getService(), mResult.isSkipDownload());
    }

    /**
     * With no exception the request itself declined, so its message is shown; with an exception a
     * generic retry text is shown instead.
     */
    protected void handleAdditionalPurchaseError(Throwable error, String message, boolean updateCCNeeded) {
        if (error == null) {
            (new AlertDialog.Builder(mActivity))
                    .setTitle(R.string.error_dialog_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.btn_ok, null)
                    .show();
        } else {
            (new AlertDialog.Builder(mActivity))
                    .setTitle(R.string.error_dialog_title)
                    .setMessage(R.string.error_contacting_server_retry)
                    .setPositiveButton(R.string.btn_ok, null)
                    .show();
        }
    }

    /**
     * Interprets the issue response. Code "10" means end of trial, "3" payment needed, "7" access
     * denied with a request-access-result subcode, and any other code success. Branches that
     * return handle their own UI; the rest fall through to the end, where an error dialog is shown
     * whenever mProcessing has been cleared.
     */
    protected void onProcessOrderComplete(GetIssuesResponse response, HttpRequestHelper.ResponseException exception) {
        // Null when the request failed; the branches below separate an exception from an empty
        // response.
        final HashMap<String, String> result = (response == null) ? null : response.getResponseInfo();

        boolean requestAuthorization = false;
        // Default text for the closing error dialog; some branches replace it.
        String errorMessage = GApp.sInstance.getString(R.string.error_ordering_issue);

        AppConfiguration configuration = GApp.sInstance.getAppConfiguration();

        Service selectedService = mResult.getService();
        // A request exception with no response uses the exception message in the error dialog.
        if (result == null && exception != null) {
            errorMessage = exception.getMessage();
            mProcessing = false;
        } else if (result != null && result.get("result") != null) {

            if (result.get("result").equals("10")) {

                // end of trial
                if (selectedService == null || selectedService.isDeviceAccount()) {
                    showEndOfTrialDialog(response);
                } else {
                    // Smart edition: without bundle support the user confirms a purchase at the
                    // formatted price from the response.
                    if (configuration.isSmartEdition()) {
                        if(isBundlesSupport()) {
                            updateSubscriptions();
                        } else {
                            String message = String.format(GApp.sInstance.getString(R.string.dlg_confirm_issue_purchase),
                                    result.get("price-formatted"));

                            showPurchaseConfirmationRequiredDialog(message, response);
                        }
                    }else {
                        // Otherwise the account's plan id, or an empty string when no status is
                        // known, is stored on the response for the payment screen, the listener is
                        // told false, and payment options open.
                        String id = (mResult.getStatus() != null) ? mResult.getStatus().getSubscriptionPlanId() : "";
                        response.setSubscriptionPlanId(id);
                        if (mOnOrderCompleteListener != null) {
                            mOnOrderCompleteListener.onOrderComplete(false);
                        }
                        mProcessing = false;
                        subscribeForOrderCompletedEvent();
                        mActivity.startActivity(GApp.sInstance.getPageController().getPaymentOptions(response));
                    }
                }
                // Every end-of-trial branch returns, so no error dialog follows.
                return;

            } else if (result.get("result").equals("3")) {
                // Payment needed: bundle support hands control to updateSubscriptions.
                if (isBundlesSupport()) {
                    updateSubscriptions();
                    return;
                }

                // With a price the user goes to payment options when adding accounts is allowed,
                // otherwise to the end-of-trial flow.
                if (result.get("price") != null) {
                    mProcessing = false;

                    if (mOnOrderCompleteListener != null) {
                        mOnOrderCompleteListener.onOrderComplete(false);
                    }

                    if (GApp.sInstance.getAppConfiguration().isSdkAllowAddAccount()) {
                        subscribeForOrderCompletedEvent();
                        mActivity.startActivity(GApp.sInstance.getPageController().getPaymentOptions(response));
                    } else {
                        showEndOfTrialDialog(response);
                    }
                    return;
                }
                // Without a price the default error message is shown below.
                mProcessing = false;

            } else if (!result.get("result").equals("7")) {

                // Success: a page view is recorded with the cid inserted in the path.
                GApp.sInstance.getAnalyticsTracker().pageView(String.format("/pressreader/store/order/%s", mResult.getCid()));

                // Iterates over a copy because the matched command is removed from the shared list
                // inside the loop; only the first Alert command is handled.
                LinkedList<HttpRequestHelper.NDCommand> commands = new LinkedList<>(HttpRequestHelper.getCommands());
                boolean foundAlertCommand = false;

                for (final HttpRequestHelper.NDCommand cmd : commands) {
                    if (cmd.Name == HttpRequestHelper.NDCommand.Type.Alert) {
                        foundAlertCommand = true;
                        if (!mActivity.isFinishing()) {
                            (new AlertDialog.Builder(mActivity))
                                    .setMessage(cmd.Data)
                                    .setCancelable(true)
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                        public void onCancel(DialogInterface dialog) {
                                            if (mOnOrderCompleteListener != null) {
                                                mOnOrderCompleteListener.onOrderComplete(true);
                                            }
                                        }

                                    })
                                    .setPositiveButton(GApp.sInstance.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int id) {
                                            if (mOnOrderCompleteListener != null) {
                                                mOnOrderCompleteListener.onOrderComplete(true);
                                            }
                                        }

                                    })
                                    .show();
                        }
                        // The alert is consumed so it is not shown again, whether or not the
                        // activity was alive to show it.
                        HttpRequestHelper.getCommands().remove(cmd);
                        break;
                    }
                }

                // With no alert pending, success is reported at once; with an alert, OK or cancel
                // reports it.
                if (!foundAlertCommand && mOnOrderCompleteListener != null) {
                    mOnOrderCompleteListener.onOrderComplete(true);
                }

            } else {
                // Access denied for a device account leads to the end-of-trial flow.
                if (mResult.getService().isDeviceAccount()) {
                    showEndOfTrialDialog(response);
                    return;
                } else {
                    String requestAccessResult = result.get("request-access-result");
                    // Missing subcode: logged and the default error shown, unless bundle support
                    // applies and the description is SubscriptionNotValid.
                    if (requestAccessResult == null) {
                        Timber.e(TAG, "Unable to get request-access-result for " + mResult.getCid() + " " + mResult.getSelectedDate());
                        mProcessing = false;

                        String errorType = result.get("result-description");
                        if (isBundlesSupport() && errorType.equals("SubscriptionNotValid")) {
                            updateSubscriptions();
                            return;
                        }
                    } else if (requestAccessResult.equals("102")) {
                        requestAuthorization = true;
                        errorMessage = GApp.sInstance.getString(R.string.error_request_access_result_102);
                        mProcessing = false;

                    } else if (requestAccessResult.equals("202") && isBundlesSupport()) {
                        updateSubscriptions();
                        return;

                    } else if (requestAccessResult.equals("103")) {
                        if (result.get("price") != null) {
                            String priceFormatted = result.get("price-formatted");
                            if (priceFormatted == null) {
                                // Fallback price text with two decimals in the default locale,
                                // e.g. "4.5" becomes "4.50".
                                priceFormatted = String.format("%.2f", Float.parseFloat(result.get("price")));
                            }

                            String message = String.format(GApp.sInstance.getString(R.string.dlg_confirm_archived_issue_purchase), priceFormatted);

                            showPurchaseConfirmationRequiredDialog(message, response);
                            return;
                        }
                        mProcessing = false;

                    } else {
                        // Any other code: the server's full description is used if present, then
                        // known codes replace it with localized text.
                        Timber.e(TAG, "Request-access-result " + requestAccessResult + " when retrieving " + mResult.getCid() + " " + mResult.getSelectedDate());
                        mProcessing = false;

                        if (result.containsKey("result-full-description")) {
                            errorMessage = result.get("result-full-description");
                        }

                        if (requestAccessResult.equals("401")) {
                            errorMessage = GApp.sInstance.getString(R.string.error_request_access_result_401);
                        } else if (requestAccessResult.equals("410")) {
                            errorMessage = GApp.sInstance.getString(R.string.error_request_access_result_410);
                        } else if (requestAccessResult.equals("411")) {
                            errorMessage = GApp.sInstance.getString(R.string.error_request_access_result_411);
                        } else if (requestAccessResult.equals("420")) {
                            errorMessage = GApp.sInstance.getString(R.string.error_request_access_result_420);
                        } else if (requestAccessResult.equals("450")) {
                            errorMessage = GApp.sInstance.getString(R.string.error_request_access_result_450);
                        } else if (requestAccessResult.equals("451")) {
                            errorMessage = GApp.sInstance.getString(R.string.error_request_access_result_451);
                        }
                    }
                }
            }

        } else {
            // A response without a result field, or a null response without exception, gets the
            // default error.
            Timber.e(TAG, "Unable to retrieve issue " + mResult.getCid() + " " + mResult.getSelectedDate());
            mProcessing = false;
        }

        // Branches that keep mProcessing set and do not return, such as success, show no error
        // dialog.
        if (!mProcessing && !mActivity.isFinishing()) {
            orderCompleteError(errorMessage, requestAuthorization);
        }
    }

    /**
     * The base class has no bundle support, so every branch guarded by this stays inactive unless
     * a subclass returns true.
     */
    protected boolean isBundlesSupport() {
        return false;
    }

    /**
     * Empty here; a subclass enabling bundle support takes over the flow on those branches.
     */
    protected void updateSubscriptions() {
    }

    /**
     * Same effect as setIncludeSupplements, without chaining.
     */
    public void includeSupplements(boolean include) {
        mResult.setIncludeSupplements(include);
    }

    public Result getResult() {
        return mResult;
    }

    /**
     * Unsubscribes from the bus and drops the listener, so later events and dialog callbacks stop
     * at their null checks.
     */
    public void onDestroy() {
        if (mOrderCompletedEvent != null) {
            mOrderCompletedEvent.unsubscribe();
        }
        mOnOrderCompleteListener = null;
    }

    public void setSkipDownload(boolean value) {
        mResult.setSkipDownload(value);
    }

    /**
     * Builds an Observable that, on each subscription and on the subscriber's thread, sends a
     * manage-favorites request and updates the local favorite state. It emits once with the
     * paper's favorite flag afterwards and never calls onCompleted or onError. Any failure is
     * printed, and the current stored state is still emitted.
     */
    public static Observable<Boolean> setFavorite(final String cid, final Service service, final boolean favorite){
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    StringBuilder body = new StringBuilder();
                    body.append("<CID>").append(cid).append("</CID>");
                    body.append("<add-favorites>").append(favorite ? "1" : "0").append("</add-favorites>");
                    HttpRequestHelper httpHelper = new HttpRequestHelper("manage-favorites");
                    httpHelper.setRequestBody(body.toString());

                    // Registered before sendRequest so that each cid element parsed from the
                    // response marks that paper as a favorite for the service.
                    httpHelper.getResponseElement().getChild("cid").setEndTextElementListener(new EndTextElementListener() {

                        public void end(String body) {
                            GApp.sInstance.getNewspaperProvider().updateFavorite(body, service, true);
                        }
                    });
                    httpHelper.sendRequest(service);

                    // The requested state is applied locally only if sendRequest did not throw.
                    GApp.sInstance.getNewspaperProvider().updateFavorite(cid, service, favorite);
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // The paper is looked up by cid alone, so an unknown cid emits false.
                Newspaper updatedNewspaper = GApp.sInstance.getNewspaperProvider().getNewspaper(cid);
                subscriber.onNext(updatedNewspaper != null ? updatedNewspaper.isFavorite() : false);
            }
        });

    }

    /**
     * Synchronized against concurrent bus deliveries; events for another cid, or after onDestroy
     * cleared the listener, are ignored.
     */
    public synchronized void onOrderCompletedEvent(OrderCompleteEvent orderCompleteEvent) {
        if (mOnOrderCompleteListener == null || !mResult.getCid().equals(orderCompleteEvent.cid)) {
            return;
        }
        mOnOrderCompleteListener.onOrderComplete(true);
    }

    public interface OnOrderCompleteListener {
        /**
         * Receives false when an attempt is cancelled or fails, and true on success paths, after
         * alert commands, or after a matching completion event.
         */
        void onOrderComplete(boolean authorizationComplete);
    }

    /**
     * Called from the end-of-trial dialog with the issue response, so sign-in or sign-up can
     * resume the order.
     */
    public interface OnAuthorizationListener {
        void onAuthorize(GetIssuesResponse response);

        void onRegister(GetIssuesResponse response);
    }

}
