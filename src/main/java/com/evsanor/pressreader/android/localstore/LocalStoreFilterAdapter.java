/*
 * Builds and shows the filter panel of a local newspaper store as groups of choices (countries or
 * regions, categories, languages, publication types), each entry holding a copy of the current
 * filter with one more dimension set. buildData asks the newspaper provider for each dimension and
 * keeps a group only when it offers more than one choice; subclasses supply the services and may
 * name sections to show as disabled placeholders. On tablets the groups bind as an accordion whose
 * open group shows its entries in a nested list; on phones they bind as a row of titles that open
 * a popup list. Clicks on entries, or on direct-selection groups, go to the Listener.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LruCache;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Category;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.catalog.Language;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspaperDbAdapter;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.view.CommonListItem;
import com.evsanor.pressreader.android.view.LogoLoaderDrawable;
import com.evsanor.pressreader.android.view.RecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class LocalStoreFilterAdapter extends RecyclerViewAdapter {
    /**
     * Text colour for disabled group titles in the horizontal (phone) layout; enabled titles are
     * white.
     */
    private static final int sColorDisabled = Color.parseColor("#54900A");
    protected final Context mContext;
    private final ImageLoaderManager mLoader;
    private final LocalStoreThumbnailSize mLocalStoreThumbnailSize;
    protected NewspaperFilter mFilter;
    private final LocalStoreController mController;
    protected Listener mListener;
    /**
     * Groups currently bound; replaced only on the main thread, by the constructor or by a load
     * task that finished without being cancelled.
     */
    private GroupItems mItems;
    /**
     * The background rebuild in flight, if any; cancelled when a new reload starts or the adapter
     * detaches.
     */
    private AsyncTask<Void, Void, GroupItems> mLoadTask;
    /**
     * Parent given to onCreateViewHolder; its measured width and height size the titles and the
     * open accordion list during binding.
     */
    private ViewGroup mParentView;
    /**
     * Holds up to 20 category thumbnails keyed by the request's URL parameters, so rebinding a
     * category row can skip the loader.
     */
    private final LruCache<String, Bitmap> mCache = new LruCache<>(20);

    /**
     * Works on a clone of parentFilter, so the setters here change the adapter's copy rather than
     * the object passed in. The first item list is built right here, on the calling thread.
     */
    public LocalStoreFilterAdapter(
            Context context, ImageLoaderManager loader,
            NewspaperFilter parentFilter,
            LocalStoreThumbnailSize localStoreThumbnailSize,
            LocalStoreController controller) {
        mContext = context;
        mLoader = loader;
        mFilter = (NewspaperFilter) parentFilter.clone();
        mLocalStoreThumbnailSize = localStoreThumbnailSize;
        mController = controller;

        mItems = buildData();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Adds a disabled placeholder group titled after a section when the subclass lists that title
     * as disabled and no header group with the same title is already present. Builders call it
     * after deciding whether to add their section, so a skipped section is still shown, greyed
     * out, if it is listed. An empty or null title adds nothing.
     */
    private void addDisabledCategory(GroupItems items, String title) {
        if (TextUtils.isEmpty(title))
            return;
        List<String> disabledCategories = getDisabledCategories();
        if (disabledCategories != null && disabledCategories.contains(title)) {
            for (Group item : items) {
                if (item.header && title.equals(item.title))
                    return;
            }
            // Placeholders are ALL_PUBLICATIONS groups with no entries, so the accordion never
            // auto-opens them and a click on them goes straight to the listener.
            Group group = new Group(Item.ALL_PUBLICATIONS, title, true);
            group.enabled = false;
            items.add(group);
        }
    }

    /**
     * Changes only the adapter's filter; items already built keep their own clones, so reloadData
     * must run for the keyword to reach them.
     */
    public void setFilterKeyword(String filter) {
        mFilter.filterKeyword = filter;
    }

    public void setAllowDisplayFilterPanel(boolean value) {
        mFilter.allowDisplayFilterPanel = value;
        notifyDataSetChanged();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Rebuilds the groups off the main thread and swaps them in when done. The previous task is
     * cancelled without interruption; its result is dropped because a cancelled AsyncTask does not
     * deliver to onPostExecute, and the isCancelled check guards this too. The immediate notify
     * rebinds the old items at once, for example so a changed display flag shows before the new
     * data arrives.
     */
    public void reloadData() {
        if (mLoadTask != null)
            mLoadTask.cancel(false);
        notifyDataSetChanged();
        mLoadTask = new AsyncTask<Void, Void, GroupItems>() {
            @Override
            protected GroupItems doInBackground(Void... voids) {
                return buildData();
            }

            @Override
            protected void onPostExecute(GroupItems items) {
                // A task cancelled after building but before delivery must not overwrite the items
                // of a newer reload.
                if (!isCancelled()) {
                    mItems = items;
                    notifyDataSetChanged();
                }
            }
        };

        mLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns no groups when the filter already has a parent item, is in Favorites mode, hides the
     * filter panel, or when no services are available. Otherwise the order is fixed: countries (or
     * the regions of the chosen country), categories, languages, types. Synchronized on the
     * adapter so the constructor's build and background builds, which all write services into
     * mFilter, run one at a time.
     */
    protected synchronized GroupItems buildData() {
        GroupItems items = new GroupItems();
        if (mFilter.parentItem != null)
            return items;
        if (NewspaperFilter.Mode.Favorites.equals(mFilter.mode))
            return items;
        if (!mFilter.allowDisplayFilterPanel)
            return items;

        List<Service> services = new ArrayList<>(getServices());
        if (services.isEmpty())
            return items;

        // Stores the services in the shared filter before any provider query, so every clone made
        // below carries them.
        mFilter.setServices(services);

        if (mFilter.country != null)
            buildRegionsList(mFilter, items);
        else
            buildCountryList(items);

        // Placed after the country or region section so a disabled Countries placeholder only
        // appears when no header with that title was added.
        addDisabledCategory(items, GApp.sInstance.getString(R.string.countries));

        buildCategoryList(items);
        buildLanguageList(items);

        buildTypes(items);

        // Queued on every successful build, whether or not a country section was added.
        mLoader.execute(new ImageLoaderManager.CacheCountryFlagsTask());

        return items;
    }

    /**
     * Adds the publication-types group only when no type is chosen yet and the provider reports at
     * least two types. The finally block runs addDisabledCategory on every path, including the
     * early returns.
     */
    private void buildTypes(GroupItems items) {
        String typesTitle;
        if (GlobalConfiguration.isTablet())
            typesTitle = GApp.sInstance.getString(R.string.publication_types);
        else
            typesTitle = GApp.sInstance.getString(R.string.types);
        Group types = new Group(Item.TYPES, typesTitle, true);
        try {
            if (mFilter.type != null)
                return;
            List<NewspaperDbAdapter.NewspaperTypeItem> typesList = GApp.sInstance.getNewspaperProvider().getTypes(mFilter);
            // A single type offers no choice, so no group is added; the placeholder check still
            // runs.
            if (typesList.size() <= 1)
                return;
            items.add(types);
            for (NewspaperDbAdapter.NewspaperTypeItem typeItem : typesList) {
                String localizedName = typeItem.type.getLocalizedName();
                Item item = new Item(Item.TYPES, localizedName);
                // Each entry clones the adapter filter and sets only the type, so selecting it
                // narrows the current filter by one dimension.
                item.filter = (NewspaperFilter) mFilter.clone();
                item.filter.type = typeItem.type;
                item.count = typeItem.count;
                item.filter.title = localizedName;
                // titleCategory records which section produced the entry, next to its own title.
                item.filter.titleCategory = types.title;
                types.items.add(item);
            }
        } finally {
            addDisabledCategory(items, types.title);
        }
    }

    /**
     * Lists countries only when there are two or more; with zero or one, no group is added here.
     */
    private void buildCountryList(GroupItems items) {
        List<Country> countries = GApp.sInstance.getNewspaperProvider().getCountries(mFilter);
        if (countries.size() <= 1)
            return;
        Group group = new Group(Item.COUNTRY, GApp.sInstance.getString(R.string.countries), true);
        items.add(group);

        for (Country item : countries) {
            Item countryItem = new Item(Item.COUNTRY);
            countryItem.filter = (NewspaperFilter) mFilter.clone();
            countryItem.filter.country = item;
            countryItem.filter.title = item.getName();
            countryItem.filter.titleCategory = group.title;
            countryItem.count = item.getNewspapersCount();

            group.items.add(countryItem);
        }
    }

    /**
     * With two or more regions, lists them under a group titled with the current region's name, or
     * the country's name when no region is chosen. With exactly one region and none chosen,
     * recurses once into that region, since the recursive call has a non-null region and cannot
     * descend again. With no regions, nothing is added.
     */
    private void buildRegionsList(NewspaperFilter filter, GroupItems items) {
        List<Category> regions = GApp.sInstance.getNewspaperProvider().getCategories(filter, true);
        if (regions.size() > 1) {
            Group group = new Group(Item.REGION, filter.region != null ? filter.region.getDisplayName() : filter.country.getName(), true);
            items.add(group);

            for (Category item : regions) {
                Item regionItem = new Item(Item.REGION);
                // Clones the filter argument rather than mFilter, so entries built during the
                // recursion keep the single region that was descended into.
                regionItem.filter = (NewspaperFilter) filter.clone();
                regionItem.filter.region = item;
                regionItem.filter.title = item.getDisplayName();
                regionItem.filter.titleCategory = group.title;
                regionItem.count = item.getNewspaperCount();
                group.items.add(regionItem);
            }
        } else if (regions.size() == 1) {
            // A single top-level region: descend into it
            if (filter.region == null) {
                NewspaperFilter newFilter = (NewspaperFilter) filter.clone();
                newFilter.region = regions.get(0);
                buildRegionsList(newFilter, items);
            }
        }
    }

    /**
     * On tablets with a category already chosen, the group is titled with that category's name;
     * otherwise it uses the generic Categories string. That title is also the one checked against
     * the disabled list.
     */
    private void buildCategoryList(GroupItems items) {
        List<Category> categories = GApp.sInstance.getNewspaperProvider().getCategories(mFilter);
        String countriesTitle = mFilter.category != null && GlobalConfiguration.isTablet() ?
                mFilter.category.getDisplayName() : GApp.sInstance.getString(R.string.categories);
        Group category = new Group(Item.CATEGORY, countriesTitle, true);
        if (categories.size() > 1) {
            items.add(category);
            for (Category item : categories) {
                Item categoryItem = new Item(Item.CATEGORY);
                categoryItem.filter = (NewspaperFilter) mFilter.clone();
                categoryItem.filter.category = item;
                categoryItem.filter.title = item.getDisplayName();
                categoryItem.filter.titleCategory = category.title;
                categoryItem.count = item.getNewspaperCount();

                category.items.add(categoryItem);
            }
        }
        addDisabledCategory(items, category.title);
    }

    /**
     * Skipped when a language is already chosen. The finally block makes the disabled-placeholder
     * check run on that path and when fewer than two languages come back.
     */
    private void buildLanguageList(GroupItems items) {
        Group language = new Group(Item.LANGUAGE, GApp.sInstance.getString(R.string.languages), true);
        try {
            if (mFilter.language != null)
                return;

            List<Language> languages = GApp.sInstance.getNewspaperProvider().getLanguages(mFilter);

            if (languages.size() > 1) {
                items.add(language);
                for (Language item : languages) {
                    Item langItem = new Item(Item.LANGUAGE);
                    langItem.filter = (NewspaperFilter) mFilter.clone();
                    langItem.filter.language = item;
                    langItem.filter.title = item.getName();
                    langItem.filter.titleCategory = language.title;
                    langItem.count = item.getNewspaperCount();

                    language.items.add(langItem);
                }
            }
        } finally {
            addDisabledCategory(items, language.title);
        }
    }

    /**
     * Fills a country row. The flag is shown at 32 DPI-scaled pixels square only on phones or
     * landscape tablets; a flag whose bitmap is not yet present is requested from the loader. The
     * count shows only when positive; ChildAdapter hides it beforehand, so rows recycled from a
     * row with a count do not keep it.
     */
    private void buildCountry(Item item, CommonListItem.CommonListItemHolder holder) {
        Country country = item.filter.country;
        holder.view.setTag(country);

        if (!GlobalConfiguration.isTablet() || mLocalStoreThumbnailSize.getIsLandscape()) {
            int lp = (int) (GlobalConfiguration.DPI * 32);
            ViewGroup.MarginLayoutParams riLp = (ViewGroup.MarginLayoutParams) holder.image.getLayoutParams();
            riLp.width = lp;
            riLp.height = lp;
            riLp.bottomMargin = 0;
            riLp.topMargin = 0;

            holder.image.setVisibility(View.VISIBLE);
            holder.image.setImageBitmap(country.getBitmap());

            // setImageBitmap(null) has already cleared any flag left from a recycled row before
            // the load starts.
            if (country.getBitmap() == null)
                mLoader.loadFlag(holder.image, country);
        }
        holder.txtTitle.setText(country.getName());

        if (item.count > 0) {
            holder.txtCount.setText(String.format("%d", item.count));
            holder.txtCount.setVisibility(View.VISIBLE);
        }
    }

    private void buildRegion(Item item, CommonListItem.CommonListItemHolder holder) {
        Category region = item.filter.region;
        holder.view.setTag(region);
        holder.txtTitle.setText(item.filter.region.getDisplayName());
        if (item.count > 0) {
            holder.txtCount.setText(String.format("%d", item.count));
            holder.txtCount.setVisibility(View.VISIBLE);
        }
    }

    private void buildLanguage(Item item, CommonListItem.CommonListItemHolder holder) {
        Language language = item.filter.language;
        holder.view.setTag(language);
        holder.txtTitle.setText(language.getName());
        if (item.count > 0) {
            holder.txtCount.setText(String.format("%d", item.count));
            holder.txtCount.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills a category row, with a thumbnail of its newspaper's latest issue on phones or
     * landscape tablets. The image area is reset to invisible with a loading background and sized
     * to getDimensionSize(72) square, then made visible only when that newspaper and issue date
     * exist.
     */
    private void buildCategory(Item item, CommonListItem.CommonListItemHolder holder) {
        Category category = item.filter.category;
        holder.txtCount.setVisibility(View.INVISIBLE);
        holder.view.setTag(category);
        holder.txtTitle.setText(category.getDisplayName());

        Newspaper np = category.getNewspaper();

        if (!GlobalConfiguration.isTablet() || mLocalStoreThumbnailSize.getIsLandscape()) {
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.image.setVisibility(View.INVISIBLE);
            holder.image.setBackgroundDrawable(new LogoLoaderDrawable());

            ViewGroup.MarginLayoutParams riLp = (ViewGroup.MarginLayoutParams) holder.image.getLayoutParams();
            final int imageWidth = GlobalConfiguration.getDimensionSize(72);
            riLp.width = imageWidth;
            riLp.height = imageWidth;
            riLp.topMargin = riLp.bottomMargin = (int) (GlobalConfiguration.DPI * 10);
            if (np != null && np.latestIssueDate != null) {
                holder.image.setVisibility(View.VISIBLE);
                ImageLoaderManager.LoadIssueThumbnailParams params = new ImageLoaderManager.LoadIssueThumbnailParams(np, np.latestIssueDate) {
                    @Override
                    public Bitmap prepareImage(Bitmap bitmap) {
                        // Crops bitmaps that would be taller than the square once scaled to
                        // imageWidth: a 200x300 bitmap at width 72 scales to height 108, over 72,
                        // so its top 200x200 is kept. A 300x200 bitmap scales to height 48 and
                        // passes through uncropped.
                        if (bitmap != null && bitmap.getWidth() != bitmap.getHeight()) {
                            int newHeight = (int) (bitmap.getHeight() * imageWidth * 1f / bitmap.getWidth());
                            if (newHeight > imageWidth) {
                                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getWidth());
                            }
                        }
                        return super.prepareImage(bitmap);
                    }
                };
                params.width = imageWidth;

                // The cache key is the request's URL parameters, which include the width set just
                // above.
                Bitmap bitmap = mCache.get(params.getUrlParams());
                if (bitmap != null)
                    holder.image.setImageBitmap(bitmap);
                else {
                    // On a miss the cache is handed to the loader along with the request.
                    params.cache = mCache;
                    mLoader.loadIssueThumbnail(holder.image, params, null);
                }
            }
        }
        if (item.count > 0) {
            holder.txtCount.setText(String.format("%d", item.count));
            holder.txtCount.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels any pending rebuild so its result is not delivered to an adapter that is no longer
     * shown.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        if (mLoadTask != null) {
            mLoadTask.cancel(false);
            mLoadTask = null;
        }
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public long getItemId(int position) {
        return mItems.size();
    }

    private int mExpendedPosition = -1;

    /**
     * Returns the open accordion group. When the stored index is unset or past the end of the
     * current items, it falls back to the first group that has entries and is not the types group,
     * or -1 if there is none. A valid stored index is kept even if the items under it changed.
     */
    private int getExpendedPosition() {
        if (mExpendedPosition < 0 || mExpendedPosition >= mItems.size()) {
            mExpendedPosition = -1;
            for (int i = 0; i < mItems.size(); i++) {
                Group item = mItems.get(i);
                if (!item.items.isEmpty() && item.type != Item.TYPES) {
                    mExpendedPosition = i;
                    break;
                }
            }
        }
        return mExpendedPosition;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept for binding, which reads this parent's width or height to size rows.
        mParentView = parent;

        // The layout is inflated without a parent, so the row's layout params come from the
        // RecyclerView's layout manager.
        return new FilterViewHolder(LayoutInflater.from(mContext).inflate(GlobalConfiguration.isTablet() ?
                R.layout.local_store_menu_list_item_header :
                R.layout.local_store_menu_list_item_header_simple, null));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Tablets bind the accordion, phones the horizontal strip; the same holder class serves
        // both, with views absent from one layout left null.
        if (GlobalConfiguration.isTablet())
            onBindViewHolderAccordion((FilterViewHolder) holder, position);
        else
            onBindViewHolderHorizontal((FilterViewHolder) holder, position);
    }

    private void buildType(Item item, CommonListItem.CommonListItemHolder holder) {
        holder.txtTitle.setText(item.title);
        if (item.count > 0) {
            holder.txtCount.setText(String.format("%d", item.count));
            holder.txtCount.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds one accordion group. Only the open group shows its nested list, which fills the
     * parent's height minus one header row per group: with a 600 px parent, 44 px rows and 4
     * groups, 600 - 176 = 424 px. An existing nested adapter is reused and pointed at this group,
     * so recycled rows do not create new adapters.
     */
    private void onBindViewHolderAccordion(final FilterViewHolder holder, final int position) {
        boolean isActive = getExpendedPosition() == position;

        final Group group = mItems.get(position);

        holder.listParent.setVisibility(isActive ? View.VISIBLE : View.GONE);

        final int itemHeight = GlobalConfiguration.getDimensionSize(44);
        final int height = mParentView.getHeight();
        if (position == getItemCount() - 1)
            holder.listParent.getLayoutParams().height = height - itemHeight * getItemCount();
        else
            holder.listParent.getLayoutParams().height = height - itemHeight * position - itemHeight * (getItemCount() - position);

        ChildAdapter adapter = (ChildAdapter) holder.list.getAdapter();
        if (adapter == null) {
            adapter = new ChildAdapter(group);
            holder.list.setAdapter(adapter);
        } else {
            adapter.setGroup(group);
            adapter.notifyDataSetChanged();
        }

        holder.text.setText(group.title);
        holder.text.setVisibility(!TextUtils.isEmpty(group.title) ? View.VISIBLE : View.GONE);

        holder.txtCount.setVisibility(View.GONE);
        holder.expandArrow.setVisibility(View.VISIBLE);
        // A dimmer arrow marks the open group.
        holder.expandArrow.setAlpha(isActive ? 0.15f : 0.5f);

        // On tablets the first row has no top splitter; the bottom splitter shows under the open
        // group and under the last row.
        holder.topSplitter.setVisibility(position > 0 || !GlobalConfiguration.isTablet() ? View.VISIBLE : View.INVISIBLE);
        holder.bottomSplitter.setVisibility(isActive || position == getItemCount() - 1 ? View.VISIBLE : View.INVISIBLE);

        // Direct-selection groups with a positive count show the count in place of the expand
        // arrow.
        if (group.type == Item.ALL_PUBLICATIONS && group.count > 0) {
            holder.txtCount.setText(String.format("%d", group.count));
            holder.txtCount.setVisibility(View.VISIBLE);
            holder.expandArrow.setVisibility(View.GONE);
        }

        // Direct-selection groups report the click and never open. Any other group becomes the
        // open one, and clicking the already-open group scrolls its list back to the top.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (group.type == Item.ALL_PUBLICATIONS) {
                    if (mListener != null)
                        mListener.onItemClick(group);
                    return;
                }
                if (mExpendedPosition == position) {
                    holder.list.scrollToPosition(0);
                }
                mExpendedPosition = position;
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Binds one title of the phone strip and sets its padding so that all titles fit the parent's
     * width. Disabled groups get the disabled colour and a disabled row view.
     */
    private void onBindViewHolderHorizontal(final FilterViewHolder holder, int position) {
        final Group item = mItems.get(position);
        holder.splitter.setVisibility(position < getItemCount() - 1 ? View.VISIBLE : View.INVISIBLE);
        holder.text.setText(item.title);
        holder.text.setTextColor(item.enabled ? Color.WHITE : sColorDisabled);
        holder.itemView.setEnabled(item.enabled);

        int padding = GlobalConfiguration.getDimensionSize(20);
        int splitterWidth = GlobalConfiguration.getDimensionSize(3);
        final int width = mParentView.getWidth();
        // Shrink the text size until all titles fit into the available width
        for (int i = 14; i > 1; i--) {
            // Unit 2 is TypedValue.COMPLEX_UNIT_SP.
            holder.text.setTextSize(2, i);
            float textWidth = 0;
            TextPaint textPaint = new TextPaint(holder.text.getPaint());
            for (int j = 0; j < getItemCount(); j++) {
                StaticLayout valStaticLayout = new StaticLayout(mItems.get(j).title, textPaint, width,
                        Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);
                textWidth += valStaticLayout.getLineMax(0);
            }
            final int freeSpace = (int) ((width - textWidth - padding - splitterWidth) / getItemCount());
            int itemPadding = (int) Math.max(0, freeSpace / 2f);
            if (itemPadding < GlobalConfiguration.getDimensionSize(3))
                continue;
            // With several titles, any shortfall of the side padding below the outer padding is
            // spread over the gaps between titles.
            if (getItemCount() > 1)
                itemPadding = (int) (itemPadding + Math.max(0, (padding - itemPadding) * 1f / (getItemCount() - 1)));
            holder.text.setPadding(position != 0 ? itemPadding : padding, 0, itemPadding, 0);
            break;
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopup(item);
            }
        });
    }

    /**
     * Opens the controller's filter popup listing the group's entries. A click reports the entry
     * at the holder's current adapter position to the listener, then closes the popup 100 ms later
     * on the shared handler, ignoring any error thrown while closing.
     */
    private void showPopup(final Group group) {
        mController.getFilterPopup().setTitle(group.title);
        mController.getFilterPopup().getList().setAdapter(new ChildAdapter(group) {
            @Override
            public void onBindViewHolder(ChildViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                // Set after super's binding, so this listener replaces the one ChildAdapter
                // installs and the row both reports the entry and closes the popup.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null)
                            mListener.onItemClick(group.items.get(holder.getAdapterPosition()));
                        HandlerHolder.getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mController.getFilterPopup().setShowPopup(false);
                                } catch (Throwable ignored) {
                                }
                            }
                        }, 100);
                    }
                });
            }
        });
        mController.getFilterPopup().setShowPopup(true);
    }

    /**
     * Nested list of a group's entries, shared by the accordion and the popup. The group can be
     * swapped with setGroup, after which the caller must notify a data change.
     */
    private class ChildAdapter extends RecyclerViewAdapter<ChildViewHolder> {
        private Group group;

        public ChildAdapter(Group group) {
            this.group = group;
        }

        public void setGroup(Group group) {
            this.group = group;
        }

        @Override
        public ChildViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ChildViewHolder(LayoutInflater.from(mContext).inflate(R.layout.local_store_menu_list_item, null));
        }

        @Override
        public void onBindViewHolder(ChildViewHolder holder, int position) {
            // Each recycled row is first reset (image hidden and its load cancelled, tag,
            // background, count and title cleared) so that the type-specific builder starts from a
            // blank row. Entries of any type not listed in the switch stay blank.
            final Item item = group.items.get(position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null)
                        mListener.onItemClick(item);
                }
            });

            holder.topSeparator.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
            holder.holder.image.setVisibility(View.GONE);
            holder.holder.view.setTag(null);
            mLoader.cancelLoadImage(holder.holder.image);
            holder.holder.image.setBackgroundDrawable(null);
            holder.holder.txtCount.setVisibility(View.INVISIBLE);
            holder.holder.txtTitle.setText(null);

            switch (item.type) {
                case Item.TYPES:
                    buildType(item, holder.holder);
                    break;
                case Item.COUNTRY:
                    buildCountry(item, holder.holder);
                    break;
                case Item.REGION:
                    buildRegion(item, holder.holder);
                    break;
                case Item.CATEGORY:
                    buildCategory(item, holder.holder);
                    break;
                case Item.LANGUAGE:
                    buildLanguage(item, holder.holder);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return group.items.size();
        }
    }

    /**
     * Views of one group row. The list and the splitter views may be absent from the phone layout,
     * hence the null check before configuring the list.
     */
    private class FilterViewHolder extends ViewHolderEx {
        public TextView text;
        public View expandArrow;
        public RecyclerView list;
        public View listParent;
        public TextView txtCount;
        public View splitter;
        public View topSplitter;
        public View bottomSplitter;

        public FilterViewHolder(View itemView) {
            super(itemView);

            text = (TextView) itemView.findViewById(R.id.title);
            expandArrow = itemView.findViewById(R.id.imageArrowDown);
            splitter = itemView.findViewById(R.id.splitter);
            txtCount = (TextView) itemView.findViewById(R.id.count);

            listParent = itemView.findViewById(R.id.listParent);
            list = (RecyclerView) itemView.findViewById(R.id.list);
            if (list != null) {
                list.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.VERTICAL, false));
                list.setHasFixedSize(true);
            }
            topSplitter = itemView.findViewById(R.id.topSplitter);
            bottomSplitter = itemView.findViewById(R.id.bottomSplitter);
        }

        @Override
        public void clean() {
            if (list != null) {
                // Detaching the nested adapter when the holder is cleaned.
                list.setAdapter(null);
            }
            super.clean();
        }
    }

    private class ChildViewHolder extends ViewHolderEx {
        public View topSeparator;
        public CommonListItem.CommonListItemHolder holder;

        public ChildViewHolder(View view) {
            super(view);
            topSeparator = view.findViewById(R.id.topSeparator);
            holder = new CommonListItem.CommonListItemHolder(view);
        }

        @Override
        public void clean() {
            // Stops any image load still targeting this row before it is reused.
            mLoader.cancelLoadImage(holder.image);
            super.clean();
        }
    }

    /**
     * Services passed into the filter before every build; an empty list makes buildData return no
     * groups.
     */
    protected abstract List<Service> getServices();

    /**
     * Section titles to show as disabled placeholders when their section is not built; the default
     * null adds none.
     */
    protected List<String> getDisabledCategories() {
        return null;
    }

    public interface Listener {
        void onItemClick(Item item);
    }

    private static class GroupItems extends ArrayList<Group> {
    }

    /**
     * A section of the panel: its own type and title plus the entries under it. Every group built
     * here has header true, which is what addDisabledCategory matches against.
     */
    public static class Group extends Item {
        public final List<Item> items = new ArrayList<>();
        public final boolean header;

        public Group(int type, String title, boolean header) {
            super(type, title);
            this.header = header;
        }
    }

    /**
     * One choice in the panel. filter is a clone of the adapter filter with this choice applied,
     * and count is the provider's newspaper count, shown only when positive. Only type entries and
     * groups carry a title; other entries take their displayed name from the filter.
     */
    public static class Item {
        public static final int ALL_PUBLICATIONS = 0;
        public static final int TYPES = 1;
        public static final int COUNTRY = 2;
        public static final int CATEGORY = 3;
        public static final int LANGUAGE = 4;
        public static final int REGION = 5;
        public final int type;
        public final String title;
        public NewspaperFilter filter;
        public int count;
        public boolean enabled = true;

        public Item(int type) {
            this(type, null);
        }

        public Item(int type, String title) {
            this.type = type;
            this.title = title;
        }
    }
}
