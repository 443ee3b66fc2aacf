/*
 * Backs the My Library list or grid. It filters and sorts the catalog's library items, wraps each
 * one in a MyLibraryGroup that carries a selection flag, and binds the groups to MyLibraryView
 * cells. When the filter, or every filtered item, points at a single cid, a virtual item for that
 * title's latest issue may be shown first. notifyDataSetChangedMY rebuilds that virtual item in
 * the background, and it is kept out of selection, locking and deletion. Clicks and long clicks
 * either open items or, in the controller's edit mode, toggle selection. The lock and delete
 * actions work on the selected groups and write their changes off the UI thread.
 */
package com.evsanor.pressreader.android.mylibrary;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryCatalog;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.mylibrary.trx.MyLibraryItemDbAdapter;
import com.evsanor.pressreader.android.localstore.LocalStoreThumbnailSize;
import com.evsanor.pressreader.android.localstore.NewspapersBaseAdapter;
import com.evsanor.pressreader.android.view.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Subclasses can override switchEditMode to react when edit mode starts or ends, and can override
 * getItems and loadVirtual to supply different data.
 */
public abstract class MyLibraryListAdapter extends NewspapersBaseAdapter {

    /**
     * Rows in display order. load inserts the virtual item at index 0, and containsVirtual relies
     * on that position.
     */
    protected List<MyLibraryGroup> mNewspapers = new ArrayList<>();
    private final MyLibraryFilter mFilter;
    private final MyLibraryController mMyLibraryController;
    private final MyLibraryLayout.MyLibraryListener mListener;

    /**
     * Latest-issue placeholder for the single title being shown, or null. The background task in
     * notifyDataSetChangedMY replaces it only when the new result has a different cid and issue
     * date.
     */
    private MyLibraryItem mVirtualItem;

    /**
     * Pending background recomputation of mVirtualItem. clear and each new notifyDataSetChangedMY
     * cancel it, so only the newest task is tracked.
     */
    private AsyncTask<Void, Void, MyLibraryItem> mReloadAsync;

    public MyLibraryListAdapter(
            Context context,
            RecyclerView recyclerView,
            LocalStoreThumbnailSize thumbnailSize,
            MyLibraryFilter filter,
            MyLibraryController controller,
            ViewMode viewMode) {
        super(context,recyclerView,thumbnailSize,null,10,viewMode);

        mMyLibraryController = controller;
        mListener = mMyLibraryController;
        mFilter = filter;
        // mFilter must be assigned first because loadVirtual reads it. mVirtualItem must be set
        // before load runs, because load decides whether to insert it.
        mVirtualItem = loadVirtual();
        load();
    }

    public String toString() {
        String res = " Adapter " + getClass().getName() + " MyLibraryListAdapter";
        res+=" Count "+getItemCount() + " OriginalCount="+mNewspapers.size();
        res+=" Filter  "+mFilter.toString();
        res+=" ViewMode  "+mViewMode.toString();
        res+=" ThumbnailSize = "+mThumbnailSize;
        return res;

    }

    /**
     * Key used to tell whether a freshly loaded virtual item differs from the old one: the cid
     * joined to the issue date's string form. A null item gives an empty key, so two nulls compare
     * equal.
     */
    private static String getMyLibraryItemHash(MyLibraryItem myLibraryItem) {
        if (myLibraryItem == null) {
            return "";
        }

        return myLibraryItem.getCid() + myLibraryItem.getIssueDate();
    }

    public void clearImagesInMemory() {
        ViewUtils.clearCache(mMyLibraryController.getCache());
    }

    /**
     * Returns the filter's cid when one is set. Otherwise it returns the cid shared by every
     * filtered item, or the filter's empty value when the items span two or more cids or there are
     * none. For example, items with cids A, A, B stop the scan at B with two entries in the set,
     * so no cid is chosen.
     */
    private String getVirtualCid() {
        String virtualCid = mFilter.cid;
        if (TextUtils.isEmpty(virtualCid)) {
            HashSet<String> set = new HashSet<>();

            for (MyLibraryItem item : MyLibrarySorter.filter(mFilter, getItems())) {
                set.add(item.getCid());

                if (set.size() > 1) {
                    break;
                }
            }

            if (set.size() == 1) {
                virtualCid = set.iterator().next();
            }
        }

        return virtualCid;
    }

    /**
     * Builds the virtual latest-issue item for the cid from getVirtualCid, limited to the services
     * currently reported online. It yields null when there is no cid or no online service. It runs
     * on the UI thread from the constructor and on a worker thread from notifyDataSetChangedMY.
     */
    protected MyLibraryItem loadVirtual() {
        String cid = getVirtualCid();

        if (!TextUtils.isEmpty(cid)) {
            List<Service> services = GApp.sInstance.getServiceReachability().getOnlineServices();

            if (services.isEmpty()) {
                return null;
            }

            NewspaperFilter filter = new NewspaperFilter();
            filter.cid = cid;
            filter.setServices(services);

            return MyLibraryCatalog.createVirtualParentLastDateItem(filter);
        }

        return null;
    }

    /**
     * Only the first row is checked, because load places the virtual item at index 0.
     */
    public boolean containsVirtual() {
        return !mNewspapers.isEmpty() && mNewspapers.get(0).item.isVirtual();
    }

    /**
     * Rebuilds mNewspapers from the catalog: filter, sort newest first, optionally prepend the
     * virtual item, then carry selection over from the previous groups.
     */
    private void load() {
        List<MyLibraryItem> items = MyLibrarySorter.filter(mFilter, getItems());
        Collections.sort(items, new MyLibrarySorter.MessageIdComparator());

        // The virtual item is added only while online and only when there are real items to show.
        // It is skipped if any dated real item of the same cid has an issue date equal to or later
        // than the virtual one. For example, with a virtual issue dated day 10, a day-10 or day-11
        // issue of that cid suppresses it, while a day-9 issue leaves it in place.
        if (mVirtualItem != null && NetworkConnectionManager.isNetworkAvailable() && !items.isEmpty()) {
            boolean added = true;
            for (MyLibraryItem newItem : items) {
                if (newItem.getCid().equals(mVirtualItem.getCid()) && newItem.getIssueDate() != null) {
                    if (newItem.getIssueDate().equals(mVirtualItem.getIssueDate()) || newItem.getIssueDate().after(mVirtualItem.getIssueDate())) {
                        added = false;
                        break;
                    }
                }
            }

            if (added) {
                items.add(0, mVirtualItem);
            }
        }

        // The groups are recreated on every load, so selection is carried over by issue id. Any
        // new group that shares a previously selected issue id comes back selected.
        HashSet<String> selectedIds = new HashSet<>();
        for (MyLibraryGroup i : mNewspapers) {
          if (i.isSelected) {
            selectedIds.add(i.item.getIssueId());
          }
        }

        mNewspapers.clear();
        for (MyLibraryItem item : items) {
            final MyLibraryGroup group = new MyLibraryGroup(item);
            group.isSelected = selectedIds.contains(group.item.getIssueId());
            mNewspapers.add(group);
        }
    }

    public boolean hasRealItems() {
        return GApp.sInstance.getMyLibraryCatalog().getRealItems().size() > 0;
    }

    public boolean hasPurchaseAdvices() {
        boolean hasAdvice = false;
        hasAdvice = GApp.sInstance.getMyLibraryCatalog().getPurchaseAdvices().size() > 0;
        return hasAdvice;
    }

    /**
     * Overridable item source. The base version returns the app-wide catalog list, which load and
     * getVirtualCid then filter.
     */
    protected List<MyLibraryItem> getItems() {
        return GApp.sInstance.getMyLibraryCatalog().getItems();
    }

    @Override
    public long getItemId(int position) {
        final MyLibraryItem item = mNewspapers.get(position).item;

        // The id is built from issue id, item id and title, then hashed to a long.
        final String id = item.getIssueId() + "_" + item.getId() + "_" + item.getTitle();
        return id.hashCode();
    }

    @Override
    public int getItemCount() {
        return mNewspapers.size();
    }

    @Override
    public boolean hasMore() {
        return (getItemCount() > 0 && mNewspapers.size() != getItemCount());
    }

    /**
     * A long press on the virtual item is consumed and otherwise ignored. Outside edit mode it
     * selects the pressed item and calls switchEditMode(true); inside edit mode it toggles that
     * item's selection. Returning true consumes the long press, so no click follows it.
     */
    private boolean handleLongClick(MyLibraryGroup item, View view) {
        if (item.item.isVirtual()) {
            return true;
        }

        if (!mMyLibraryController.isEditMode()) {
            item.isSelected = true;
            switchEditMode(true);
        } else {
            item.isSelected = !item.isSelected;
        }

        view.invalidate();

        updateTitleWithTotalSelected();
        return true;
    }

    @Override
    public NewspapersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.mylibrary_newspaper_item, null);
        MyLibraryView itemView = (MyLibraryView) v.findViewById(R.id.viewItem);
        itemView.init(v);
        // Every cell shares the controller's image cache, which clearImagesInMemory empties.
        itemView.setImageCache(mMyLibraryController.getCache());

        return new NewspapersViewHolder(v, itemView);
    }

    @Override
    public void onBindViewHolder(NewspapersViewHolder holder, int position) {

        final MyLibraryGroup item = mNewspapers.get(position);
        final MyLibraryView itemView = (MyLibraryView) holder.newspaperItemView;

        final ImageLoaderManager.MyLibraryThumbnailParams params = new ImageLoaderManager.MyLibraryThumbnailParams();
        params.group = item;
        // The old-cached-image mode applies only to a dated virtual item while the filter targets
        // a specific cid. The block below may still turn it off.
        params.loadOldCachedImage = !TextUtils.isEmpty(mFilter.cid) && item.item.isVirtual() && item.item.getIssueDate() != null;

        if (params.loadOldCachedImage) {
            MyLibraryGroup nextItem = null;
            if(position+1<mNewspapers.size())
                nextItem = mNewspapers.get(position+1);

            // The mode also needs a dated next row. Example: a next row dated day 8 gives a
            // minimum of day 9. A virtual item dated day 10 is not earlier than day 9, so the mode
            // is dropped; one dated day 8 keeps it, with minimum date day 9.
            if (nextItem == null || nextItem.item.getIssueDate() == null) {
                params.loadOldCachedImage = false;
            } else {
                Calendar calNextDate = Calendar.getInstance();
                calNextDate.setTime(nextItem.item.getIssueDate());
                calNextDate.add(Calendar.DATE, 1);

                if (item.item.getIssueDate().getTime() >= calNextDate.getTime().getTime()) {
                    params.loadOldCachedImage = false;
                } else {
                    // The minimum date is the next row's issue date plus one calendar day.
                    params.loadOldCachedImageMinDate = calNextDate.getTime();
                }
            }
        }

        itemView.setIsLastItemInRow(isLastColumn(position));
        // buildItem reads params.widthView and params.heightView after prepareView has run on the
        // same params.
        prepareView(params,itemView,mViewMode);
        itemView.buildItem(params.widthView,params.heightView,params,mMyLibraryController,mViewMode,mFilter);

        itemView.requestLayout();

        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                return handleLongClick(item, itemView);
            }
        });

        // Holds the time of the last handled click and is shared by the three click listeners of
        // this cell. A second tap on any of them within 1000 ms is ignored; the value starts at 0,
        // so the first click always passes.
        final NDWrapper clickHandled = new NDWrapper<Long>(0L);
        itemView.getDownloadProgress().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Math.abs((long) clickHandled.value - System.currentTimeMillis()) <= 1000) {
                    return;
                }
                clickHandled.value = System.currentTimeMillis();
                if (mListener != null) {
                    // An item that is not ready is passed to pauseChange instead of being opened.
                    if (!item.item.isReady()) {
                        mListener.pauseChange(item.item, true);
                    } else {
                        mListener.openItem(item);
                    }
                }
                itemView.invalidate();
            }
        });
        itemView.getItemInfo().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Math.abs((long) clickHandled.value - System.currentTimeMillis()) <= 1000) {
                    return;
                }
                clickHandled.value = System.currentTimeMillis();
                // In edit mode a tap toggles selection. Otherwise, list mode opens the item, and
                // any other view mode starts the page controller's activity for this cid, passing
                // the service name.
                if (mMyLibraryController.isEditMode()) {
                    item.isSelected = !item.isSelected;
                    updateTitleWithTotalSelected();
                } else if(mViewMode.equals(ViewMode.List)) {
                    mListener.openItem(item);
                }
                else {
                    final Intent intent = GApp.sInstance.getPageController().getNewOrder(item.item.getCid());
                    intent.putExtra("service_name", item.item.getServiceName());
                    mContext.startActivity(intent);
                }
                itemView.invalidate();
            }
        });
        itemView.getItemInfo().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return handleLongClick(item, itemView);
            }
        });
        itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The debounce is skipped in edit mode, so rapid taps can toggle selection
                // repeatedly.
                if (Math.abs((long) clickHandled.value - System.currentTimeMillis()) <= 1000
                        && !mMyLibraryController.isEditMode()) {
                    return;
                }
                clickHandled.value = System.currentTimeMillis();
                if (mMyLibraryController.isEditMode()) {
                    item.isSelected = !item.isSelected;
                    updateTitleWithTotalSelected();
                } else {
                    mListener.openItem(item);
                }
                itemView.invalidate();
            }
        });


        ViewUtils.zoomInPerformAsClick(itemView);

        if (mListener != null) {
            // The listener attaches the item's download state to the cell on every bind, because
            // cells are reused for different rows.
            mListener.addDownloadState(item, itemView);
        }

        holder.itemView.requestLayout();
    }

    @Override
    protected void clear() {
        // Cancels any pending virtual reload so its result is not applied after the base class
        // clears the adapter.
        if (mReloadAsync != null) {
            mReloadAsync.cancel(true);
        }
        mReloadAsync = null;
        super.clear();
    }

    public void reload() {
        load();
        // Calls the plain notifyDataSetChanged, not notifyDataSetChangedMY, so a reload started by
        // the background task does not start another virtual reload.
        notifyDataSetChanged();
    }

    /**
     * Hook for subclasses. The base version does nothing, so edit mode changes only where a
     * subclass overrides it.
     */
    protected void switchEditMode(boolean modeValue) {

    }

    public void selectAll(boolean selected) {
        // getAllItems skips virtual items, so they never become selected.
        for (MyLibraryGroup item : getAllItems(false, false)) {
            item.isSelected = selected;
        }

        updateTitleWithTotalSelected();
        notifyDataSetChanged();
    }

    /**
     * The in-memory flag changes at once for every selected non-virtual item whose flag differs.
     * Only those changed items are written to the database, on a worker thread, while a progress
     * dialog is shown. The toolbar is refreshed in both branches, after the write when there is
     * one.
     */
    public void lockSelected(final boolean lock) {
        final List<MyLibraryItem> result = new ArrayList<>();
        for (MyLibraryGroup group : getAllItems(true, false)) {
            if (lock != group.item.isPreventCleanup()) {
                group.item.setPreventCleanup(lock);
                result.add(group.item);
            }
        }

        if (!result.isEmpty()) {
            final ProgressDialog dialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.dlg_processing));

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    MyLibraryItemDbAdapter.updatePreventCleanup(result);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // The dialog is dismissed only while the activity is alive and the dialog is
                    // still showing.
                    if (!GApp.getActivity(mContext).isFinishing() && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    mMyLibraryController.updateEditToolbarIcons(getAllItems(true, false), mNewspapers);
                    notifyDataSetChanged();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mMyLibraryController.updateEditToolbarIcons(getAllItems(true, false), mNewspapers);
        }
    }

    /**
     * Asks for confirmation. The deletion runs only after Yes, and only if the activity is not
     * finishing.
     */
    public void deleteSelected() {
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.confirmation)
                .setMessage(R.string.dlg_confirm_delete_my_library_selected_items)
                .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (GApp.getActivity(mContext).isFinishing()) {
                            return;
                        }

                        dialog.dismiss();

                        deleteSelectedInternal();
                    }
                }).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    private void deleteSelectedInternal() {
        // Locked (prevent-cleanup) and virtual items are left out of the deletion. An empty
        // selection returns before any dialog is shown.
        final List<MyLibraryGroup> result = getAllItems(true, true);

        if (result.isEmpty()) {
            return;
        }

        final ProgressDialog dialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.dlg_processing));

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Each item is deleted on the worker thread and its row is removed on the UI
                // thread, so rows disappear one by one. Removals are skipped once the activity is
                // finishing.
                for (final MyLibraryGroup temp : result) {
                    temp.item.delete();

                    if (!GApp.getActivity(mContext).isFinishing()) {
                        GApp.getActivity(mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                removeItem(temp);
                            }
                        });
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (GApp.getActivity(mContext).isFinishing()) {
                    return;
                }

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                // Edit mode is left after all deletions, unless the activity is finishing.
                switchEditMode(false);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Does nothing when the group is no longer in the list. notifyItemRemoved updates just that
     * row instead of rebinding every row.
     */
    private void removeItem(MyLibraryGroup temp) {
        int pos = mNewspapers.indexOf(temp);
        if (pos != -1) {
            mNewspapers.remove(pos);
            notifyItemRemoved(pos);
        }
    }

    /**
     * onlySelected keeps only selected groups and excludePreventCleanup drops locked ones. Virtual
     * items are dropped in every case.
     */
    private List<MyLibraryGroup> getAllItems(boolean onlySelected, boolean excludePreventCleanup) {
        final List<MyLibraryGroup> result = new ArrayList<>();
        for (MyLibraryGroup i : mNewspapers) {
            if ((onlySelected && !i.isSelected) || (excludePreventCleanup && i.item.isPreventCleanup()) || i.item.isVirtual()) {
                continue;
            }
            result.add(i);
        }

        return result;
    }

    /**
     * Refreshes the edit toolbar with the current selection, but only while edit mode has an
     * action mode. An empty list leaves edit mode instead.
     */
    private void updateTitleWithTotalSelected() {
        if (!mMyLibraryController.isEditMode() || mMyLibraryController.getActionMode() == null) {
            return;
        }

        if (mNewspapers.isEmpty()) {
            switchEditMode(false);
            return;
        }

        final List<MyLibraryGroup> selected = getAllItems(true, false);
        mMyLibraryController.updateEditToolbar(selected, mNewspapers);
    }

    /**
     * Notifies the view, updates the toolbar and tells the listener whether the list is empty.
     * Then, when a virtual item is or could be shown, it recomputes that item in the background.
     */
    public void notifyDataSetChangedMY() {
        // Cancels the previous recomputation so only the newest result can be applied.
        if (mReloadAsync != null) {
            mReloadAsync.cancel(true);
        }

        mReloadAsync = null;
        super.notifyDataSetChanged();

        updateTitleWithTotalSelected();

        if (mListener != null) {
            mListener.onDatasetChanged(getItemCount() == 0);
        }

        if (!TextUtils.isEmpty(getVirtualCid()) || mVirtualItem != null) {
            // Captured before the task starts, so the result is compared with the virtual item
            // that was in use at that moment.
            final MyLibraryItem virtualOld = mVirtualItem;
            mReloadAsync = new AsyncTask<Void, Void, MyLibraryItem>() {
                @Override
                protected MyLibraryItem doInBackground(Void... voids) {
                    if (isCancelled() || GApp.getActivity(mContext).isFinishing()) {
                        return null;
                    }

                    return loadVirtual();
                }

                @Override
                protected void onPostExecute(MyLibraryItem combined) {
                    if (isCancelled() || GApp.getActivity(mContext).isFinishing()) {
                        return;
                    }

                    // If the cid and issue date are unchanged there is nothing to do, and the list
                    // is not rebuilt. A changed result, including a change to or from null,
                    // replaces mVirtualItem and triggers reload.
                    if (getMyLibraryItemHash(combined).equals(getMyLibraryItemHash(virtualOld))) {
                        return;
                    }

                    mVirtualItem = combined;
                    reload();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
