/*
 * A text field for use inside a SearchView. It never puts a chosen suggestion into the field, and
 * it delays filtering until typing pauses. Each filter request from the base class cancels any
 * pending or running query, shows the loading indicator and schedules a run one second later, so a
 * new keystroke before then replaces the earlier run. When the run fires and the adapter's filter
 * is a SearchFilter, the query runs on the io scheduler and results are handled on the main
 * thread. They are shown only if the SearchView's query still equals the text that was filtered.
 * setSearchView must be called before focus or key events arrive, because those handlers use the
 * search view directly.
 */
package com.evsanor.pressreader.android.search;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SearchAutoComplete extends AutoCompleteTextView {
	/**
	 * Delay in milliseconds between the last filter request and the query actually starting.
	 */
	public static final int FILTERING_DELAY = 1000;

	private Handler mHandler;
	private Subscription mFilterSubscription;
	private SearchView mSearchView;
	private View mLoadingIndicator;

	/**
	 * Reads the text when it runs, not when it was scheduled, so the latest text is filtered;
	 * keyCode 0 matters only on the base-class fallback path.
	 */
	private final Runnable mFilteringRunnable = new Runnable() {
		@Override
		public void run() {
			performFilteringInternalAsync(SearchAutoComplete.this.getText(), 0);
		}
	};

	public SearchAutoComplete(Context context) {
		super(context);
		mHandler = new Handler();
	}

	public SearchAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHandler = new Handler();
	}

	public SearchAutoComplete(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mHandler = new Handler();
	}

	/**
	 * Left empty so that picking a suggestion leaves the typed text unchanged.
	 */
	@Override
	protected void replaceText(CharSequence text) {
		// to disable autocompletion
	}

	@Override
	public void performCompletion() {
		//do nothing
	}

	void setSearchView(SearchView searchView) {
		mSearchView = searchView;
	}

	void setLoadingIndicator(View loadingIndicator) {
		mLoadingIndicator = loadingIndicator;
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// Reopens the soft keyboard when the window regains focus while the search view has focus
		// and this field is visible.
		if (hasWindowFocus && mSearchView.hasFocus() && getVisibility() == VISIBLE) {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(this, 0);
		}
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);

		// Losing focus drops any pending or running query and hides the indicator.
		if (!focused) {
			cancelFiltering();
		}

		mSearchView.onTextFocusChanged();
	}

	@Override
	public boolean enoughToFilter() {
		// Always true, so even empty text starts a filter.
		return true;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		boolean result = super.onKeyPreIme(keyCode, event);

		// Back while focused collapses a search view that is iconified by default, currently
		// expanded and holding an empty query; in every other case it only hides the keyboard.
		if (keyCode == KeyEvent.KEYCODE_BACK && isFocused()) {
			if (mSearchView.isIconifiedByDefault() && !mSearchView.isIconified() && TextUtils.isEmpty(mSearchView.getQuery())) {
				mSearchView.onBackClick(false);
			} else {
				mSearchView.hideKeyboard();
			}
		}

		return result;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Unsubscribing stops results from reaching a view that is no longer attached.
		if (mFilterSubscription != null && !mFilterSubscription.isUnsubscribed()) {
			mFilterSubscription.unsubscribe();
		}
		mFilterSubscription = null;
		super.onDetachedFromWindow();
	}

	void performFilteringInternal() {
		// False keeps the indicator, since it is shown again just below while focused.
		cancelFiltering(false);

		if (mLoadingIndicator != null) {
			if (isFocused()) {
				mLoadingIndicator.setVisibility(View.VISIBLE);
			}
		}

		if (isFocused()) {
			// The earlier run was removed in cancelFiltering, so only the newest run survives. For
			// example, typing "a" then "b" within a second produces one query, for "ab", 1000 ms
			// after the "b".
			mHandler.postDelayed(mFilteringRunnable, FILTERING_DELAY);
		}
	}

	private void cancelFiltering() {
		cancelFiltering(true);
	}

	private void cancelFiltering(boolean hideLoadingIndicator) {
		if (mFilterSubscription != null && !mFilterSubscription.isUnsubscribed()) {
			mFilterSubscription.unsubscribe();
		}
		mFilterSubscription = null;

		if (hideLoadingIndicator && mLoadingIndicator != null) {
			mLoadingIndicator.setVisibility(View.GONE);
		}

		mHandler.removeCallbacks(mFilteringRunnable);
	}

	private void performFilteringInternalAsync(final CharSequence text, final int keyCode) {
		if (mFilterSubscription != null && !mFilterSubscription.isUnsubscribed()) {
			mFilterSubscription.unsubscribe();
		}
		mFilterSubscription = null;

		if (mLoadingIndicator != null) {
			mLoadingIndicator.setVisibility(View.GONE);
		}

		// If focus was lost during the delay, nothing is queried.
		if (!isFocused()) {
			return;
		}

		if (getFilter() instanceof SearchFilter) {
			if (mLoadingIndicator != null) {
				mLoadingIndicator.setVisibility(View.VISIBLE);
			}

			mFilterSubscription = ((SearchFilter) getFilter())
					.doFilter(text.toString())
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Action1<SearchFilterDataBase>() {
							   @Override
							   public void call(SearchFilterDataBase results) {
								   // Results are dropped if the query changed while this request
								   // was running.
								   if (results != null && mSearchView.getQuery().equals(text.toString())) {
									   ((SearchFilter)getFilter()).displayData(results);
									   onFilterComplete(getAdapterItemsCount());
								   }
							   }
						   },

							new Action1<Throwable>() {
								@Override
								public void call(Throwable throwable) {
									// On error for the current query, the filter's data is cleared
									// with null and completion is reported.
									if (mSearchView.getQuery().equals(text.toString())) {
										if (mLoadingIndicator != null) {
											mLoadingIndicator.setVisibility(View.GONE);
										}

										((SearchFilter) getFilter()).displayData(null);
										onFilterComplete(getAdapterItemsCount());
									}

								}
							}
					);
		} else if (getFilter() != null) {
			// Filters of other types go straight to the base class's filtering, with no
			// subscription.
			super.performFiltering(text, keyCode);
		}
	}

	private int getAdapterItemsCount() {
		ListAdapter adapter = getAdapter();

		return adapter == null ? 0 : adapter.getCount();
	}

	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		performFilteringInternal();
	}

	@Override
	public void onFilterComplete(int count) {
		if (mLoadingIndicator != null) {
			mLoadingIndicator.setVisibility(View.GONE);
		}

		super.onFilterComplete(count);
	}

	/**
	 * Meant to be called by the owner on teardown to cancel pending and running work and hide the
	 * indicator.
	 */
	public void onDestroy() {
		cancelFiltering();
	}

	@Override
	public void showDropDown() {
		if (getAdapter() != null) {
			// Showing is posted to the view's queue, and the adapter is checked again when the
			// post runs, since it may have been removed in the meantime.
			post(new Runnable() {
				@Override
				public void run() {
					showDropDownSupper();
				}
			});
		}
	}

	private void showDropDownSupper() {
		if (getAdapter() != null) {
			try {
				// Any throwable from the base call is ignored, leaving the drop-down as it was.
				super.showDropDown();
			} catch (Throwable e) {
			}
		}
	}

	@Override
	public void dismissDropDown() {
		try {
			// Throwables are printed instead of being propagated to the caller.
			super.dismissDropDown();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
