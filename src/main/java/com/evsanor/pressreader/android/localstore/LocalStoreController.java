/*
 * Holds the shared state of the local store screen: the service list and unlimited flag that the
 * banner adapter reads, a set of recently read issues keyed by content id and day, and references
 * to the navigation bar, toolbar, filter popup, library controller and scroll listener.
 * onVerticalScroll moves the navigation bar and dependent views with each scroll step. Views left
 * between fully shown and fully hidden get a snap animation, which starts 500 ms after the last
 * scroll.
 */
package com.evsanor.pressreader.android.localstore;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.text.TextUtils;
import android.view.View;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.mylibrary.MyLibraryController;
import com.evsanor.pressreader.android.view.NavigationBarLayout;
import com.evsanor.pressreader.android.view.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class LocalStoreController {

	/**
	 * Turns a date into an 8-digit year-month-day, so recent-read keys match by day and ignore the
	 * time.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	private boolean mUnlimitedMode;
	private List<Service> mServices;
	private MyLibraryController mMyLibraryController;
	private boolean mShowSearch = true;
	private NavigationBarLayout mDrawerLayout;
	private LocalStoreToolBar mLocalStoreToolbar;
	private LocalStoreFilterPopup mFilterPopup;
	private HashSet<String> recentlyNewspapers = new HashSet<>();
	private List<MyAnimation> mAnimationList = new ArrayList<>();
	private ViewUtils.ScrollListener mScrollListener;
	/**
	 * Removes any other pending copy of itself, then snaps each view queued by the last
	 * onVerticalScroll.
	 */
	private Runnable mAutoExpandMenuRunnable = new Runnable() {
		@Override
		public void run() {
			HandlerHolder.getHandler().removeCallbacks(LocalStoreController.this.mAutoExpandMenuRunnable);
			for (MyAnimation animation : mAnimationList) {
				animation.startAnimation();
			}
		}
	};

	/**
	 * Animates one view's translationY from its current value to 0 when showing or to -height when
	 * hiding.
	 */
	private class MyAnimation {
		private View view;
		private int height;
		private ValueAnimator animator;
		private boolean show;

		public MyAnimation(View view, int height, boolean show) {
			this.view = view;
			this.height = height;
			this.show = show;
		}

		public void startAnimation() {
			float y = show ? 0 : -height;
			animator = ObjectAnimator.ofFloat(view, "translationY", view.getTranslationY(), y);
			animator.start();
		}

		public void cancel() {
			if (animator != null)
				animator.cancel();
			animator = null;
		}
	}

	public void setNavigationBarLayout(NavigationBarLayout layout) {
		mDrawerLayout = layout;
	}

	public NavigationBarLayout getNavigationBarLayout() {
		return mDrawerLayout;
	}

	public void setScrollListener(ViewUtils.ScrollListener listener) {
		mScrollListener = listener;
	}

	public ViewUtils.ScrollListener getScrollListener() {
		return mScrollListener;
	}

	public void setFilterPopup(LocalStoreFilterPopup popup) {
		mFilterPopup = popup;
	}

	public LocalStoreFilterPopup getFilterPopup() {
		return mFilterPopup;
	}

	public LocalStoreController() {
		// The initial services come from the online services; setServices replaces them later.
		mServices = GApp.sInstance.getServiceReachability().getOnlineServices(true);
	}

	public boolean isRecentlyRead(String cid, Date date) {
		if (TextUtils.isEmpty(cid) || date == null)
			return false;
		// Looks up the same cid plus day key that setRecentlyNewspapers builds; an empty cid or
		// null date is never recent.
		return recentlyNewspapers.contains(cid + dateFormat.format(date));
	}

	public void setRecentlyNewspapers(List<Newspaper> newspapers) {
		// The set is replaced, not added to, and newspapers without a latest issue date are
		// skipped.
		recentlyNewspapers = new HashSet<>();
		for (Newspaper newspaper : newspapers) {
			if (newspaper.latestIssueDate == null)
				continue;
			recentlyNewspapers.add(newspaper.getCid() + dateFormat.format(newspaper.latestIssueDate));
		}
	}

	public void setServices(List<Service> services, boolean unlimitedMode) {
		mServices = services;
		mUnlimitedMode = unlimitedMode;
	}

	public boolean isUnlimitedMode() {
		return mUnlimitedMode;
	}

	public List<Service> getServices() {
		// Returns a copy, so callers such as getServicesHash can sort it without changing
		// mServices.
		return new ArrayList<>(mServices);
	}

	/**
	 * Sorts ids in ascending order and prefixes the mode. Example: ids 7 and 3 with mode off give
	 * "UnlimitedMode false , 3, 7", because the builder is never empty when the first separator is
	 * checked.
	 */
	public String getServicesHash() {
		List<Service> services = getServices();
		Collections.sort(services, new Comparator<Service>() {
			@Override
			public int compare(Service lhs, Service rhs) {
				if (lhs.getId() == rhs.getId()) {
					return 0;
				}
				return lhs.getId() > rhs.getId() ? 1 : -1;
			}
		});
		StringBuilder result = new StringBuilder();
		result.append("UnlimitedMode " + mUnlimitedMode + " ");
		for (Service s : services) {
			if (result.length() > 0)
				result.append(", ");
			result.append(s.getId());
		}
		return result.toString();
	}

	public MyLibraryController getMyLibraryController() {
		return mMyLibraryController;
	}

	public void setMyLibraryController(MyLibraryController c) {
		// The previous controller is destroyed only when it is replaced by a different instance;
		// setting the same one again keeps it alive.
		if (mMyLibraryController != null && mMyLibraryController != c)
			mMyLibraryController.onDestroy();
		mMyLibraryController = c;
	}

	public void setShowSearch(boolean flag) {
		mShowSearch = flag;
	}

	public boolean isShowSearch() {
		return mShowSearch;
	}

	public LocalStoreToolBar getLocalStoreToolbar() {
		return mLocalStoreToolbar;
	}

	public void setLocalStoreToolbar(LocalStoreToolBar localStoreToolbar) {
		this.mLocalStoreToolbar = localStoreToolbar;
	}

	public void onVerticalScroll(boolean instantly, float dy, int range, int maxValue, NavigationBarLayout layout, View[] deps) {
		// Ratio of navigation bar height to range, scaled by 1.25 / 0.8. Example: height 100 and
		// range 1000 give 0.15625 per scroll unit.
		float delta = LocalStoreThumbnailSize.getNavigationBarHeight() * 1.0f / range / 0.8f * 1.25f;
		// Any pending snap and any running animation are stopped so they do not fight the new
		// scroll.
		HandlerHolder.getHandler().removeCallbacks(mAutoExpandMenuRunnable);
		for (MyAnimation animation : mAnimationList) {
			animation.cancel();
		}
		mAnimationList.clear();
		// The navigation bar moves by 80% of the scroll distance; its resulting visibility decides
		// the snap direction.
		layout.scrollVertical(0.8f * dy, instantly);
		boolean show = layout.isShowing();
		for (View view : deps) {
			if (view == null)
				continue;
			// Each view moves against the scroll and is clamped to [-maxValue, 0]; an instant
			// scroll resets it to 0.
			float y = view.getTranslationY() - dy * delta;
			y = Math.min(0, Math.max(-maxValue, y));

			if (instantly)
				y = 0;
			view.setTranslationY(y);
			// Only views stopped partway are queued for a snap.
			if (y != 0 && y != -maxValue) {
				mAnimationList.add(new MyAnimation(view, maxValue, show));
			}
		}
		if (!mAnimationList.isEmpty())
			HandlerHolder.getHandler().postDelayed(mAutoExpandMenuRunnable, 500);
	}

}
