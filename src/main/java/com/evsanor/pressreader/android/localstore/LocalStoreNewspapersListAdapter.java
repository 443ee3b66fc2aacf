/*
 * Backs a RecyclerView of newspapers for the local store: it keeps one list that is sorted when
 * built and can be reordered, truncated, swapped or given newer issue dates, and it binds each
 * entry to a LocalStoreNewspaperView. Binding builds a thumbnail request, sets icons and progress
 * visibility, and attaches click handlers that share a one-second debounce. Title sorting can put
 * a configured set of cids, or else titles with a configured prefix, first; both settings are read
 * once from resources into static fields. An optional preload path uses two hidden dummy views to
 * fetch the next two thumbnails in the scroll direction into a static LRU cache, but only when
 * isPreloadItems returns true.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.LruCache;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspaperDbAdapter;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.mylibrary.MyLibraryController;
import com.evsanor.pressreader.android.view.ViewBitmapInterface;
import com.evsanor.pressreader.android.view.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class LocalStoreNewspapersListAdapter extends NewspapersBaseAdapter {

	/**
	 * Shared by every adapter instance; with LruCache's default sizeOf each bitmap counts as one,
	 * so the 30 below is an entry count.
	 */
	private static final LruCache<String, Bitmap> sMemCache;
	/**
	 * Cids that Title sorting puts first, in the order listed; empty means the rule is off.
	 */
	private static String[] mPrivilegedSortCids = {};
	/**
	 * Title prefix that Title sorting puts first, used only when no cids are configured; empty
	 * means off.
	 */
	private static String mPrivilegedSortString = "";
	
	static {
		// A missing resource leaves the array empty; entries are trimmed, so "a, b" yields
		// {"a","b"}.
		try {
			String cidsString = GApp.sInstance.getString(R.string.priv_sort_cids).trim();
			if (!TextUtils.isEmpty(cidsString)) {
				mPrivilegedSortCids = cidsString.split(",");
				for (int i = 0; i < mPrivilegedSortCids.length; i++) {
					mPrivilegedSortCids[i] = mPrivilegedSortCids[i].trim();
				}
			}
		} catch (Resources.NotFoundException e) {
		}

		try {
			mPrivilegedSortString = GApp.sInstance.getString(R.string.priv_sort_string);
		} catch (Resources.NotFoundException e) {
		}

		sMemCache = new LruCache<String, Bitmap>(30);
	}

	/**
	 * Two off-screen load targets, which is why preloading reaches exactly two positions beyond
	 * the bound one.
	 */
	private final ImageDummy[] mDummyView = { new ImageDummy(GApp.sInstance, null),
			new ImageDummy(GApp.sInstance, null) };

	private final Params mParams;
	private final LocalStoreController mLocalStoreController;

	protected final NewspaperFilter mFilter;
	protected List<Newspaper> mNewspapers;

	public LocalStoreNewspapersListAdapter(Context context, RecyclerView listView, LocalStoreThumbnailSize thumbnailSize,
			ImageLoaderManager imgLoader, NewspaperFilter filter, List<Newspaper> items, Params params,
			ViewMode viewMode,	LocalStoreController controller) {
		super(context, listView, thumbnailSize, imgLoader, params.imageCache, viewMode);
		mFilter = filter;
		mParams = params;
		// A null list becomes empty, so getItemCount returns 0 instead of throwing.
		mNewspapers = items != null ? items : new ArrayList<Newspaper>();
		mLocalStoreController = controller;
		// Sorting here means the list is already reordered, and possibly truncated to maxCount,
		// before the first bind.
		sort(filter.sort);
	}

	@Override
	public String toString() {
		String type = " Adapter " + this.getClass().getName() + " LocalStoreNewspapersListAdapter";
		String count = " Count " + getItemCount() + " OriginalCount=" + mNewspapers.size();
		String filter = " Filter  " + mFilter.toString();
		String viewMode = " ViewMode  " + mViewMode.toString();
		String thType = " ThumbnailSize = " + mThumbnailSize;

		return type + count + filter + viewMode + thType;
	}

	public static class Params {
		public boolean showSupplementsIcon = true;
		public int imageCache = 7;
	}

	public static class LocalStoreGridLayoutManager extends GridLayoutManager {
		public LocalStoreGridLayoutManager(Context context, int spanCount) {
			super(context, spanCount);
			this.setOrientation(LinearLayoutManager.HORIZONTAL);
		}

	}

	public interface Listener {
		public void onItemClick(Newspaper newspaper, boolean freeDownloading);
	}

	@Override
	protected boolean isInCloud(Newspaper newspaper) {
		// With a controller, "in cloud" means recently read for this cid and latest issue date;
		// otherwise the base rule applies.
		if (mLocalStoreController != null)
			return mLocalStoreController.isRecentlyRead(newspaper.getCid(), newspaper.latestIssueDate);
		else
			return super.isInCloud(newspaper);
	}
	
	@Override
	protected MyLibraryController getMyLibraryController() {
		if (mLocalStoreController != null)
			return  mLocalStoreController.getMyLibraryController();
		return null;
	}

	/**
	 * Returns null for an out-of-range position instead of throwing.
	 */
	public Newspaper getItemByPosition(int pos) {
		if (pos >= 0 && pos < mNewspapers.size()) {
			return mNewspapers.get(pos);
		} else {
			return null;
		}
	}

	@Override
	public NewspapersBaseAdapter.NewspapersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View row = LayoutInflater.from(mContext).inflate(R.layout.local_store_newspaper_item, null);
		LocalStoreNewspaperView newspaperItemView = (LocalStoreNewspaperView) row.findViewById(R.id.viewItem);

		newspaperItemView.init(row);
		// When preloading is on, item views read the same static cache the dummies fill, so
		// preloaded thumbnails are found on bind.
		if (isPreloadItems())
			newspaperItemView.setImageCache(sMemCache);
		else
			newspaperItemView.setImageCache(mImageCache);

		return new NewspapersBaseAdapter.NewspapersViewHolder(row, newspaperItemView);
	}

	/**
	 * Position of the previous preloading bind; null until the first one, so the first preload
	 * runs forward.
	 */
	private Integer mLastLoadedViewPosition;

	@Override
	public void onBindViewHolder(NewspapersBaseAdapter.NewspapersViewHolder holder, int position) {

		// Release load dummy image
		for (ImageDummy dummy : mDummyView) {
			dummy.setTag(null);
		}

		Newspaper item = mNewspapers.get(position);
		LocalStoreNewspaperView newspaperItemView = (LocalStoreNewspaperView) holder.newspaperItemView;
		newspaperItemView.setShowFreeIcon(showFreeIcon());

		ImageLoaderManager.LoadIssueThumbnailParams mainImgLoadParams = new ImageLoaderManager.LoadIssueThumbnailParams(
				item, item.getMaxIssueDate());
		// Lets the view show an older cached thumbnail while the current issue's image loads.
		mainImgLoadParams.loadOldCachedImage = true;

		bindItemToMyLibrary(newspaperItemView, item, mainImgLoadParams.issueDate);

		// A group always shows the supplements icon and hides download progress; INVISIBLE keeps
		// the space the progress view takes up.
		boolean isGroup = !item.getGroupItems().isEmpty();

		boolean showSuppIcon = isGroup || (mParams.showSupplementsIcon && item.getSupplementsCount() > 0);

		newspaperItemView.getDownloadProgress().setVisibility(!isGroup ? View.VISIBLE : View.INVISIBLE);

		ViewMode localViewModel = mViewMode;

		newspaperItemView.setIsLastItemInRow(isLastColumn(position));
		
		// prepareView gets the same params object whose widthView and heightView buildItem reads
		// next, so it must run first.
		prepareView(mainImgLoadParams, newspaperItemView, localViewModel);

		newspaperItemView.buildItem(mainImgLoadParams.widthView, mainImgLoadParams.heightView, mImgLoader, null,
				mainImgLoadParams, showSuppIcon, localViewModel, mFilter);

		handleClick(holder, item);

		holder.itemView.requestLayout();

		// Runs after the bind so the preload uses the width this bind computed.
		preloadItems(position, mainImgLoadParams.width);
	}

	private void preloadItems(int position, int width) {
		if (!isPreloadItems())
			return;
		
		boolean isLeftDirection = true;
		// Binding a lower position than last time means scrolling back: after 5, binding 3 loads 2
		// and 1; binding 6 loads 7 and 8.
		if (mLastLoadedViewPosition != null && position < mLastLoadedViewPosition)
			isLeftDirection = false;

		mLastLoadedViewPosition = position;

		for (int i = 0; i < mDummyView.length; i++) {
			int pos = isLeftDirection ? mLastLoadedViewPosition + (i + 1) : mLastLoadedViewPosition - (i + 1);
			loadDummyImage(mDummyView[i], pos, width);
		}
	}
	
	private void handleClick(NewspapersBaseAdapter.NewspapersViewHolder holder, Newspaper item) {

		// One timestamp per bind, shared by all three listeners: a click on any of them within
		// 1000 ms of the last accepted click on any of them is ignored.
		final NDWrapper<Long> clickHandled = new NDWrapper<>(0L);

		holder.newspaperItemView.getDownloadProgress().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (Math.abs(clickHandled.value - System.currentTimeMillis()) <= 1000)
					return;
				clickHandled.value = System.currentTimeMillis();

				downloadItemClick(holder.newspaperItemView, item, item.latestIssueDate, null, 2);
			}
		});

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (Math.abs(clickHandled.value - System.currentTimeMillis()) <= 1000)
					return;
				clickHandled.value = System.currentTimeMillis();

				if (getMyLibraryController() != null) {
					getMyLibraryController().openOrder(mFilter, item);
				}
			}
		});

		holder.newspaperItemView.getItemInfo().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (Math.abs(clickHandled.value - System.currentTimeMillis()) <= 1000)
					return;
				clickHandled.value = System.currentTimeMillis();

				if (getMyLibraryController() != null) {
					getMyLibraryController().openOrder(mFilter, item);
				}

			}
		});

		ViewUtils.zoomInPerformAsClick(holder.newspaperItemView);
	}

	@Override
	public long getItemId(int position) {
		// id must be unique
		Newspaper item = mNewspapers.get(position);
		// The cid, latest issue date and title are joined with underscores, and the String hash is
		// widened to a long.
		return (item.getCid() + "_" + item.latestIssueDate + "_" + item.getTitle()).hashCode();
	}

	@Override
	public int getItemCount() {
		return mNewspapers.size();
	}

	@Override
	public boolean hasMore() {
		return getItemCount() > 0 && mNewspapers.size() != getItemCount();
	}

	protected boolean showFreeIcon() {
		return !mLocalStoreController.isUnlimitedMode();
	}

	/**
	 * Sorts the newspaper list by the given sort type.
	 */
	private void sort(NewspaperFilter.SortType sort) {
		// A null sort keeps the current order and also skips the country promotion and the
		// maxCount cut below.
		if (sort == null) {
			return;
		}

		Comparator<Newspaper> comp = null;
		switch (sort) {
		case Date:
			comp = new NewspaperDbAdapter.ComparatorDate();
			break;
		case Title:
			comp = new Comparator<Newspaper>() {
				@Override
				public int compare(Newspaper lhs, Newspaper rhs) {
					// Order: configured cids first, by their list position; else, with no cids
					// configured, titles starting with the prefix first; then filter-compliant
					// items; then simplified title, ignoring case. With cids {"x","y"}, x sorts
					// before y and both sort before any other cid.
					Integer result = null;

					int length = mPrivilegedSortCids.length;
					if (length > 0) {
						List<String> keywords = Arrays.asList(mPrivilegedSortCids);
						String lhsString = lhs.getCid();
						String rhsString = rhs.getCid();

						boolean lhsContains = keywords.contains(lhsString);
						boolean rhsContains = keywords.contains(rhsString);

						if (lhsContains && !rhsContains)
							result = -1;
						else if (!lhsContains && rhsContains)
							result = 1;
						else if (lhsContains && rhsContains) {
							int lhsResult = keywords.indexOf(lhsString);
							int rhsResult = keywords.indexOf(rhsString);
							result = (Integer) lhsResult;
							// Compares the two indexes in the cid list, so an earlier configured
							// cid sorts first.
							result = result.compareTo(rhsResult);
						}
					} else if (mPrivilegedSortString.length() > 0) {
						String lhsString = lhs.getTitle();
						String rhsString = rhs.getTitle();

						boolean lhsContains = lhsString.startsWith(mPrivilegedSortString);
						boolean rhsContains = rhsString.startsWith(mPrivilegedSortString);

						if (lhsContains && !rhsContains)
							result = -1;
						else if (!lhsContains && rhsContains)
							result = 1;
					}

					// Reached when neither item is privileged, or, under the prefix rule, when
					// both are.
					if (result == null) {
						if (lhs.mFilterCompliant != rhs.mFilterCompliant)
							result = lhs.mFilterCompliant ? -1 : 1;
					}

					if (result == null)
						return lhs.getTitleSimplified().compareToIgnoreCase(rhs.getTitleSimplified());

					return result;
				}
			};
			break;
		case Rate:
			comp = new NewspaperDbAdapter.ComparatorRate();
			break;
		case FeaturedOrder:
			comp = new NewspaperDbAdapter.ComparatorFeatured();
			break;
		default:
			break;
		}
		// Collections.sort is stable, so items that compare equal keep their relative order.
		Collections.sort(mNewspapers, comp);

		// For free, rate-sorted lists in hub mode, items from the user's country move to the
		// front. The country comes from the hotzone controller when its ISO code is valid, else
		// from the device country; it is lowercased before being matched.
		if (mFilter.mode.equals(NewspaperFilter.Mode.Free) && mFilter.sort.equals(NewspaperFilter.SortType.Rate) && isHub()) {
			HashSet<String> userCountries = new HashSet<String>();
			if (GApp.sInstance.isValidIsoCode(GApp.sInstance.getHotzoneController().getCurrentCountry()))
				userCountries.add(GApp.sInstance.getHotzoneController().getCurrentCountry().toLowerCase());

			if (userCountries.isEmpty()) {
				Country deviceCountry = Country.getDeviceCountry();
				if (deviceCountry != null) {
					String defaultCountry = deviceCountry.getISOCode();
					userCountries.add(defaultCountry.toLowerCase());
				}
			}

			if (!userCountries.isEmpty()) {
				List<Newspaper> localCountry = new ArrayList<Newspaper>();
				// The index advances only when nothing is removed, since remove shifts the next
				// item into slot i; moved items keep their rate order at the front.
				for (int i = 0; i < mNewspapers.size();) {
					Newspaper temp = mNewspapers.get(i);
					if (userCountries.contains(temp.getCountryISOCode())) {
						localCountry.add(mNewspapers.remove(i));
					} else {
						i++;
					}
				}
				mNewspapers.addAll(0, localCountry);
			}
		}

		// A maxCount of 0 or less means no limit; with maxCount 10 and 25 items, only the first 10
		// are kept.
		if (mFilter.maxCount > 0 && mFilter.maxCount < mNewspapers.size())
			mNewspapers = mNewspapers.subList(0, mFilter.maxCount);
	}

	public void build(List<Newspaper> items, NewspaperFilter.SortType sort) {
		build(items, sort, true);
	}

	public void build(List<Newspaper> items, NewspaperFilter.SortType sort, boolean sendNotify) {
		// The caller's list is stored without a copy and sorted in place, so the caller sees the
		// new order.
		mNewspapers = items;
		// The sort type is written back into the filter, so later sorts and the free-country check
		// use it.
		mFilter.sort = sort;
		sort(mFilter.sort);
		if (sendNotify)
			notifyDataSetChanged();
	}

	public List<Newspaper> getItems() {
		return mNewspapers;
	}

	/**
	 * Merges dates from a map keyed by cid and only ever moves them later. For example, a stored
	 * activation date in March and an incoming one in May becomes May; an incoming null changes
	 * nothing. One notify runs at the end, only if something changed; Recently mode is left as is.
	 */
	public void updateDates(HashMap<String, Newspaper> map) {
		if (mFilter.mode.equals(NewspaperFilter.Mode.Recently))
			return;

		boolean needUpdate = false;
		for (Newspaper item : getItems()) {
			Newspaper in = map.get(item.getCid());
			if (in != null) {
				if (in.latestIssueActivationDate != null
						&& (item.latestIssueActivationDate == null || item.latestIssueActivationDate.getTime() < in.latestIssueActivationDate
								.getTime())) {
					item.latestIssueActivationDate = in.latestIssueActivationDate;
					needUpdate = true;
				}

				// The incoming date is compared with the item's max issue date, but only
				// latestIssueDate is written.
				Date itemDate = item.getMaxIssueDate();
				if (in.latestIssueDate != null && (itemDate == null || itemDate.getTime() < in.latestIssueDate.getTime())) {
					item.latestIssueDate = in.latestIssueDate;
					needUpdate = true;
				}
			}
		}

		if (needUpdate) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Linear search for the first matching cid; null, empty or unknown ids give -1.
	 */
	public int getItemPosition(String id) {
		if (TextUtils.isEmpty(id))
			return -1;

		for (int i = 0; i < mNewspapers.size(); i++) {
			if (id.equals(mNewspapers.get(i).getCid()))
				return i;
		}

		return -1;
	}

	@Override
	public void clear() {
		for (ImageDummy dummy : mDummyView) {
			// Drops any pending dummy loads before the list is replaced with a new empty one.
			ImageLoaderManager.setViewTag(dummy, null);
		}
		super.clear();
		mNewspapers = new ArrayList<Newspaper>();
	}

	private void loadDummyImage(View view, int position, int width) {
		// Clearing the tag first drops this dummy's earlier request, even if the new position is
		// then skipped.
		ImageLoaderManager.setViewTag(view, null);

		if (position < 0 || position >= getItemCount())
			return;

		Newspaper item = getItems().get(position);

		ImageLoaderManager.LoadIssueThumbnailParams loadParams = new ImageLoaderManager.LoadIssueThumbnailParams(item,
				item.getMaxIssueDate());
		loadParams.loadOldCachedImage = true;
		loadParams.scale = ImageLoaderManager.Scale.Width;
		loadParams.width = width;

		// No issue date means no thumbnail to fetch.
		if (loadParams.issueDate == null)
			return;

		// Only the final value, false, reaches the loader; the earlier true has no effect on this
		// path.
		loadParams.loadOldCachedImage = false;
		loadParams.cache = sMemCache;
		// Skips the load when the static cache already holds this thumbnail, keyed by
		// getUrlParams.
		if (loadParams.cache.get(loadParams.getUrlParams()) != null)
			return;

		mImgLoader.loadIssueThumbnail(view, loadParams);
	}

	/**
	 * Never attached to a layout; setImageBitmap discards the bitmap, so a preload keeps only what
	 * the load leaves in the params' cache.
	 */
	private class ImageDummy extends View implements ViewBitmapInterface {

		public ImageDummy(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void setImageBitmap(Bitmap bm, boolean withFade, Object tag) {
			// do nothing
		}

	}

	/**
	 * Returns false here, so preloading and the static cache in onCreateViewHolder stay off unless
	 * a subclass overrides this.
	 */
	protected boolean isPreloadItems() {
		return false;
	}
}
