/*
 * Drives the My Library screen's actions: opening, ordering, deleting and pausing issues, and
 * managing the edit-mode action bar. The full constructor binds the download service and
 * subscribes to two catalog events on the app bus, handling both on the main thread through
 * handleChange. onDestroy must be called to unsubscribe, unbind and release the order helper.
 * Opening goes through openNewspaper. It uses a stored catalog item when one exists, and otherwise
 * fetches the newspaper and orders it. tryOpenLibraryItem and openMyLibraryItemInternal then start
 * the reader for a result. handleChange and notifyDataSetChanged have empty bodies here, so any
 * list refresh happens only where a subclass overrides them.
 */
package com.evsanor.pressreader.android.mylibrary;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.collection.LruCache;

import com.evsanor.pressreader.android.BaseActivity;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.OrderHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.downloading.DownloadServiceHelper;
import com.evsanor.pressreader.android.core.downloading.DownloadTask;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.logger.Timber;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryCatalog;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.utils.FileUtil;
import com.evsanor.pressreader.android.localstore.NewspaperItemViewDownloadInterface;
import com.evsanor.pressreader.android.view.ViewUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class MyLibraryController implements MyLibraryLayout.MyLibraryListener {
    /**
     * Click kinds passed to itemClick. CLICK_DATE opens the order screen and CLICK_PAUSE toggles
     * pausing when the item allows it. Any other value, such as CLICK_THUMBNAIL, opens the issue.
     */
    public static final int CLICK_THUMBNAIL = 0;
    public static final int CLICK_DATE = 1;
    public static final int CLICK_PAUSE = 2;

    /**
     * Request code under which startNewspaperView launches the reader, so the host activity can
     * recognise the reader's result.
     */
    public static final int NEWSPAPER_VIEW_REQUEST_CODE = 1;

    /**
     * Tint for edit-toolbar icons whose action is disabled; it is read once from app resources
     * when the class loads.
     */
    private static int mIconDisabled = GApp.sInstance.getResources().getColor(R.color.menu_list_item_text_disabled);

    private BaseActivity mContext;

    private EditMenu mEditMenu;
    private boolean mEditMode;

    private ImageLoaderManager mImageLoaderManager;

    /**
     * Holds at most 20 bitmaps, because androidx LruCache counts each entry as size 1 unless
     * sizeOf is overridden.
     */
    private LruCache<String, Bitmap> mImageCache;
    private OnDownloadProgressListener mOnDownloadProgressListener;
    private DownloadServiceHelper mDownloadServiceHelper;
    /**
     * Both bus subscriptions are created only by the full constructor and are released in
     * onDestroy.
     */
    private Subscription mDownloadedObserver;
    private Subscription mDownloadedObserverUpdate;
    /**
     * Kept after an order is placed so that onDestroy can release it.
     */
    private OrderHelper2 mOrderHelper;

    public MyLibraryController(BaseActivity context) {
        mContext = context;
        mImageLoaderManager = new ImageLoaderManager("My Library");
        mImageCache = new LruCache<>(20);

        mDownloadServiceHelper = new DownloadServiceHelper(context);
        mOnDownloadProgressListener = new OnDownloadProgressListener();
        mDownloadServiceHelper.setOnDownloadProgressListener(mOnDownloadProgressListener);
        mDownloadServiceHelper.bindService();

        // MylibraryUpdateEvent calls handleChange(true) and MyLibraryEvent calls
        // handleChange(false), both on the main thread. Exceptions from the handler are caught and
        // printed, because in RxJava an exception thrown from onNext would end the subscription.
        mDownloadedObserverUpdate = GApp.sInstance.getBus().observerFor(MyLibraryCatalog.MylibraryUpdateEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mylibraryUpdateEvent -> {
                    try {
                        handleChange(true);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }, throwable -> Timber.e("MyLibraryController", throwable));

        mDownloadedObserver = GApp.sInstance.getBus().observerFor(MyLibraryCatalog.MyLibraryEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(myLibraryEvent -> {
                    try {
                        handleChange(false);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                , throwable -> Timber.e("MyLibraryController", throwable));
    }

    /**
     * Leaves every field at its default; only createLightWeightController uses it.
     */
    private MyLibraryController() {
    }

    /**
     * Builds a controller with only mContext set. It has no download service binding, no bus
     * subscriptions and no image loader, so getImageLoader and getCache return null. onDestroy's
     * null checks still let it be destroyed.
     */
    public static MyLibraryController createLightWeightController(BaseActivity context) {
        MyLibraryController controller = new MyLibraryController();
        controller.mContext = context;

        return controller;
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
    }

    public LruCache<String, Bitmap> getCache() {
        return mImageCache;
    }

    public ImageLoaderManager getImageLoader() {
        return mImageLoaderManager;
    }

    /**
     * Does nothing unless setActionMode supplied an active action mode. Example: three selected
     * issues whose sizes sum to S give the title "3 / " followed by FileUtil.formatBytes(S). An
     * empty selection clears the title by passing null.
     */
    public void updateEditToolbar(List<MyLibraryGroup> selectedItems, List<MyLibraryGroup> items) {
        if (mEditMenu == null || mEditMenu.mActionMode == null)
            return;

        updateEditToolbarIcons(selectedItems, items);
        long size = 0;
        for (MyLibraryGroup item : selectedItems) {
            size += item.item.getSize();
        }
        String title = selectedItems.isEmpty() ? null :
                String.format("%d / %s", selectedItems.size(), FileUtil.formatBytes(size));
        mEditMenu.mActionMode.setTitle(title);
    }

    /**
     * Delete and lock are disabled when every selected item is already protected from cleanup.
     * That includes an empty selection, where 0 locked equals 0 selected. The items list is not
     * read, and the unlock, all and none icons keep the tint setActionMode gave them.
     */
    public void updateEditToolbarIcons(List<MyLibraryGroup> selectedItems, List<MyLibraryGroup> items) {
        if (mEditMenu == null) return;

        List<MyLibraryGroup> locked = new ArrayList<>();
        for (MyLibraryGroup item : selectedItems) {
            if (item.item.isPreventCleanup())
                locked.add(item);
        }

        if (locked.size() == selectedItems.size()) {
            mEditMenu.mDelete.setIcon(R.drawable.i_e_delete);
            ViewUtils.multiplyMenuIconWithColor(mEditMenu.mDelete, mIconDisabled);
            mEditMenu.mDelete.setEnabled(false);

            ViewUtils.multiplyMenuIconWithColor(mEditMenu.mLock, mIconDisabled);
            mEditMenu.mLock.setEnabled(false);

        } else {
            mEditMenu.mDelete.setIcon(R.drawable.i_e_delete_red);
            mEditMenu.mDelete.setEnabled(true);

            ViewUtils.multiplyMenuIconWithColor(mEditMenu.mLock, -0x1000000);
            mEditMenu.mLock.setEnabled(true);
        }

    }

    /**
     * Passing null clears the edit menu. Otherwise the menu must contain all five edit-toolbar
     * item ids, and every icon starts with the same enabled tint that updateEditToolbarIcons
     * restores.
     */
    public void setActionMode(ActionMode actionMode, Menu menu) {
        mEditMenu = null;
        if (actionMode != null) {
            mEditMenu = new EditMenu();
            mEditMenu.mActionMode = actionMode;
            mEditMenu.mLock = menu.findItem(R.id.my_library_edit_toolbar_lock);
            mEditMenu.mUnLock = menu.findItem(R.id.my_library_edit_toolbar_unlock);
            mEditMenu.mAll = menu.findItem(R.id.my_library_edit_toolbar_all);
            mEditMenu.mNone = menu.findItem(R.id.my_library_edit_toolbar_none);
            mEditMenu.mDelete = menu.findItem(R.id.my_library_edit_toolbar_delete);

            ViewUtils.multiplyMenuIconWithColor(mEditMenu.mLock, -0x1000000);
            ViewUtils.multiplyMenuIconWithColor(mEditMenu.mUnLock, -0x1000000);
            ViewUtils.multiplyMenuIconWithColor(mEditMenu.mAll, -0x1000000);
            ViewUtils.multiplyMenuIconWithColor(mEditMenu.mNone, -0x1000000);
            ViewUtils.multiplyMenuIconWithColor(mEditMenu.mDelete, -0x1000000);
        }
    }

    public ActionMode getActionMode() {
        return mEditMenu != null ? mEditMenu.mActionMode : null;
    }

    /**
     * Finishes the action mode, if any, and drops the menu references so that later toolbar
     * updates return early.
     */
    public void finishEditMode() {
        if (getActionMode() != null) {
            getActionMode().finish();
        }

        mEditMenu = null;
    }

    @Override
    public void addDownloadState(MyLibraryGroup myLibraryGroup, NewspaperItemViewDownloadInterface view) {
        // Only items whose needShowDownloadProgress(true) is true have their view registered for
        // progress callbacks.
        if (myLibraryGroup == null || myLibraryGroup.item == null) {
            return;
        }

        if (!myLibraryGroup.item.needShowDownloadProgress(true)) {
            return;
        }

        mOnDownloadProgressListener.addDownloadState(myLibraryGroup, view);
    }

    @Override
    public void onDatasetChanged(boolean hasItems) {
    }

    /**
     * Shows a modal progress dialog, runs item.delete() on the shared thread pool, then dismisses
     * the dialog on the main thread. The dismiss is skipped when the activity is finishing or the
     * dialog is no longer showing, so a closing window is not touched.
     */
    public void delete(MyLibraryItem item) {
        ProgressDialog dialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.dlg_processing));
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                item.delete();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (!mContext.isFinishing() && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void openItem(MyLibraryGroup item) {
        openNewspaper(NewspaperInfo.fromMyLibraryItem(item.item), true);
    }

    /**
     * enable only matters while the item is downloading: true pauses it, false leaves it running.
     * A non-downloading item goes through the large-file dialog. Its runnable pauses the item if
     * network settings require that, and otherwise resumes it and resets the download toast. The
     * list refreshes at once, and again when the runnable runs.
     */
    @Override
    public void pauseChange(MyLibraryItem item, boolean enable) {
        if (item.isDownloading()) {
            if (enable) {
                item.pauseDownloading();
            }
        } else {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (NetworkConnectionManager.needPauseItemDueNetworkSettings()) {
                        item.pauseDownloading();
                    } else {
                        item.resumeDownloading();
                        DownloadTask.resetToast();
                    }
                    notifyDataSetChanged();
                }
            };
            mContext.showLargeFileDownloadDialog(runnable);
        }

        notifyDataSetChanged();
    }

    /**
     * Opens an issue that is already stored; a missing, virtual or advice item is ignored and
     * nothing is ordered.
     */
    public void openNewspaper(String cid, Date date) {
        MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().findItem(cid, date);
        if (item != null && !item.isVirtual() && !item.isAdvice()) {
            NewspaperInfo newspaperInfo = new NewspaperInfo();
            newspaperInfo.cid = cid;
            newspaperInfo.date = date;
            tryOpenLibraryItem(newspaperInfo, item);
        }
    }

    public void openNewspaper(final NewspaperInfo newspaperInfo, boolean orderInboxIfNeed) {
        openNewspaper(newspaperInfo, orderInboxIfNeed, false);
    }

    /**
     * An existing real, non-advice item opens straight away. Otherwise the newspaper is fetched on
     * the io scheduler and ordered on the main thread, and a null date is replaced by the latest
     * issue date. After ordering, the reader opens only when the listener reports showAlert and
     * orderInboxIfNeed was set.
     */
    public void openNewspaper(final NewspaperInfo newspaperInfo, boolean orderInboxIfNeed, boolean withSupplements) {
        MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().findItem(newspaperInfo.cid, newspaperInfo.date);
        if (item != null) {
            // The advice download flag is cleared on every open through this method, before the
            // checks below run.
            item.setDownloadAsAdvice(false);
        }

        if (item != null && !item.isVirtual() && !item.isAdvice()) {
            tryOpenLibraryItem(newspaperInfo, item);
        } else {
            GApp.sInstance.getNewspaperProvider().getNewspaperObs(newspaperInfo.cid)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Newspaper>() {
                        @Override
                        public void call(Newspaper newspaper) {
                            if (newspaper != null) {
                                // This changes the caller's NewspaperInfo, so
                                // openMyLibraryItemInternal later looks up the same date that was
                                // ordered.
                                newspaperInfo.date = newspaperInfo.date == null ? newspaper.latestIssueDate : newspaperInfo.date;
                                mOrderHelper = GApp.sInstance.getOrderService();
                                mOrderHelper.orderNewspaper(
                                        mContext,
                                        newspaper,
                                        newspaperInfo.date,
                                        null,
                                        ServiceManager.getByName(newspaperInfo.serviceName),
                                        withSupplements,
                                        orderInboxIfNeed,
                                        false,
                                        false,
                                        new OrderHelper.OnOrderCompleteListener() {
                                            @Override
                                            public void onOrderComplete(boolean showAlert) {
                                                if (showAlert && orderInboxIfNeed) {
                                                    openMyLibraryItemInternal(newspaperInfo);
                                                }
                                            }
                                        });
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    });
        }
    }

    /**
     * When the issue is not fully downloaded and network settings call for pausing, opening waits
     * for the user's choice in the large-file dialog. Otherwise the issue opens at once.
     */
    private void tryOpenLibraryItem(final NewspaperInfo newspaperInfo, final MyLibraryItem item) {
        if (!item.isReady() && mContext instanceof BaseActivity &&
                NetworkConnectionManager.needPauseItemDueNetworkSettings()) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    openMyLibraryItemInternal(newspaperInfo);
                }
            };
            mContext.showLargeFileDownloadDialog(runnable);
        } else {
            openMyLibraryItemInternal(newspaperInfo);
        }
    }

    /**
     * Reads the item from the catalog again, since after an order it may only now exist. Nothing
     * happens unless the item is at least semi-ready.
     */
    private void openMyLibraryItemInternal(NewspaperInfo newspaperInfo) {
        if (newspaperInfo == null) return;

        MyLibraryItem item = GApp.sInstance.getMyLibraryCatalog().findItem(newspaperInfo.cid, newspaperInfo.date);
        if (item != null && item.isSemiReady()) {
            // Even after the dialog, a not-ready item is not opened while network settings still
            // require pausing.
            if (!item.isReady() && NetworkConnectionManager.needPauseItemDueNetworkSettings())
                return;

            // A paused partial download is resumed so that it keeps going while the reader is
            // open.
            if (!item.isReady()) {
                if (item.isPaused()) {
                    item.resumeDownloading();
                    DownloadTask.resetToast();
                }
            }

            notifyDataSetChanged();

            Intent newspaperView = GApp.sInstance.getPageController().getNewspaperView(item);
            if (!TextUtils.isEmpty(newspaperInfo.articleId)) {
                newspaperView.putExtra("article_id", newspaperInfo.articleId);
            }
            // Only a positive page number is passed, as text: 5 becomes "5", while 0 adds no
            // extra.
            if (newspaperInfo.pageNumber > 0) {
                newspaperView.putExtra("page_number", String.valueOf(newspaperInfo.pageNumber));
            }

            startNewspaperView(newspaperView);
        }
    }

    /**
     * Starts the reader and expects its result back under NEWSPAPER_VIEW_REQUEST_CODE.
     */
    protected void startNewspaperView(Intent newspaperView) {
        mContext.startActivityForResult(newspaperView, NEWSPAPER_VIEW_REQUEST_CODE);
    }

    @Override
    public void openMore(MyLibraryFilterAdapter.Item item) {

    }

    /**
     * Stops both bus subscriptions. It detaches the progress listener before unbinding the
     * download service, and releases the order helper if an order was placed. Setting the helper
     * to null makes a repeated call skip the unbind.
     */
    public void onDestroy() {
        if (mDownloadedObserver != null) {
            mDownloadedObserver.unsubscribe();
        }
        if (mDownloadedObserverUpdate != null) {
            mDownloadedObserverUpdate.unsubscribe();
        }

        if (mDownloadServiceHelper != null) {
            mDownloadServiceHelper.removeOnDownloadProgressListener();
            mDownloadServiceHelper.unbindService();
            mDownloadServiceHelper = null;
        }

        if (mOrderHelper != null) {
            mOrderHelper.onDestroy();
        }
    }

    /**
     * A service is preselected only when the filter has exactly one; with zero or several
     * services, none is passed. The date is passed as yyyy-MM-dd text, and only in the Recently
     * and LinkedServiceWithDates filter modes.
     */
    public void openOrder(NewspaperFilter filter, String cid, Date date) {
        Service service = null;
        if (filter != null && filter.getServices().size() == 1) {
            service = filter.getServices().get(0);
        }

        Intent intent = GApp.sInstance.getPageController().getNewOrder(cid);
        if (service != null) {
            intent.putExtra("service_name", service.getName());
        }
        if (date != null && filter != null && (NewspaperFilter.Mode.Recently.equals(filter.mode)
                || NewspaperFilter.Mode.LinkedServiceWithDates.equals(filter.mode))) {
            String strDate = new SimpleDateFormat("yyyy-MM-dd")
                    .format(date);
            intent.putExtra("new_order_date", strDate);
        }

        mContext.startActivity(intent);
    }

    public void openOrder(NewspaperFilter filter, Newspaper newspaper) {
        openOrder(filter, newspaper.getCid(), newspaper.latestIssueDate);
    }

    /**
     * Ordering into the inbox is allowed for every click kind except CLICK_PAUSE, and supplements
     * are never requested.
     */
    public void itemClick(View view, Newspaper newspaper, Date date, Service service, int onClickState) {
        itemClick(view, newspaper, date, service, onClickState, onClickState != CLICK_PAUSE, false);
    }

    public void itemClick(View view, Newspaper newspaper, Date date, Service service, int onClickState, boolean orderInboxIfNeed, boolean withSupplements) {
        // A date tap always opens the order screen for the newspaper, ignoring the date and the
        // service.
        if (onClickState == CLICK_DATE) {
            Intent intent = GApp.sInstance.getPageController().getNewOrder(newspaper.getCid());
            mContext.startActivity(intent);
            return;
        }

        MyLibraryItem item = null;
        if (date != null) {
            item = GApp.sInstance.getMyLibraryCatalog().findItem(newspaper.getCid(), date);
        }

        // Pausing applies only to a real catalog entry with a nonzero id that is not virtual, not
        // advice and not fully ready. Any other pause tap falls through to opening the issue
        // without ordering into the inbox.
        if (onClickState == CLICK_PAUSE && item != null && item.getId() != 0
                && !item.isVirtual() && !item.isAdvice() && !item.isReady()) {
            pauseChange(item, true);
        } else {
            // Without a date nothing opens, and the view is not invalidated either.
            if (date == null) return;

            NewspaperInfo newspaperInfo = new NewspaperInfo();
            newspaperInfo.cid = newspaper.getCid();
            newspaperInfo.date = date;
            newspaperInfo.serviceName = service != null ? service.getName() : null;
            openNewspaper(newspaperInfo, orderInboxIfNeed && onClickState != CLICK_PAUSE, withSupplements);
        }


        if (view != null) {
            view.invalidate();
        }
    }

    /**
     * Empty here; catalog bus events arrive in this method, with updateItem true for
     * MylibraryUpdateEvent and false for MyLibraryEvent.
     */
    protected void handleChange(boolean updateItem) {
    }

    /**
     * Empty here; it is called after pausing, resuming and opening an item.
     */
    protected void notifyDataSetChanged() {
    }

    protected void reload(boolean updateItem, boolean updateTitles) {
    }

    /**
     * References to the current action mode and its menu items, built again on each setActionMode
     * call.
     */
    private class EditMenu {
        private ActionMode mActionMode;
        public MenuItem mLock;
        public MenuItem mUnLock;
        public MenuItem mAll;
        public MenuItem mNone;
        public MenuItem mDelete;
    }

    /**
     * Passes each download progress callback to every registered item view.
     */
    private class OnDownloadProgressListener implements DownloadServiceHelper.OnDownloadProgressListener {
        /**
         * Keyed by view hashCode, so registering the same view again replaces its entry instead of
         * adding one. Entries are not removed here, but views are held through weak references.
         */
        private final SparseArray<ItemDownloadState> mStates = new SparseArray<>();

        public void addDownloadState(final MyLibraryGroup myLibraryGroup, NewspaperItemViewDownloadInterface view) {
            mStates.put(view.hashCode(), new ItemDownloadState(view));
        }

        @Override
        public void onDownloadProgress(long newspaperId) {
            for (int i = 0; i < mStates.size(); i++) {
                ItemDownloadState state = mStates.valueAt(i);
                state.onDownloadProgress(newspaperId);
            }
        }

        private class ItemDownloadState {

            private final WeakReference<NewspaperItemViewDownloadInterface> mView;

            public ItemDownloadState(NewspaperItemViewDownloadInterface view) {
                mView = new WeakReference<>(view);
            }

            /**
             * Checks that the view still exists and still shows the item with this id, then posts
             * the redraw to the shared handler.
             */
            public void onDownloadProgress(long newspaperId) {
                NewspaperItemViewDownloadInterface view = mView.get();
                final MyLibraryGroup myLibraryGroup = view != null ? view.getMyLibraryGroupItem() : null;
                boolean valid = isValid(myLibraryGroup, newspaperId);
                if (valid) {
                    HandlerHolder.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            updateProgressUIProcess(newspaperId);
                        }
                    });
                }
            }

            private boolean isValid(final MyLibraryGroup myLibraryGroup, long newspaperId) {
                if (myLibraryGroup == null) {
                    return false;
                }

                // Matches by catalog id; a group without an item never matches.
                return myLibraryGroup.item != null && myLibraryGroup.item.getId() == newspaperId;
            }

            /**
             * Repeats the check when the posted task runs, because the view may have been
             * collected or bound to another item in the meantime.
             */
            private void updateProgressUIProcess(long newspaperId) {
                NewspaperItemViewDownloadInterface view = mView.get();
                final MyLibraryGroup myLibraryGroup = view != null ? view.getMyLibraryGroupItem() : null;
                boolean valid = isValid(myLibraryGroup, newspaperId);
                if (valid) {
                    view.invalidateProgress();
                }
            }
        }
    }
}
