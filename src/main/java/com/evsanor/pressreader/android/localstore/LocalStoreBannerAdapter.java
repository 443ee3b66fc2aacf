/*
 * Shows a horizontal strip of filter buttons for a local store: one per publication type, a
 * free-titles entry outside unlimited mode, and one per country that has matching publications.
 * The list comes from buildData, which the constructor runs on the calling thread and reload runs
 * on a pool thread; reload's result replaces mItems in onPostExecute unless the task was
 * cancelled. Each item holds its own clone of the base NewspaperFilter, narrowed by type, mode or
 * country, plus a count from the newspaper provider. Binding measures the title to pick either
 * centred wrapped text or a width fitted to the text, and shows a country flag, loading it when
 * not cached. A click passes the item to the Listener.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.UserSocialProfile;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspaperDbAdapter;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.view.RecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class LocalStoreBannerAdapter extends RecyclerViewAdapter<LocalStoreBannerAdapter.LocalStoreBannerViewHolder> {
    private final Context mContext;
    private Listener mListener;
	private List<LocalStoreFilterAdapter.Item> mItems;
    private final LocalStoreThumbnailSize mLocalStoreThumbnailSize;
    private final NewspaperFilter mFilter;
    private AsyncTask<Void, Void, List<LocalStoreFilterAdapter.Item>> mLoadTask;
    /**
     * Set to 2 dimension units per side in the static block below; subtracted from the title's
     * measuring width and added to the centred title's padding.
     */
    public static final Rect shadowPadding = new Rect();
	/**
	 * Fixed row height (88 units on tablets, 70 otherwise) that every view holder applies to its
	 * item view.
	 */
	public static int getItemHeight() {
		return GlobalConfiguration.isTablet() ? GlobalConfiguration.getDimensionSize(88) : GlobalConfiguration.getDimensionSize(70);
	}

    private final ImageLoaderManager mLoader;
    private final LocalStoreController mController;
    static
    {
        shadowPadding.set(GlobalConfiguration.getDimensionSize(2),
                GlobalConfiguration.getDimensionSize(2),
                GlobalConfiguration.getDimensionSize(2),
                GlobalConfiguration.getDimensionSize(2));
    }


    public interface Listener {
        void onItemClick(LocalStoreFilterAdapter.Item item);
    }
    public LocalStoreBannerAdapter(Context context, ImageLoaderManager loader, LocalStoreController controller, NewspaperFilter filter, LocalStoreThumbnailSize thumbnailSize) {

        mContext = context;
        mLoader = loader;
        // Cloned because buildData changes services and keyword on mFilter, and those changes must
        // not reach the caller's filter.
        mFilter = (NewspaperFilter) filter.clone();
        mLocalStoreThumbnailSize = thumbnailSize;
        mController = controller;
        // The first build runs synchronously on the constructing thread, so the provider queries
        // run there too.
        mItems = buildData();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Synchronized on the adapter so the constructor's run and reload's pool-thread runs never
     * mutate mFilter at the same time. Items are added in a fixed order: types, then the free
     * entry, then countries. With no services it returns an empty list and does not start the flag
     * caching task.
     */
    private synchronized List<LocalStoreFilterAdapter.Item> buildData() {
        List<LocalStoreFilterAdapter.Item> result = new ArrayList<>(3);
        List<Service> services = new ArrayList<>(mController.getServices());
        if (services.isEmpty())
            return result;
        mFilter.setServices(services);
        // Cleared so that a search keyword in the passed filter does not narrow any of the counts.
        mFilter.filterKeyword = null;
        buildTypes(result);
        if (!mController.isUnlimitedMode())
            buildFree(result);
        addCountries(result);

        mLoader.execute(new ImageLoaderManager.CacheCountryFlagsTask());

        return result;
    }

    private void buildTypes(List<LocalStoreFilterAdapter.Item> result) {
        // A filter that already pins a type gets no type buttons.
        if (mFilter.type != null)
            return;
        // One item with type code 1 per type the provider reports, each with its own filter clone
        // so that setting type and title never touches mFilter.
        for (NewspaperDbAdapter.NewspaperTypeItem i : GApp.sInstance.getNewspaperProvider().getTypes(mFilter)) {
            String name = i.type.getLocalizedName();
            LocalStoreFilterAdapter.Item item = new LocalStoreFilterAdapter.Item(1, name);
            item.filter = (NewspaperFilter) mFilter.clone();
            item.filter.type = i.type;
            item.count = i.count;
            item.filter.title = name;
            result.add(item);
        }
    }

    /**
     * Only added when the Free-mode count is positive. The filter clone built for counting becomes
     * the item's filter.
     */
    private void buildFree(List<LocalStoreFilterAdapter.Item> result) {
        NewspaperFilter filter = (NewspaperFilter) mFilter.clone();
        filter.mode = NewspaperFilter.Mode.Free;
        int count = GApp.sInstance.getNewspaperProvider().getCount(filter);
        if (count > 0) {
            String name = GApp.sInstance.getString(R.string.free_titles_20char_max);
            LocalStoreFilterAdapter.Item item = new LocalStoreFilterAdapter.Item(1, name);
            item.filter = filter;
            item.count = count;
            item.filter.title = name;
            result.add(item);
        }
    }

    /**
     * Returns the index of the first item whose filter mode is Free, or -1 if there is none, for
     * example in unlimited mode when the base filter is not Free.
     */
    public int getFreeIndexPosition(){
        int freeIndexPosition = -1;
        for (int i = 0; i < mItems.size(); i ++) {
            if (NewspaperFilter.Mode.Free.equals(mItems.get(i).filter.mode)) {
                freeIndexPosition =  i;
                break;
            }
        }
        return freeIndexPosition;
    }

    private void addCountries(List<LocalStoreFilterAdapter.Item> result) {
        // A LinkedHashSet drops duplicates and keeps first-insertion order, which sets the button
        // order: hotzone country, then registered countries from online services' profiles, then
        // favourite publication countries.
        Set<String> isoCodes = new LinkedHashSet<>();
        if (GApp.sInstance.isValidIsoCode(GApp.sInstance.getHotzoneController().getCurrentCountry()))
            isoCodes.add(GApp.sInstance.getHotzoneController().getCurrentCountry().toLowerCase());

        for (Service s : GApp.sInstance.getServiceReachability().getOnlineServices()) {
            UserSocialProfile profile = PRRequests.getUserSocialProfile(s, false);
            if (profile != null) {
                if (GApp.sInstance.isValidIsoCode(profile.getUserRegisteredCountry()))
                    isoCodes.add(profile.getUserRegisteredCountry().toLowerCase());
            }
        }

        List<Country> listFavoritesCountries = GApp.sInstance.getNewspaperProvider().getPublicationCountryList(new NewspaperFilter(NewspaperFilter.Mode.Favorites));
        // Sorts by newspaper count, highest first; Collections.sort is stable, so equal counts
        // keep the provider's order.
        Collections.sort(listFavoritesCountries, new Comparator<Country>() {
            @Override
            public int compare(Country o1, Country o2) {

                if (o1.getNewspapersCount() > o2.getNewspapersCount())
                {
                    return -1;
                }
                if (o1.getNewspapersCount() < o2.getNewspapersCount())
                {
                    return 1;
                }
                return 0;
            }
        });
        for (Country country : listFavoritesCountries)
            isoCodes.add(country.getISOCode().toLowerCase());
        // The device country is used only when no other source gave a code.
        if (isoCodes.isEmpty()) {
            Country count = Country.getDeviceCountry();
            if (count != null)
                isoCodes.add(count.getISOCode().toLowerCase());
        }

        for (String iso : isoCodes) {
            if (TextUtils.isEmpty(iso))
                continue;
            // A Country is built from the ISO code alone, and codes whose resulting name is empty
            // are skipped.
            Country country = new Country(iso, null, 0);
            if (TextUtils.isEmpty(country.getName()))
                continue;
            LocalStoreFilterAdapter.Item item = new LocalStoreFilterAdapter.Item(2, country.getName());
            item.filter = (NewspaperFilter) mFilter.clone();
            item.filter.country = country;
            item.filter.title = country.getName();
            item.filter.setServices(mController.getServices());
            item.count = GApp.sInstance.getNewspaperProvider().getCount(item.filter);
            // Country items (type code 2) are kept only when the narrowed filter matches at least
            // one publication.
            if (item.count > 0)
                result.add(item);
        }
    }

    @Override
    public LocalStoreBannerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent; the view holder then sets explicit layout params.
        return new LocalStoreBannerViewHolder(LayoutInflater.from(mContext).inflate(R.layout.filter_button, null));
    }

    /**
     * Tablets use the fixed thumbnail width. Phones start at 2.25 items per available width; if
     * all items would fit, the space shrinks by twice (detail padding minus 8 dp) and is split
     * evenly. Example: width 1080 gives 480; with 2 items 960 < 1080, and if the padding term is
     * 24 the space becomes 1032, 1032 / 480 truncates to 2, so each item is 516.
     */
    protected int getItemWidth(LocalStoreBannerViewHolder holder, int position) {
        if (GlobalConfiguration.isTablet()) {
            return mLocalStoreThumbnailSize.getThumbnailWidth();
        }
        float space = mLocalStoreThumbnailSize.getWidth();
        float width = space / 2.25f;
        if (getItemCount() * width < space) {
            space -= (mLocalStoreThumbnailSize.getDetailsPaddingHorizontal() - 8 * GlobalConfiguration.DPI) * 2.0f;
            width = space / Math.min(getItemCount(), (int) (space / width * 1.0f) );
        }
        return (int) width;
    }

    public class LocalStoreBannerViewHolder extends RecyclerViewAdapter.ViewHolderEx {
        public TextView title;
        public TextView counter;
        public ImageView image;

        public LocalStoreBannerViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            counter = (TextView) view.findViewById(R.id.counter);
            image = (ImageView) view.findViewById(R.id.image);
            // Counter text is 12 on tablets and 10 on phones.
            counter.setTextSize(GlobalConfiguration.isTablet() ? 12 : 10);

            // Height is fixed here; width stays WRAP_CONTENT until onBindViewHolder overwrites it.
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getItemHeight()));
            float titleTextSize = GlobalConfiguration.isTablet() ? 16 : 14;
            // The title shrinks to 13 on phones whose thumbnail area is at most 800 wide, and on
            // tablets with density at most 1.5 and a screen size below XLARGE.
            if (!GlobalConfiguration.isTablet() && mLocalStoreThumbnailSize.getWidth() <= 800)
                titleTextSize = 13;
            if (GlobalConfiguration.isTablet() && GlobalConfiguration.DPI <= 1.5f && GlobalConfiguration.SCREEN_SIZE < Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                titleTextSize = 13;
            }
            title.setTextSize(titleTextSize);
            float padding = GApp.sInstance.getResources().getDimensionPixelOffset(R.dimen.default_padding);
            // On phones the inner padding is capped at 2 dp.
            if (!GlobalConfiguration.isTablet())
                padding = Math.min(padding, GlobalConfiguration.DPI * 2);

            View selectable = view.findViewById(R.id.filterSelectable);
            selectable.setPadding((int) padding, (int) padding, (int) padding, (int) padding);
            counter.setPadding(0, 0, GlobalConfiguration.getDimensionSize(5), GlobalConfiguration.getDimensionSize(GlobalConfiguration.isTablet() ? 3 : 1));
        }

        @Override
        public void clean() {
            // Drops the country tag set during binding before the base cleanup runs.
            image.setTag(null);
            super.clean();
        }
    }

	@Override
	public void onBindViewHolder(final LocalStoreBannerViewHolder holder, int position) {

		final View layout = holder.itemView;
		int w = getItemWidth(holder, position);
		layout.getLayoutParams().width = w;
		final LocalStoreFilterAdapter.Item item = mItems.get(position);

		TextView tv = holder.title;
		// Text width is the item width minus a margin of 20 dp per side on tablets or 10 dp on
		// phones, minus the shadow padding. Country items lose a further 36 dp for the flag.
		// Example: phone, DPI 2, width 480 gives 480 − 40 − shadow.
		int maxWidth = (int) (w - 2 * (float) (GlobalConfiguration.isTablet() ? 20 : 10) * GlobalConfiguration.DPI - shadowPadding.left - shadowPadding.right );
		if (item.filter.country != null) {
			maxWidth -= 36 * GlobalConfiguration.DPI;
		}
		String[] split = item.title.split(" ");

		StaticLayout layoutText = new StaticLayout(item.title.toUpperCase(), tv.getPaint(), maxWidth, Layout.Alignment.ALIGN_NORMAL, 1, 1, false);
		// True when the measured text needs more lines than the title has space-separated words,
		// meaning a word was broken. Example: a two-word title laid out on three lines is centred,
		// given full width and unlimited lines, and shown without a flag.
		boolean textWithSpaces = layoutText.getLineCount() > split.length;
		if (textWithSpaces) {
			tv.setGravity(Gravity.CENTER);
			tv.setPadding((int) (shadowPadding.left + 3 * GlobalConfiguration.DPI), 0,
					(int) (shadowPadding.right + 3 * GlobalConfiguration.DPI), 0);
			tv.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			tv.setMaxLines(Integer.MAX_VALUE);
		} else {
			tv.setGravity(Gravity.NO_GRAVITY);
			tv.setPadding(0, 0, 0, 0);
			// Otherwise the title width becomes the widest measured line plus 1 px.
			float rez = 0;
			for (int i = 0; i < layoutText.getLineCount(); i++) {
				rez = Math.max(rez, layoutText.getLineWidth(i));
			}
			tv.getLayoutParams().width = (int) (rez + 1);

			// On phones, titles of more than one word may take at least two lines.
			if (!GlobalConfiguration.isTablet() && split.length > 1) {
				tv.setMaxLines(Math.max(2, layoutText.getLineCount()));
			} else {
				tv.setMaxLines(layoutText.getLineCount());
			}

			// On phones with more than two items, the item width from getItemWidth is replaced by
			// the text width plus 37 units, plus 32 more for a country flag.
			if (!GlobalConfiguration.isTablet() && (mItems.size() > 2)) {
				layout.getLayoutParams().width = tv.getLayoutParams().width + GlobalConfiguration.getDimensionSize(37);
				if (item.filter.country != null)
					layout.getLayoutParams().width += GlobalConfiguration.getDimensionSize(32);
			}
		}
		// Needed because the width was changed through the layout params directly.
		tv.requestLayout();
		tv.setText(item.title);
		holder.counter.setText(String.valueOf(item.count));
		// The counter is hidden when the count is zero or below.
		holder.counter.setVisibility(item.count > 0 ? View.VISIBLE : View.GONE);
		ImageView iv = holder.image;
		// Reset first so a recycled holder never keeps the flag of a previous item.
		iv.setTag(null);
		iv.setVisibility(View.GONE);
		if (!textWithSpaces) {
			// The cached flag bitmap is shown at once; when it is null the loader fetches it for
			// this view, and the tag identifies the country the view now shows.
			if (item.type == 2 && !TextUtils.isEmpty(item.title) && item.filter.country != null) {
				iv.setVisibility(View.VISIBLE);
				Bitmap bitmap = item.filter.country.getBitmap();
				iv.setImageBitmap(bitmap);
				iv.setTag(item.filter.country);
				if (bitmap == null) {
					mLoader.loadFlag(iv, item.filter.country);
				}
			}
		}
		// The listener is read at click time, so a listener set after binding still receives
		// clicks.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onItemClick(item);
			}
		});
	}

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Cancels any earlier load, rebinds the current items at once, then rebuilds on the thread
     * pool. cancel(false) does not interrupt a running build; its result is simply dropped in
     * onPostExecute.
     */
    public void reload() {
        if (mLoadTask != null)
            mLoadTask.cancel(false);

        notifyDataSetChanged();

        mLoadTask = new AsyncTask<Void, Void, List<LocalStoreFilterAdapter.Item>>() {
            @Override
            protected List<LocalStoreFilterAdapter.Item> doInBackground(Void... params) {
                return buildData();
            }

            @Override
            protected void onPostExecute(List<LocalStoreFilterAdapter.Item> items) {
                if (isCancelled())
                    return;

                mItems = items;
                notifyDataSetChanged();
            }
        };
        mLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Cancelling here stops a pending result from replacing mItems after the adapter is
        // detached.
        if (mLoadTask != null) {
            mLoadTask.cancel(false);
            mLoadTask = null;
        }
        super.onDetachedFromRecyclerView(recyclerView);
    }
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public String toString() {
        return " Adapter " + this.getClass().getName() + " LocalStoreBannerAdapter" +
                " Count " + getItemCount() + " Filter  " + mFilter.toString() +
                " ThumbnailSize = " + mLocalStoreThumbnailSize;
    }

}
