/*
 * Orders one newspaper issue and, when asked, holds the caller's completion callback until that
 * issue's download reaches a usable state. The cid-and-date entry point looks up the newspaper
 * asynchronously and passes it to the Newspaper-and-Date overload. That overload configures an
 * OrderHelper from GApp, wires the authorization and completion listeners, and starts either an
 * additional purchase or a plain order confirmation. Completion flows into proceedOnComplete. It
 * either notifies at once, or subscribes to download events and lets onDownloadComplete notify
 * once the matching item is semi-ready. The pending listener, order result, progress dialog and
 * subscriptions are instance fields, so one instance tracks one pending download at a time.
 * onDestroy cancels all of them and drops the listener.
 */
package com.evsanor.pressreader.android.mylibrary;

import android.app.ProgressDialog;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.OrderHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItemDownloader;
import com.evsanor.pressreader.android.iap.IapData;
import com.evsanor.pressreader.android.iap.Inventory;

import java.text.SimpleDateFormat;
import java.util.Date;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public final class OrderHelper2 {
    /**
     * Shown while proceedOnComplete waits for a download; it is not created for a paused item and
     * is dismissed on completion, on a download-event error or in onDestroy.
     */
    private ProgressDialog mProgressBar;

    /**
     * Download-event stream for the order being waited on; it is replaced by each new waiting
     * order and nulled after the matching event or an error.
     */
    private Subscription mDownloadEventSubscription;
    /**
     * Listener and result (mResult below) are saved by proceedOnComplete for onDownloadComplete to
     * match events against; onDestroy nulls the listener so no deferred callback fires afterwards.
     */
    private OrderHelper.OnOrderCompleteListener mOnOrderCompleteListener;
    /**
     * Each call to the Newspaper overload replaces this, and the completion callback reads
     * getResult from this field when it runs.
     */
    private OrderHelper orderHelper;

    private OrderHelper.Result mResult;
    private CompositeSubscription mRxSubscription;

    /**
     * This method is part of Orderhelper which simplifies order process and
     * doesn't require from client code anything except context, id of cid and
     * issue date
     *
     * @param cid    cid of the newspaper
     * @param date   String, representation of date in format yyyyMMdd (dashes are ignored)
     */
    public void orderNewspaper(final BaseActivity context, final String cid,
                               final String date,
                               final Inventory.InventoryItem iapData,
                               final Service service,
                               final boolean includeSupplements,
                               final boolean waitForReady,
                               final boolean isConfirmedPayment,
                               final boolean isSkipDownload,
                               OrderHelper.OnOrderCompleteListener onOrderCompleteListener) {

        // The lookup runs on an io thread and the callback on the main thread. A null newspaper
        // ends the flow silently, so the listener is never called then, and lookup errors are only
        // printed.
        Subscription subscription = GApp.sInstance.getNewspaperProvider().getNewspaperObs(cid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Newspaper>() {
                    @Override
                    public void call(Newspaper newspaper) {
                        if (newspaper != null) {

                            Date latestDate = newspaper.latestIssueDate;

                            // Dashes are removed so that both yyyy-MM-dd and yyyyMMdd input parse.
                            // If anything throws, including replace on a null date, the
                            // newspaper's latest issue date is used instead.
                            try {
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                                String latestDateStr = date.replace("-", "");
                                latestDate = dateFormat.parse(latestDateStr);
                            } catch (Exception e) {
                            }

                            orderNewspaper(context,
                                    newspaper,
                                    latestDate,
                                    iapData,
                                    service,
                                    includeSupplements,
                                    waitForReady,
                                    isConfirmedPayment,
                                    isSkipDownload,
                                    onOrderCompleteListener);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });

        // Lookups from every call are held here, so onDestroy cancels all of them.
        if (mRxSubscription == null || mRxSubscription.isUnsubscribed()) {
            mRxSubscription = new CompositeSubscription();
        }
        mRxSubscription.add(subscription);
    }

    /**
     * Orders the given issue of the newspaper.
     */
    public void orderNewspaper(final BaseActivity context, final Newspaper newspaper,
                               final Date issueDate,
                               @Nullable final Inventory.InventoryItem iapData,
                               final Service service,
                               final boolean includeSupplements,
                               final boolean waitForReady,
                               final boolean isConfirmedPayment,
                               final boolean isSkipDownload,
                               final OrderHelper.OnOrderCompleteListener onOrderCompleteListener) {
        // Each order reconfigures the helper: the issue and service, supplements, whether to open
        // the issue when ready, and whether to skip the download.
        orderHelper = GApp.sInstance.getOrderHelper(context);
        orderHelper.setIssue(newspaper.getCid(), issueDate, service);
        orderHelper.includeSupplements(includeSupplements);
        orderHelper.setOpenOnReady(waitForReady);
        orderHelper.setSkipDownload(isSkipDownload);

        // Purchase data is attached only when a store item was passed; its presence also decides
        // the branch at the end of this method.
        if (iapData != null) {
            orderHelper.setIapData(new IapData(iapData.getProductId(), iapData.getPurchaseToken()));
        }
        // When the order needs sign-up or sign-in, the matching screen is started from the
        // caller's activity with the issues response.
        orderHelper.setAuthorizationListener(new OrderHelper.OnAuthorizationListener() {
            @Override
            public void onRegister(GetIssuesResponse getIssuesResponse) {
                context.startActivity(GApp.sInstance.getPageController()
                        .getRegistration(getIssuesResponse));
            }

            @Override
            public void onAuthorize(GetIssuesResponse getIssuesResponse) {
                context.startActivity(GApp.sInstance.getPageController()
                        .getAuthorization(getIssuesResponse));
            }
        });
        orderHelper.setOrderCompleteListener(new OrderHelper.OnOrderCompleteListener() {
            @Override
            public void onOrderComplete(boolean result) {
                // On success the large-file dialog gates the rest, and its runnable decides
                // whether to wait for the download. Example: waitForReady is true, but network
                // settings require pausing. The library item is paused and withDownloading becomes
                // false, so the listener is told true at once.
                if (result) {
                    context.showLargeFileDownloadDialog(new Runnable() {
                        @Override
                        public void run() {
                            boolean withDownloading = waitForReady;
                            if (NetworkConnectionManager.needPauseItemDueNetworkSettings()) {
                                MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog()
                                        .findItem(newspaper.getCid(), issueDate);
                                if (item != null) {
                                    item.pauseDownloading();
                                }
                                withDownloading = false;
                            }

                            proceedOnComplete(
                                    context,
                                    onOrderCompleteListener, result, withDownloading,
                                    orderHelper.getResult());
                        }
                    });
                } else {
                    // A failed order skips the dialog; proceedOnComplete then reports false
                    // straight away, because it only waits when the result is true.
                    proceedOnComplete(
                            context,
                            onOrderCompleteListener, result, waitForReady,
                            orderHelper.getResult());
                }

            }
        });
        // A confirmed payment without store data goes through processAdditionalPurchase; every
        // other combination, including one with purchase data, confirms the order for the
        // newspaper.
        if (isConfirmedPayment && iapData == null) {
            orderHelper.processAdditionalPurchase();
        } else {
            orderHelper.confirmOrder(newspaper);
        }
    }

    /**
     * Reports the outcome now, or defers it until the ordered item's download sends a semi-ready
     * event. It defers only when both result and withDownloading are true and the catalog holds a
     * not-yet-ready item for the result's cid and date. A missing item or a ready one falls
     * through to an immediate callback.
     */
    private void proceedOnComplete(final BaseActivity context,
                                   final OrderHelper.OnOrderCompleteListener onOrderCompleteListener,
                                   final boolean result, final boolean withDownloading,
                                   final OrderHelper.Result orderResult) {
        // check is order was successful and is need to download issue
        if (withDownloading && result) {
            MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog()
                    .findItem(orderResult.getCid(), orderResult.getSelectedDate().date);

            if (item != null && !item.isReady()) {
                // A paused item gets no progress dialog, but the callback is still deferred until
                // its event arrives.
                if (!item.isPaused()) {
                    mProgressBar = GApp.sInstance.getUserNotification().showProgressDialog(
                            context, GApp.sInstance.getText(R.string.dlg_processing)
                    );
                    mProgressBar.show();
                }

                // Only one download-event subscription is kept, so an earlier waiting order stops
                // receiving events, and its saved listener is replaced below.
                if (mDownloadEventSubscription != null) {
                    mDownloadEventSubscription.unsubscribe();
                }
                mDownloadEventSubscription = MyLibraryItemDownloader.createDownloadEventObs()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                new Action1<MyLibraryItemDownloader.DownloadEvent>() {
                                    @Override
                                    public void call(MyLibraryItemDownloader.DownloadEvent event) {
                                        onDownloadComplete(event);
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        // On a stream error the order result is reported as it
                                        // was, unless the activity is finishing.
                                        dismissProgressDialog();
                                        mDownloadEventSubscription = null;
                                        if (onOrderCompleteListener != null
                                                && !context.isFinishing()) {
                                            onOrderCompleteListener.onOrderComplete(result);
                                        }
                                    }
                                });

                // Saved only on the waiting path; onDownloadComplete compares every event's item
                // with this result.
                mOnOrderCompleteListener = onOrderCompleteListener;
                mResult = orderResult;
                return; // needs to wait for the result from listener
            }
        }

        if (onOrderCompleteListener != null) {
            onOrderCompleteListener.onOrderComplete(result);
        }
    }

    /**
     * Cancels the download wait, the helper and every pending newspaper lookup, and nulls the
     * listener so onDownloadComplete can no longer call it.
     */
    public void onDestroy() {
        if (mDownloadEventSubscription != null) {
            mDownloadEventSubscription.unsubscribe();
        }
        mOnOrderCompleteListener = null;

        if (orderHelper != null) {
            orderHelper.onDestroy();
        }

        if (mRxSubscription != null) {
            mRxSubscription.unsubscribe();
        }

        this.dismissProgressDialog();
    }

    /**
     * Any failure from dismiss is swallowed, so the cleanup paths that call this cannot throw from
     * here.
     */
    private void dismissProgressDialog() {
        if (mProgressBar != null && mProgressBar.isShowing()) {
            try {
                mProgressBar.dismiss();
            } catch (Throwable ex) {
            }
        }
    }

    /**
     * Events for items that are not yet semi-ready are ignored and the subscription stays open. A
     * semi-ready event counts only if its cid and issue date equal the saved result's. The
     * listener, if still set, is then told true and the dialog is closed, and the subscription
     * ends so later events are not handled.
     */
    private synchronized void onDownloadComplete(MyLibraryItemDownloader.DownloadEvent e) {
        if (!e.item.isSemiReady()) {
            return;
        }

        if (mResult != null
                && !TextUtils.isEmpty(mResult.getCid())
                && mResult.getSelectedDate().date != null
                && mResult.getCid().equals(e.item.getCid())
                && e.item.getIssueDate().equals(mResult.getSelectedDate().date)) {

            if (mOnOrderCompleteListener != null) {
                mOnOrderCompleteListener.onOrderComplete(true);
                dismissProgressDialog();
            }

            if (mDownloadEventSubscription != null) {
                mDownloadEventSubscription.unsubscribe();
                mDownloadEventSubscription = null;
            }
        }
    }

}
