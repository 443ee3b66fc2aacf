/*
 * Builds the rows of a filter list over the library catalog and binds them to a RecyclerView.
 * buildPanel buckets the filtered catalog items by publication cid, newest issue first. buildData
 * splits each bucket by title and orders the title lists into favorite, newspaper, magazine and
 * remaining sections, with each main title's row followed by its other cids as supplement rows. It
 * then attaches online purchase-advice newspapers to the rows. The constructor builds the rows on
 * the calling thread; reloadData rebuilds them on a thread pool and swaps them in on the main
 * thread.
 */
package com.evsanor.pressreader.android.mylibrary;

import android.content.Context;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.NetworkConnectionManager;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.view.CommonListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class MyLibraryFilterAdapter extends RecyclerView.Adapter<MyLibraryFilterAdapter.MyLibraryViewHolder> {

    /**
     * One row of the list: a display title, the issue count for its cid, flags for the new label
     * and supplement indicator, an optional section header shown above it, and the library item it
     * stands for. The buildData code in this adapter creates every row with type 0.
     */
    public static class Item {
        public final int type;
        public String title;
        public int count;
        public boolean isNew;
        public boolean isSupplement;
        public String sectionTitle;
        public MyLibraryItem item;
        public Newspaper virtualPurchaseAdvice;

        public boolean hasSection() {
            return !Extensions.isNullOrEmpty(sectionTitle);
        }

        public Item(int type) {
            this(type, null);
        }

        public Item(int type, String caption) {
            this.type = type;
            this.title = caption;
        }

        /**
         * True only when an online newspaper was attached and its latest issue date is later than
         * this row's issue date. Any null along the way yields false.
         */
        public boolean isVirtual() {
            return virtualPurchaseAdvice != null
                    && virtualPurchaseAdvice.getMaxIssueDate() != null
                    && item != null
                    && item.getIssueDate() != null
                    && virtualPurchaseAdvice.getMaxIssueDate().after(item.getIssueDate());
        }
    }

    /**
     * Wraps the shared list-item holder for the image, title and count views, and adds the section
     * header and both separators of this layout.
     */
    public static class MyLibraryViewHolder extends RecyclerView.ViewHolder {
        public View section;
        public TextView sectionTitle;
        public View topSeparator;
        public View bottomSeparator;
        public CommonListItem.CommonListItemHolder holder;
        public TextView titleSupplementIndicator;

        public MyLibraryViewHolder(View itemView) {
            super(itemView);

            section = itemView.findViewById(R.id.section);
            sectionTitle = itemView.findViewById(R.id.sectionTitle);
            topSeparator = itemView.findViewById(R.id.topSeparator);
            bottomSeparator = itemView.findViewById(R.id.bottomSeparator);
            titleSupplementIndicator = itemView.findViewById(R.id.titleSupplementIndicator);
            holder = new CommonListItem.CommonListItemHolder(itemView);
        }
    }

    /**
     * Receives the Item of a tapped row; the adapter calls it on each click if one is set.
     */
    public interface Listener {
        void onItemClick(Item item);
    }

    /**
     * Kept as a clone of the filter passed to the constructor, so the caller's instance is not the
     * one the rows are built from.
     */
    private final MyLibraryFilter mFilter;
    /**
     * Replaced as a whole list, never edited in place, when a background load finishes.
     */
    private List<Item> mItems;
    protected final Context mContext;
    protected Listener mListener;
    /**
     * The most recent background load; reloadData and cancel cancel it before anything else.
     */
    private AsyncTask<Void, Void, List<Item>> mLoadTask;

    public Item getItem(int position) {
        return mItems.get(position);
    }

    public MyLibraryFilterAdapter(Context context, MyLibraryFilter filter) {
        // The rows are built synchronously here, so a constructed adapter already reports its item
        // count.
        mFilter = (MyLibraryFilter) filter.clone();
        mContext = context;
        mItems = buildData();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * The running load is cancelled without interrupting its thread. The current rows are redrawn
     * at once, and the new rows replace them only if this task is still the live one.
     */
    public void reloadData() {
        if (mLoadTask != null) {
            mLoadTask.cancel(false);
        }

        notifyDataSetChangedSupper();

        mLoadTask = new AsyncTask<Void, Void, List<Item>>() {
            @Override
            protected List<Item> doInBackground(Void... params) {
                return buildData();
            }

            @Override
            protected void onPostExecute(List<Item> items) {
                // A task superseded by a later reloadData or by cancel() is marked cancelled, so
                // its stale result is dropped here.
                if (!isCancelled()) {
                    mItems = items;
                    notifyDataSetChangedSupper();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Calls the base RecyclerView implementation directly, bypassing any override of
     * notifyDataSetChanged in a subclass.
     */
    protected void notifyDataSetChangedSupper() {
        super.notifyDataSetChanged();
    }

    /**
     * Get-or-create of the bucket for a cid; each item is wrapped in its own group before being
     * appended, so bucket order follows the order of the calls.
     */
    private static void add(Hashtable<String, MyLibraryGroupList> panel, String cid, MyLibraryItem item) {
        MyLibraryGroupList groups = panel.get(cid);
        if (groups == null) {
            groups = new MyLibraryGroupList();
            panel.put(cid, groups);
        }
        groups.add(new MyLibraryGroup(item));
    }

    /**
     * Main-title items are keyed by their own cid and the rest by their parent cid, so a title and
     * its supplements share one bucket.
     */
    private static Hashtable<String, MyLibraryGroupList> buildPanel(MyLibraryFilter filter) {
        List<MyLibraryItem> list = MyLibrarySorter.filter(filter, GApp.sInstance.getMyLibraryCatalog().getItems());

        list = new ArrayList<>(list);
        // Descending by issue date, so every bucket built below receives its items newest first.
        Collections.sort(list, new Comparator<MyLibraryItem>() {
            public int compare(MyLibraryItem a, MyLibraryItem b) {
                return b.getIssueDate().compareTo(a.getIssueDate());
            }
        });

        Hashtable<String, MyLibraryGroupList> panel = new Hashtable<>();

        for (MyLibraryItem item : MyLibrarySorter.filterMainTitleOnly(list)) {
            // Removing main titles here leaves only the remaining items for the parent-cid pass,
            // so no item lands in two buckets.
            list.remove(item);

            add(panel, item.getCid(), item);
        }

        for (MyLibraryItem item : list) {
            add(panel, item.getParentCid(), item);
        }

        return panel;
    }

    /**
     * @return Returns the list of {@link Item}.
     */
    private List<Item> buildData() {
        List<Item> items = new ArrayList<>();

        // When the filter already names a cid or the panel is not supported, this block is skipped
        // and an empty list is returned.
        if (TextUtils.isEmpty(mFilter.cid) && mFilter.isFilterPanelSupported()) {
            Hashtable<String, MyLibraryGroupList> panel = buildPanel(mFilter);
            Hashtable<String, Newspaper> newspapers = new Hashtable<>();

            if (!panel.isEmpty()) {
                // Looks up catalog newspapers for every bucket key, used below for the favorite
                // flag and as a fallback type.
                NewspaperFilter filter = new NewspaperFilter();
                filter.cidList = new ArrayList<>(panel.keySet());
                for (Newspaper newspaper: GApp.sInstance.getNewspaperProvider().filter(filter)) {
                    newspapers.put(newspaper.getCid(), newspaper);
                }
            }

            List<MyLibraryGroupList> groupTitles = new ArrayList<>();
            for (MyLibraryGroupList list : panel.values()) {
                Hashtable<String, MyLibraryGroupList> titles = new Hashtable<>();

                // This splits each panel bucket into one list per title, keeping the bucket's
                // newest-first order inside each list.
                for (int i = 0; i < list.size(); i++) {
                    String title = list.get(i).item.getTitle();

                    if (titles.containsKey(title)) {
                        titles.get(title).add(list.get(i));
                    } else {
                        MyLibraryGroupList values = new MyLibraryGroupList();
                        values.add(list.get(i));
                        titles.put(title, values);
                    }
                }

                for (MyLibraryGroupList value : titles.values()) {
                    groupTitles.add(value);
                }
            }

            Collections.sort(groupTitles, new Comparator<MyLibraryGroupList>() {
                @Override
                public int compare(MyLibraryGroupList a, MyLibraryGroupList b) {
                    // Every group in one list has the same title, so the first group is enough to
                    // order the lists alphabetically.
                    return a.get(0).item.getTitle().compareTo(b.get(0).item.getTitle());
                }
            });

            // Groups: favorites, newspapers, magazines, then everything left
            int groupsCount = 4;
            // Pass n takes each remaining title list whose group title is non-empty for that pass,
            // and pass 3 takes all that is left. A favorite newspaper is therefore taken in pass 0
            // and never reaches pass 1.
            for (int n = 0; n < groupsCount; n++) {
                boolean added = false;

                // The index advances only when nothing is removed, because remove(i) shifts the
                // next list into slot i.
                for (int i = 0; i < groupTitles.size(); ) {
                    MyLibraryGroupList list = groupTitles.get(i);
                    MyLibraryItem item = list.get(0).item;
                    Newspaper newspaper = newspapers.get(item.getCid());
                    Newspaper.NewspaperType type = item.getType();
                    // The item's own type wins; the catalog newspaper's type is used only when the
                    // item has none.
                    if (type == null && newspaper != null) {
                        type = newspaper.getType();
                    }
                    boolean add = false;

                    String title = getGroupTitle(newspaper, n, type);
                    if (n == 3 ||  (n != 3 && !TextUtils.isEmpty(title))) {
                        groupTitles.remove(i);

                        add = true;
                    } else {
                        i++;
                    }

                    if (add) {
                        // Only the first row added in a pass receives the section title. In pass 3
                        // the title is null, so the remaining rows get no header.
                        Item cell = addItem(items, list.get(0), list, false);
                        if (!added) {
                                cell.sectionTitle = title;
                            added = true;
                        }

                        if (!list.isEmpty()) {
                            // After addItem has removed every group with the main row's cid, the
                            // groups still in the list belong to other cids and become supplement
                            // rows ordered by supplement name.
                            Collections.sort(list, new Comparator<MyLibraryGroup>() {
                                @Override
                                public int compare(MyLibraryGroup a, MyLibraryGroup b) {
                                    return a.item.getSupplementName().compareTo(b.item.getSupplementName());
                                }
                            });

                            // Each addItem call removes all groups sharing the first group's cid,
                            // which is what shrinks the list and ends this loop.
                            while (!list.isEmpty()) {
                                addItem(items, list.get(0), list, true);
                            }
                        }

                    }
                }
            }

            // Example: favorite newspaper A, magazine B and untyped C give headers on A and B, so
            // the count is 2 and every row then shows its main title with no supplement flag. A
            // single header would instead be cleared.
            int sectionCount = 0;
            for (Item item : items) {
                if (!TextUtils.isEmpty(item.sectionTitle)) {
                    sectionCount++;
                }
            }

            if (sectionCount == 1) {
                for (Item item : items) {
                    item.sectionTitle = null;
                }
            }

            if (sectionCount > 1) {
                for (Item item : items) {
                    item.title = item.item.getTitle();
                    item.isSupplement = false;
                }
            }

            // A list with only one row is emptied, leaving no choice to filter on.
            if (items.size() == 1) {
                items.clear();
            }

            if (!panel.isEmpty() && !items.isEmpty()) {
                // Advice lookup is limited to online services and to the cids of the rows actually
                // built. A row whose cid is not found gets null, which makes isVirtual false.
                List<Service> onlineServices = GApp.sInstance.getServiceReachability().getOnlineServices();
                if (!onlineServices.isEmpty()) {
                    NewspaperFilter filter = new NewspaperFilter();
                    filter.setServices(onlineServices);
                    filter.cidList = new ArrayList<>(items.size());

                    for (Item item : items) {
                        filter.cidList.add(item.item.getCid());
                    }

                    Hashtable<String, Newspaper> newspapersFilter = new Hashtable<>(items.size());
                    for (Newspaper newspaper : GApp.sInstance.getNewspaperProvider().filter(filter)) {
                        newspapersFilter.put(newspaper.getCid(), newspaper);
                    }

                    for (Item item : items) {
                        item.virtualPurchaseAdvice = newspapersFilter.get(item.item.getCid());
                    }
                }
            }
        }

        return items;
    }

    /**
     * Returns a section title only when the newspaper fits the pass: favorite for 0, newspaper
     * type for 1, magazine type for 2. Any other case gives null, including pass 3.
     */
    private String getGroupTitle(Newspaper newspaper, int group, Newspaper.NewspaperType type) {
        switch (group) {
            case 0:
                if (newspaper != null && newspaper.isFavorite()) {
                    return GApp.sInstance.getString(R.string.my_publications);
                }
                break;
            case 1:
                if (type != null && Newspaper.NewspaperType.Newspaper.equals(type)) {
                    return GApp.sInstance.getString(R.string.newspapers);
                }
                break;
            case 2:
                if (type != null && Newspaper.NewspaperType.Magazine.equals(type)) {
                    return GApp.sInstance.getString(R.string.magazines);
                }
                break;
        }
        return null;
    }

    /**
     * The new label is set if any group with this cid needs it. The count comes from the list
     * before removeByCid drops that cid's groups, so later calls in buildData see only the other
     * cids.
     */
    private Item addItem(List<Item> items, MyLibraryGroup group, MyLibraryGroupList list, boolean supplement) {
        Item item = new Item(0, supplement ? group.item.getSupplementName() : group.item.getTitle());
        for (MyLibraryGroup g : list) {
            if (g.item.getCid().equals(group.item.getCid()) && g.item.needShowNewLabel()) {
                item.isNew = true;
                break;
            }
        }
        item.count = list.getCount(group.item.getCid(), false);
        item.item = group.item;
        item.isSupplement = supplement;
        items.add(item);
        list.removeByCid(group.item.getCid());
        return item;
    }


    /**
     * Unlike reloadData, this also forgets the task, and it leaves the current rows as they are.
     */
    public void cancel() {
        if (mLoadTask != null) {
            mLoadTask.cancel(false);
            mLoadTask = null;
        }
    }

    // RecyclerView.Adapter methods

    @Override
    public MyLibraryViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflated without a parent, so the root's layout parameters are not resolved against the
        // RecyclerView.
        View view = inflater.inflate(R.layout.my_library_filter_list_item, null);
        return new MyLibraryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyLibraryViewHolder holder, final int position) {
        final Item item = mItems.get(position);
        holder.sectionTitle.setText(item.sectionTitle);
        holder.section.setVisibility(!TextUtils.isEmpty(item.sectionTitle) ? View.VISIBLE : View.GONE);
        // The top separator shows only on rows after the first that have no section header; the
        // bottom separator shows only on the last row.
        holder.topSeparator.setVisibility(position != 0 && TextUtils.isEmpty(item.sectionTitle) ? View.VISIBLE : View.INVISIBLE);
        holder.bottomSeparator.setVisibility(position + 1 == getItemCount() ? View.VISIBLE : View.INVISIBLE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener captures the Item bound at this moment, so a later data swap does
                // not change what a stale click reports.
                view.setPressed(true);
                if (mListener != null) {
                    mListener.onItemClick(item);
                }
            }
        });

        // Holders are recycled, so the image and count are hidden first and shown again only when
        // this row needs them.
        holder.holder.image.setVisibility(View.INVISIBLE);
        holder.holder.txtCount.setVisibility(View.INVISIBLE);

        SpannableStringBuilder captionText = new SpannableStringBuilder(item.title);

        if (item.isNew) {
            holder.holder.image.setImageResource(R.drawable.i_label_new);
            holder.holder.image.setVisibility(View.VISIBLE);
        }

        // Both branches set the title the same way; they differ only in the supplement indicator's
        // visibility.
        if (item.isSupplement) {
            holder.titleSupplementIndicator.setVisibility(View.VISIBLE);
            holder.holder.txtTitle.setText(captionText, TextView.BufferType.SPANNABLE);
        } else {
            holder.titleSupplementIndicator.setVisibility(View.GONE);
            holder.holder.txtTitle.setText(captionText, TextView.BufferType.SPANNABLE);
        }

        if (item.count > 0) {
            holder.holder.txtCount.setText(String.format("%d", item.count));
            holder.holder.txtCount.setVisibility(View.VISIBLE);
        }

        // The purchase-advice label uses the same image view and is applied after the new label,
        // so it replaces that label when both apply. It also shows for items marked as advice even
        // without an attached newspaper.
        if (item.item != null && item.item.getIssueDate() != null) {
            boolean needShowVirtualPurchaseAdvice = item.item.isAdvice()
                    || (item.virtualPurchaseAdvice != null
                    && item.virtualPurchaseAdvice.getMaxIssueDate() != null
                    && item.virtualPurchaseAdvice.getMaxIssueDate().after(item.item.getIssueDate()));
            if (needShowVirtualPurchaseAdvice
                    && NetworkConnectionManager.isNetworkAvailable()) {
                holder.holder.image.setImageResource(R.drawable.i_label_purchaseadvice);
                holder.holder.image.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Returns false without looking at the rows when no network is available, matching the network
     * check used before the advice label is shown.
     */
    public boolean containsVirtual() {
        if (NetworkConnectionManager.isNetworkAvailable()) {
            for (Item item : mItems) {
                if (item.isVirtual()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }
}
