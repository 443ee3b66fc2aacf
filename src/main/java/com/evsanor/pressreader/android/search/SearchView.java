/*
 * Provides a search box widget that inflates its own layout, styles it from the theme's Search
 * attributes, and switches between an icon-only (iconified) state and an expanded edit frame.
 * Typed text, editor actions, the close and back buttons, and focus changes all go through a
 * shared set of helpers: updateSearchStyle, updateNavigationButtons and setIconified. These read
 * the edit field's focus and text together with mIconified. Queries go to an OnQueryTextListener,
 * which by default records the text in a static field and starts an article search through
 * SearchController. inflate() must run before almost any other method, because those methods
 * dereference views that only it assigns.
 */
package com.evsanor.pressreader.android.search;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.opinion.OpinionController;
import com.evsanor.pressreader.android.reading.SmartFlowView;
import com.evsanor.pressreader.android.reading.SmartPopupListener;
import com.evsanor.pressreader.android.reading.smartflow.SmartPopupWindow;
import com.evsanor.pressreader.android.view.PopupWindowEx;

import java.lang.reflect.Field;

public class SearchView extends RelativeLayout {

    /**
     * When true, an empty query collapses the view back to its icon on back presses and focus
     * loss; tablets clear it in inflate().
     */
    private boolean mIconifiedByDefault = true;

    /**
     * Null until inflate() runs, and also in layout edit mode.
     */
    protected SearchAutoComplete mSearchEdit;

    private SmartFlowView mSmartFlowView;

    private View mTintView;

    private View mBack;
    private ImageView mSearchIcon;
    private ImageView mSearchMagIcon;
    private View mSearchEditFrame;

    /**
     * Three frame backgrounds chosen by updateSearchStyle: one with text but no focus, one while
     * focused, one otherwise.
     */
    private Drawable mBackgroundHasTextColor;
    private Drawable mBackgroundActive;
    private Drawable mBackground;
    private int mHintColor;
    private int mHintActiveColor;

    private ImageView mSearchCloseButton;
    private int mIconsColor;
    private int mTextColor;

    /**
     * True while only the search icon shows and the edit frame is invisible.
     */
    private boolean mIconified;

    private SearchController mSearchController;

    /**
     * Status bar colors applied on focus change, and only when both are set.
     */
    private Integer mStatusColor;
    private Integer mStatusColorFocused;
    private Integer mMagColor;
    private boolean mSmallMag;
    private boolean mBackIconSmall;

    /**
     * Static, so shared by every instance; the default query listener writes each change here and
     * restoreText reads it back.
     */
    protected static String sLastTypedText = "";

    private SmartPopupWindow mSmartPopupWindow;

    private OpinionController mOpinionController = new OpinionController();

    private Listener mListener;
    /**
     * Read by onBackClick: one clears the text on an explicit back, the other is the default force
     * flag.
     */
    private boolean mResetTextOnBack;
    private boolean mCollapseOnBack = true;

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The layout preview gets no attributes and no child views.
        if (isInEditMode()) {
            return;
        }

        // A stub view skips inflation, so its owner must call inflate() itself.
        boolean stub = false;

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Search, 0, 0);

        try {
            Drawable bg = null;
            if (a.hasValue(R.styleable.Search_backgroundDefaultColor)) {
                bg = a.getDrawable(R.styleable.Search_backgroundDefaultColor);
            }
            // Falls back both when the attribute is absent and when it resolves to null.
            if (bg == null) {
                bg = getResources().getDrawable(R.drawable.search_white_bg);
            }
            // All three backgrounds start as the same drawable, and the attributes below may
            // override each one separately.
            mBackgroundHasTextColor = bg;
            mBackgroundActive = bg;
            mBackground = bg;

            if (a.hasValue(R.styleable.Search_textColor)) {
                mTextColor = a.getColor(R.styleable.Search_textColor, 0);
            } else {
                // Without the attribute, text is black on tablets and white on phones.
                mTextColor = GlobalConfiguration.isTablet() ? Color.BLACK : Color.WHITE;
            }

            if (a.hasValue(R.styleable.Search_statusColor)) {
                mStatusColor = a.getColor(R.styleable.Search_statusColor, 0);
            }

            if (a.hasValue(R.styleable.Search_statusColorActive)) {
                mStatusColorFocused = a.getColor(R.styleable.Search_statusColorActive, 0);
            }

            if (a.hasValue(R.styleable.Search_backgroundColor)) {
                mBackground = a.getDrawable(R.styleable.Search_backgroundColor);
            }

            if (a.hasValue(R.styleable.Search_backgroundActiveColor)) {
                mBackgroundActive = a.getDrawable(R.styleable.Search_backgroundActiveColor);
            }

            if (a.hasValue(R.styleable.Search_backgroundHasTextColor)) {
                mBackgroundHasTextColor = a.getDrawable(R.styleable.Search_backgroundHasTextColor);
            }

            // Hint colors always get a value, from resources when the attribute is absent.
            mHintColor = a.getColor(R.styleable.Search_hintColor, getResources().getColor(R.color.search_hint_color));
            mHintActiveColor = a.getColor(R.styleable.Search_hintActiveColor, getResources().getColor(R.color.search_hint_color_focused));

            if (a.hasValue(R.styleable.Search_iconsColor)) {
                mIconsColor = a.getColor(R.styleable.Search_iconsColor, 0);
            } else {
                mIconsColor = GlobalConfiguration.isTablet() ? Color.parseColor("#9D9D9D") : Color.WHITE;
            }

            if (a.hasValue(R.styleable.Search_backgroundViewColor)) {
                setBackgroundDrawable(a.getDrawable(R.styleable.Search_backgroundViewColor));
            }

            if (a.hasValue(R.styleable.Search_magColor)) {
                mMagColor = a.getColor(R.styleable.Search_magColor, 0);
            }

            mSmallMag = a.getBoolean(R.styleable.Search_smallMag, false);
            stub = a.getBoolean(R.styleable.Search_stub, false);
            mBackIconSmall = a.getBoolean(R.styleable.Search_backIconSmall, false);
        } finally {
            // Recycled in finally so the TypedArray is released even if reading an attribute
            // throws.
            a.recycle();
        }
        if (!stub) {
            inflate();
        }
    }

    /**
     * Must not be called before inflate(), since it dereferences the edit field.
     */
    public void onDestroy() {
        mSearchEdit.onDestroy();
    }

    public void onPause() {
        // Passing false for both flags only collapses when iconified by default and the query is
        // empty, and never clears text or calls onBackPressed.
        onBackClick(false, false);
    }

    public void requestFocusEdit() {
        mSearchEdit.requestFocus();
    }

    public void setSuggestionAdapter(SearchAdapter adapter) {
        // The old SearchAdapter is destroyed only when a different one replaces it; passing the
        // current adapter again keeps it alive.
        if (mSearchEdit.getAdapter() instanceof SearchAdapter && adapter != mSearchEdit.getAdapter()) {
            ((SearchAdapter) mSearchEdit.getAdapter()).onDestroy();
        }
        mSearchEdit.setAdapter(adapter);
        // Shows the suggestions at once only if there is something to show and the user is typing.
        if (adapter != null && !adapter.isEmpty() && isEditFocused()) {
            mSearchEdit.showDropDown();
        }
    }

    public SearchAdapter getSuggestionAdapter() {
        // Throws ClassCastException if the field holds an adapter that is not a SearchAdapter.
        return (SearchAdapter) mSearchEdit.getAdapter();
    }

    public void inflate() {
        // A second call would add the layout twice, so it is refused.
        if (mSearchEdit != null) throw new RuntimeException("SearchView is already inflated");

        LayoutInflater.from(getContext()).inflate(R.layout.search_view, this);

        mSearchEdit = (SearchAutoComplete) findViewById(R.id.searchEdit);
        try {
            // Reflection reaches the PopupWindow held privately inside AutoCompleteTextView's
            // ListPopupWindow, so that PopupWindowEx can wrap its scroll-change listener.
            Field mPopup = AutoCompleteTextView.class.getDeclaredField("mPopup");
            mPopup.setAccessible(true);
            ListPopupWindow listPopupWindow = (ListPopupWindow) mPopup.get(mSearchEdit);

            Field mPopup2 = ListPopupWindow.class.getDeclaredField("mPopup");
            mPopup2.setAccessible(true);
            PopupWindow popupWindow = (PopupWindow) mPopup2.get(listPopupWindow);
            PopupWindowEx.wrapOnScrollChangedListener(popupWindow);
        } catch (Throwable ignored) {
        }
        // On phones the drop-down is pulled up by two dimension units; on tablets it sits directly
        // below the field.
        mSearchEdit.setDropDownVerticalOffset(GlobalConfiguration.isTablet() ? 0 : -GlobalConfiguration.getDimensionSize(2));
        mSearchEdit.setDropDownBackgroundResource(GlobalConfiguration.isTablet() ? R.color.grey_17 : android.R.color.white);
        mSearchEdit.setSearchView(this);
        mSearchEdit.setLoadingIndicator(findViewById(R.id.loading_indicator));
        mSearchEdit.setThreshold(0);
        mSearchEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only header items hide the keyboard here; other item clicks get no extra
                // handling in this listener.
                if (view instanceof SearchHeaderListItem) {
                    hideKeyboard();
                }
            }
        });

        // The back button is wired only on phones, so mBack stays null on tablets and
        // updateNavigationButtons must skip it there.
        if (!GlobalConfiguration.isTablet()) {
            ImageView backImageView = (ImageView) findViewById(R.id.searchBack);
            backImageView.setImageResource(mBackIconSmall ? R.drawable.ic_search_arrow_back_black_24dp : R.drawable.ic_arrow_back_black_24dp);
            backImageView.setColorFilter(getResources().getColor(R.color.menu_list_item_text_disabled), PorterDuff.Mode.SRC_ATOP);
            mBack = findViewById(R.id.searchBackParent);
            mBack.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackClick(true);
                }
            });
        }

        mSearchEditFrame = findViewById(R.id.editFrame);
        mSearchIcon = (ImageView) findViewById(R.id.searchIcon);
        mSearchMagIcon = (ImageView) findViewById(R.id.searchMagIcon);
        if (mMagColor != null) {
            mSearchMagIcon.setColorFilter(mMagColor, PorterDuff.Mode.SRC_ATOP);
        }
        mSearchCloseButton = (ImageView) findViewById(R.id.searchClose);
        mSearchCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty query, setQuery's submit flag has no effect, so this only clears
                // the text before refocusing.
                setQuery("", true);
                mSearchEdit.requestFocus();
                showKeyboard();
            }
        });

        mSearchIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setIconified(false);
                mSearchEdit.requestFocus();
                showKeyboard();
            }
        });

        // The view starts unfocused, so the tint and the active style stay off until the user
        // taps.
        mSearchEdit.clearFocus();
        mSearchEdit.setTextColor(mTextColor);

        // A large magnifier on tablets keeps its size with a 9-unit margin; otherwise it is shrunk
        // to 14x14 with a 16-unit margin.
        if (!mSmallMag && GlobalConfiguration.isTablet()) {
            ((MarginLayoutParams) mSearchMagIcon.getLayoutParams()).leftMargin = GlobalConfiguration.getDimensionSize(9);
        } else {
            mSearchMagIcon.getLayoutParams().width = mSearchMagIcon.getLayoutParams().height = GlobalConfiguration.getDimensionSize(14);
            ((MarginLayoutParams) mSearchMagIcon.getLayoutParams()).leftMargin = GlobalConfiguration.getDimensionSize(16);
        }
        // The left padding leaves room for the magnifier (45 units beside a large one, 35 beside a
        // small one), and the right 45 units leave room for the close button.
        mSearchEdit.setPadding(!mSmallMag && GlobalConfiguration.isTablet() ? GlobalConfiguration.getDimensionSize(45) : GlobalConfiguration.getDimensionSize(35),
                mSearchEdit.getPaddingTop(),
                GlobalConfiguration.getDimensionSize(45),
                mSearchEdit.getPaddingBottom());
        // Tablets are never iconified by default, so setIconifiedByDefault(false) also expands
        // them immediately.
        if (GlobalConfiguration.isTablet()) {
            setIconifiedByDefault(false);
        } else {
            mSearchEdit.setHintTextColor(mHintColor);
            mSearchEditFrame.setBackgroundDrawable(mBackground);
            mSearchMagIcon.setAlpha(.4f);
            mSearchCloseButton.setScaleX(.8f);
            mSearchCloseButton.setScaleY(.8f);
        }

        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit restyles the frame and buttons before the listener sees the new text.
                updateSearchStyle();
                updateNavigationButtons();
                if (mOnQueryChangeListener != null) {
                    mOnQueryChangeListener.onQueryTextChange(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action submits, whatever its actionId or key event, and returning
                // true consumes it.
                onSubmitQuery();
                return true;
            }
        });

        setSearchIcon(mIconsColor);
        mSearchMagIcon.setColorFilter(mIconsColor, PorterDuff.Mode.SRC_ATOP);
        // On phones the close button uses the disabled-text color rather than the icon color.
        mSearchCloseButton.setColorFilter(
                GlobalConfiguration.isTablet() ? mIconsColor : getResources().getColor(R.color.menu_list_item_text_disabled), PorterDuff.Mode.SRC_ATOP);

        // The controller needs the hosting Activity, resolved through GApp;
        // enableSuggestions(true) then installs the default listener and adapter.
        mSearchController = new SearchController(getActivity());
        enableSuggestions(true);
    }

    public void setDropDownWidth(int dropDownWidth) {
        mSearchEdit.setDropDownWidth(dropDownWidth);
    }

    private void onSubmitQuery() {
        // The keyboard and the drop-down close before the listener runs, so a search it starts is
        // not covered by the suggestions.
        hideKeyboard();
        showDropDown(false);
        if (mOnQueryChangeListener != null) {
            mOnQueryChangeListener.onQueryTextSubmit(getQuery());
        }
    }

    public void setSearchIcon(int iconsColor) {
        mSearchIcon.setColorFilter(iconsColor, PorterDuff.Mode.SRC_ATOP);
    }

    public void setResetTextOnBack(boolean resetTextOnBack) {
        mResetTextOnBack = resetTextOnBack;
    }

    void onBackClick(boolean setIconified) {
        // Uses mCollapseOnBack as force, so by default a back collapses even when text remains.
        onBackClick(setIconified, mCollapseOnBack);
    }

    void onBackClick(boolean setIconified, boolean force) {
        hideKeyboard();
        // Example: iconified by default, force false and query "abc" means it stays expanded; with
        // query "" it collapses.
        if (isIconifiedByDefault() && (force || TextUtils.isEmpty(getQuery()))) setIconified(true);
        // Clearing through setQuery with an empty string never triggers a submit.
        if (setIconified && mResetTextOnBack && !TextUtils.isEmpty(getQuery())) {
            setQuery("", true);
        }
        // The listener hears about back only for explicit backs, not for tint taps or onPause.
        if (mListener != null && setIconified) {
            mListener.onBackPressed();
        }
        updateNavigationButtons();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setHint(String hint) {
        mSearchEdit.setHint(hint);
    }

    public void setIconifiedByDefault(boolean iconifiedByDefault) {
        // Applies the new default right away as the current state.
        mIconifiedByDefault = iconifiedByDefault;
        setIconified(iconifiedByDefault);
    }

    private void updateSearchStyle() {
        // Example: not iconified, unfocused, text "a" gives the has-text background; focused gives
        // the active one; iconified always gives the default.
        boolean hasFocusText = !isIconified() && (mSearchEdit.isFocused() || mSearchEdit.getText().length() > 0);
        mSearchEditFrame.setBackgroundDrawable(hasFocusText ? (mSearchEdit.isFocused() ? mBackgroundActive : mBackgroundHasTextColor) : mBackground);
        if (!GlobalConfiguration.isTablet()) {
            // On phones the text turns black over the active or has-text background and white
            // otherwise.
            mSearchEdit.setTextColor(hasFocusText ? Color.BLACK : Color.WHITE);
            mSearchEdit.setHintTextColor(mSearchEdit.isFocused() ? mHintActiveColor : mHintColor);
        }

        mSearchCloseButton.setVisibility(mSearchEdit.getText().length() > 0 ? VISIBLE : GONE);
    }

    /**
     * The caller places the returned view; onTextFocusChanged shows it while the edit field is
     * focused, and tapping it acts as a back without the iconify flag.
     */
    public View createTint() {
        mTintView = new View(getContext());
        mTintView.setVisibility(GONE);
        // Tablets get an invisible tint with no color, which still catches taps.
        if (!GlobalConfiguration.isTablet()) {
            mTintView.setBackgroundResource(R.color.search_tint_color);
        }
        mTintView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick(false);
            }
        });
        return mTintView;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // A released back key with an empty query collapses the view before the IME sees it; the
        // event is still passed on so normal back handling continues.
        if (isIconifiedByDefault() && getQuery().length() == 0 && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            setIconified(true);
        }
        return super.dispatchKeyEventPreIme(event);
    }

    public boolean hideKeyboard() {
        // Focus moves to the frame so the edit field really loses focus, which in turn fires the
        // focus-change styling.
        boolean focused = mSearchEdit.isFocused();
        if (focused) {
            mSearchEditFrame.requestFocus();
        }
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
        // Returns whether the field had focus beforehand, so callers can tell whether this press
        // was used to dismiss typing.
        return focused;
    }

    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mSearchEdit, 0);
    }

    public boolean isExpended() {
        // Expanded means either not iconified or currently focused.
        return !isIconified() || mSearchEdit.isFocused();
    }

    private void updateNavigationButtons() {
        if (!GlobalConfiguration.isTablet()) {
            // On phones the back arrow replaces the magnifier whenever there is text or focus;
            // INVISIBLE keeps the magnifier's layout space.
            boolean expended = mSearchEdit.getText().length() > 0 || mSearchEdit.isFocused();
            mBack.setVisibility(expended ? VISIBLE : GONE);
            mSearchMagIcon.setVisibility(expended ? INVISIBLE : VISIBLE);
        }
    }

    public void setIconified(boolean iconified) {
        // The listener is notified on every call, even when the state does not change.
        this.mIconified = iconified;
        mSearchIcon.setVisibility(iconified ? VISIBLE : INVISIBLE);
        mSearchEditFrame.setVisibility(iconified ? INVISIBLE : VISIBLE);
        updateNavigationButtons();
        if (mListener != null) {
            mListener.onExpanded(!iconified);
        }
    }

    public boolean isIconified() {
        return mIconified;
    }

    public boolean isIconifiedByDefault() {
        return mIconifiedByDefault;
    }

    public Activity getActivity() {
        return GApp.getActivity(getContext());
    }

    public boolean isEditFocused() {
        // Typing means focused; isExpended adds nothing here, because a focused field already
        // counts as expanded.
        return isExpended() && mSearchEdit.isFocused();
    }

    public boolean isPopupShowing() {
        return mSearchEdit.isPopupShowing();
    }

    public TextView getTextView() {
        return mSearchEdit;
    }

    public String getQuery() {
        return mSearchEdit.getText().toString();
    }

    public void setQuery(CharSequence query, boolean submit) {
        mSearchEdit.setText(query);
        if (query != null) {
            // Puts the cursor after the new text.
            mSearchEdit.setSelection(query.length());
        }
        // Empty or null queries are never submitted.
        if (submit && !TextUtils.isEmpty(query)) {
            onSubmitQuery();
        }
    }

    public void restoreText() {
        // Restores the last text typed in any instance, since sLastTypedText is static.
        setQuery(sLastTypedText, false);
    }

    private OnQueryTextListener mOnQueryChangeListener;

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        mOnQueryChangeListener = listener;
    }

    void onTextFocusChanged() {
        // Showing the drop-down on focus gain lets suggestions appear before anything is typed.
        boolean hasFocus = mSearchEdit.isFocused();
        if (hasFocus) {
            showDropDown(true);
        }
        // The status bar color changes only on Lollipop and later, on phones, with both colors
        // set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !GlobalConfiguration.isTablet() && (mStatusColor != null && mStatusColorFocused != null)) {
            GApp.getActivity(getContext()).getWindow().setStatusBarColor(hasFocus ? mStatusColorFocused : mStatusColor);
        }
        updateSearchStyle();
        if (mTintView != null) {
            mTintView.setVisibility(hasFocus ? VISIBLE : GONE);
        }
        updateNavigationButtons();
        if (mListener != null) {
            mListener.onExpanded(hasFocus);
        }
        // Open SmartFlowView dialogs are closed only while that view is visible and the user is
        // typing.
        if (mSmartFlowView != null && mSmartFlowView.getVisibility() == View.VISIBLE && isEditFocused()) {
            mSmartFlowView.hideAllDialogs();
        }

        // reset search edit view close it completely
        if (!hasFocus && isIconifiedByDefault() && getQuery().length() == 0) {
            setIconified(true);
        }
    }

    public void showDropDown(boolean show) {
        if (show) {
            mSearchEdit.showDropDown();
            if (getSuggestionAdapter() != null) {
                // Filtering is rerun so the list matches the current text; without an adapter
                // there is nothing to filter.
                mSearchEdit.performFilteringInternal();
            }
        } else {
            mSearchEdit.dismissDropDown();
        }
    }

    public OpinionController getOpinionController() {
        return mOpinionController;
    }

    public void setSmartFlowView(SmartFlowView sv) {
        mSmartFlowView = sv;
    }

    public SmartFlowView getSmartFlowView() {
        return mSmartFlowView;
    }

    public SearchController getController() {
        return mSearchController;
    }

    private void setSuggestionSearchAdapter() {
        // Each call builds a new adapter, and the previous one is destroyed by
        // setSuggestionAdapter.
        setSuggestionAdapter(new SearchViewSuggestionAdapter(this));
    }

    public static class OnQueryTextListener {

        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        public boolean onQueryTextChange(String newText) {
            return false;
        }
    }

    public static class Listener {

        public void onBackPressed() {
        }

        public void onExpanded(boolean expanded) {
        }
    }

    public void enableSuggestions(boolean enabled) {
        // The old adapter and listener are always cleared first; with false nothing replaces them,
        // so text is no longer recorded and submits start no search.
        setSuggestionAdapter(null);
        setOnQueryTextListener(null);
        if (enabled) {
            setOnQueryTextListener(new OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returns false after starting the search.
                    startSearch(query);
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    SearchView.sLastTypedText = newText;
                    return false;
                }
            });
            setSuggestionSearchAdapter();
        }
    }

    private void initPopup() {
        // Created lazily on the first advanced click, using the preferred online service.
        mSmartPopupWindow = new SmartPopupWindow(getActivity(), null, GApp.sInstance.getServiceReachability().getPreferredOnlineService(null));
        mSmartPopupWindow.setSearchView(this);
        mSmartPopupWindow.setArticlePopupListener(new SmartPopupListener() {
            @Override
            public void searchArticle(SearchDbAdapter.SearchParams params) {
                // Article searches requested from the popup go through the same controller as
                // typed queries.
                getController().searchArticle(params);
            }
        });
    }

    private void startSearch(String query) {
        // Empty queries are ignored, and so is a missing controller, which is null only before
        // inflate().
        if (!TextUtils.isEmpty(query) && mSearchController != null) {
            mSearchController.searchArticle(new SearchDbAdapter.SearchParams(query));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The popup is destroyed and nulled, so the next advanced click builds a new one.
        if (mSmartPopupWindow != null) {
            mSmartPopupWindow.destroy();
            mSmartPopupWindow = null;
        }
        if (mSearchEdit != null) {
            mSearchEdit.dismissDropDown();
            // Detaching the adapter also destroys it through setSuggestionAdapter.
            setSuggestionAdapter(null);
        }
        super.onDetachedFromWindow();
    }

    void onAdvancedClick() {
        // The keyboard is hidden before the advanced popup opens with the current query.
        hideKeyboard();
        if (mSmartPopupWindow == null) {
            initPopup();
        }
        mSmartPopupWindow.showSearch(getQuery());
    }
}
