/*
 * A date picker that only lets the user pick dates that appear in a supplied list of issue dates,
 * showing one month at a time in a grid. setData groups the dates by month and picks the month
 * closest to the selected date, and updateView then draws that month. The grid either sits
 * directly in the view or, in inline mode, opens in a popup when a text field is tapped. The prev
 * and next buttons slide between the months that hold dates. Tapping an enabled day marks it,
 * updates the inline text and reports the date to the Listener.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.IssueDateInfo;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class CalendarView extends LinearLayout {

    /**
     * Receives the date each time the user taps an enabled day; it is not called by setData.
     */
    public interface Listener {

        void onDateSelected(Date date);
    }

    /**
     * Saved month position; passing it back to setData restores the month shown, overriding the
     * month that setData would otherwise pick as closest.
     */
    public static class State {

        public int currentMonth;
    }

    /**
     * The header with the month title and arrows, plus a ViewSwitcher whose two children are
     * TableLayouts, so the next month can be drawn off screen and slid in.
     */
    private static class CalendarTable extends LinearLayout {

        public TextView order_month;
        public View order_but_prev;
        public View order_but_next;
        public ViewSwitcher switcher;

        public CalendarTable(Context context) {
            super(context);

            LayoutInflater.from(getContext()).inflate(R.layout.calendar_view, this);
            this.order_but_prev = findViewById(R.id.order_but_prev);
            this.order_but_next = findViewById(R.id.order_but_next);
            this.switcher = (ViewSwitcher) findViewById(R.id.order_calendar_switcher);
            this.order_month = (TextView) findViewById(R.id.order_month);

            // On tablets the header gets extra left and right padding, and the switcher gets extra
            // left, right and bottom padding.
            if (GlobalConfiguration.isTablet()) {
                int pad = GlobalConfiguration.getDimensionSize(6);

                View headerView = findViewById(R.id.order_calendar_header);
                headerView.setPadding(headerView.getPaddingLeft() + pad,
                        headerView.getPaddingTop(),
                        headerView.getPaddingRight() + pad,
                        headerView.getPaddingBottom());

                this.switcher.setPadding(this.switcher.getPaddingLeft() + pad,
                        this.switcher.getPaddingTop(),
                        this.switcher.getPaddingRight() + pad,
                        this.switcher.getPaddingBottom() + pad);
            }
        }

    }

    /**
     * One Date per distinct month found in the issue dates, kept in the order the months first
     * appear; mCurrentMonthIdx indexes this list.
     */
    private final ArrayList<Date> mMonths = new ArrayList<Date>();

    private int mCurrentMonthIdx;

    private TextView mSelectedBtn;
    private Date mSelectedDate;
    /**
     * The selected day packed the same way as the entries in mDatesByMonths, so updateTable can
     * find the selected button by plain int comparison.
     */
    private int mSelectedDatePacked;
    private List<IssueDateInfo> mIssueDates;
    private CalendarTable mCalendarTable;
    /**
     * Maps a month key (year * 100 + zero-based month) to the packed days of that month that have
     * issues.
     */
    private SparseArray<ArrayList<Integer>> mDatesByMonths;

    private Listener mListener;

    private TextView mInlineSpinner;
    private ImageView mTextIcon;

    private PopupWindow mPopupWindow;

    private final SimpleDateFormat mMonthFormatter;
    private final SimpleDateFormat mFullDateFormatter;
    private final SimpleDateFormat mFormatterNoDate;

    private SimpleDateFormat mDateFormatterCurrent;

    private boolean selectDateEnabled = true;

    private boolean mIsInlineMode;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CalendarView);
        try {
            // The XML inline attribute picks the mode once and for all; the layout inflated below
            // depends on it.
            mIsInlineMode = a.getBoolean(R.styleable.CalendarView_inline, false);
        } finally {
            a.recycle();
        }

        mMonthFormatter = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        mFullDateFormatter = new SimpleDateFormat(getContext().getString(R.string.date_format_1), Locale.getDefault());
        mFormatterNoDate = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
        mDateFormatterCurrent = mFullDateFormatter;

        // In inline mode the grid is not built here; showPopup builds it the first time the text
        // field is tapped.
        if (mIsInlineMode) {
            LayoutInflater.from(getContext()).inflate(R.layout.calendar_inline, this, true);

            mTextIcon = (ImageView) findViewById(R.id.textIcon);
            ImageView arrowIcon = (ImageView) findViewById(R.id.arrowIcon);
            arrowIcon.setColorFilter(getResources().getColor(R.color.grey_12), PorterDuff.Mode.SRC_ATOP);

            mInlineSpinner = (TextView) findViewById(R.id.calendarText);
            findViewById(R.id.inlineLayout).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showPopup();
                }
            });

        } else {
            addView(initCalendarTableLayout());
        }
    }

    /**
     * A second tap while the popup is already open is ignored, so only one popup exists at a time.
     */
    private void showPopup() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            return;
        }

        mPopupWindow = new PopupWindowEx(getContext());

        Rect rect = new Rect();
        // The background padding is added to the width, and is also used as the x offset, so the
        // popup's visible edge lines up with the spinner.
        Drawable background = mPopupWindow.getBackground();
        if (background != null) {
            background.getPadding(rect);
        }

        // The width is at least eight units of dimension 44, or wider if the spinner plus the
        // background padding is wider.
        mPopupWindow.setWidth(Math.max(GlobalConfiguration.getDimensionSize(44) * 8, mInlineSpinner.getWidth() + rect.left + rect.right));
        mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        if (mCalendarTable == null) {
            initCalendarTableLayout();
        }

        // Measuring with 0, 0 (unspecified) gives the table's natural height, which the tablet
        // placement below needs before the popup is shown.
        mCalendarTable.measure(0, 0);

        updateView();

        mPopupWindow.setContentView(mCalendarTable);

        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setFocusable(true);

        if (GlobalConfiguration.isTablet()) {
            Rect location = new Rect();
            ViewUtils.getViewAbsLocation(mInlineSpinner, location, new Rect(0, 0, GApp.getActivity(getContext()).getWindow().getDecorView().getWidth(), GApp.getActivity(getContext()).getWindow().getDecorView().getHeight()));
            // If the spinner's bottom sits at least one table height below the top of the window,
            // the popup is moved up by the table height; otherwise it is moved up only by the
            // spinner's height plus the top padding, so it covers the spinner.
            if (location.bottom - mCalendarTable.getMeasuredHeight() >= 0) {
                mPopupWindow.showAsDropDown(mInlineSpinner, -rect.left, -mCalendarTable.getMeasuredHeight());
            } else {
                mPopupWindow.showAsDropDown(mInlineSpinner, -rect.left, -(mInlineSpinner.getMeasuredHeight() + rect.top));
            }
        } else {
            // On phones the popup is simply centred in the activity window.
            mPopupWindow.showAtLocation(GApp.getActivity(getContext()).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Only sets the format; the inline text changes on the next updateView or date tap.
     */
    public void setFullDate(boolean fullDate) {
        mDateFormatterCurrent = fullDate ? mFullDateFormatter : mFormatterNoDate;
    }
    
    public TextView getInlineSpinner() {
    	return mInlineSpinner;
    }

    /**
     * Builds the table and wires the arrows. Outside the layout editor it draws the current real
     * month, so the grid is never empty before setData or updateView runs.
     */
    private View initCalendarTableLayout() {
        mCalendarTable = new CalendarTable(getContext());
        mCalendarTable.order_but_prev.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Prev passes -1, which in changeMonth raises the index into mMonths.
                changeMonth(-1);
            }
        });

        mCalendarTable.order_but_next.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                changeMonth(1);
            }
        });

        if (!isInEditMode()) {
            TableLayout table = (TableLayout) mCalendarTable.switcher.getCurrentView();
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            updateTable(table, cal);
        }

        return mCalendarTable;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Closes an open popup so it does not stay on screen after the view is gone.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Only hides or shows the arrows; day buttons and the inline text pick up the flag on the next
     * updateTable or updateView.
     */
    public void setSelectDateEnabled(boolean enable) {
        this.selectDateEnabled = enable;
        if (mCalendarTable != null) {
            mCalendarTable.order_but_prev.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
            mCalendarTable.order_but_next.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public State getState() {
        State result = new State();
        result.currentMonth = mCurrentMonthIdx;

        return result;
    }

    /**
     * Next moves toward index 0 and prev toward the end of mMonths. Each move stops at the ends of
     * the list. It sets the slide animation to match the direction, draws the month into the
     * hidden switcher child and then flips to it.
     */
    private void changeMonth(int direction) {
        Context context = getContext();

        if (direction != 0) {
            if (direction > 0) {
                if (mCurrentMonthIdx == 0) {
                    return;
                }
                mCurrentMonthIdx--;

                mCalendarTable.switcher.setInAnimation(context, R.anim.slide_left_in);
                mCalendarTable.switcher.setOutAnimation(context, R.anim.slide_left_out);
            } else {
                if (mCurrentMonthIdx == mMonths.size() - 1) {
                    return;
                }
                mCurrentMonthIdx++;

                mCalendarTable.switcher.setInAnimation(context, R.anim.slide_right_in);
                mCalendarTable.switcher.setOutAnimation(context, R.anim.slide_right_out);
            }
        }

        TableLayout table = (TableLayout) mCalendarTable.switcher.getNextView();
        Calendar cal = Calendar.getInstance();
        
        // With no months, the calendar keeps the current real date.
        if (!mMonths.isEmpty()){
        	cal.setTime(mMonths.get(mCurrentMonthIdx));
        }

        mCalendarTable.order_month.setText(mMonthFormatter.format(cal.getTime()));

        updateTable(table, cal);
        mCalendarTable.switcher.showNext();

        // Unlike updateView, this does not check selectDateEnabled, so the arrows reappear after a
        // move.
        mCalendarTable.order_but_prev.setVisibility(mCurrentMonthIdx < mMonths.size() - 1 ? VISIBLE : INVISIBLE);
        mCalendarTable.order_but_next.setVisibility(mCurrentMonthIdx > 0 ? VISIBLE : INVISIBLE);
    }

    /**
     * selectedDate must be non-null, because Calendar.setTime reads it. This method only rebuilds
     * the data; call updateView afterwards to redraw.
     */
    public void setData(Date selectedDate, List<IssueDateInfo> issueDates, State state) {
        mIssueDates = issueDates == null ? new ArrayList<IssueDateInfo>() : issueDates;
        if (mInlineSpinner != null) {
            // A null list is treated as empty, and the inline field is disabled when there are no
            // dates.
            mInlineSpinner.setEnabled(mIssueDates.size() > 0);
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(selectedDate);
        // dates are packed as year * 10000 + zero-based month * 100 + day
        int packedSelectedMonthYear = cal.get(Calendar.YEAR) * 100 + cal.get(Calendar.MONTH);
        mSelectedDate = selectedDate;
        mSelectedDatePacked = packedSelectedMonthYear * 100 + cal.get(Calendar.DAY_OF_MONTH);

        int minDiff = Integer.MAX_VALUE;
        mDatesByMonths = new SparseArray<ArrayList<Integer>>();
        ArrayList<Integer> packedMonthYears = new ArrayList<Integer>();
        int currentMonth = -1;
        mMonths.clear();
        for (IssueDateInfo issueDate : mIssueDates) {
            cal.setTime(issueDate.date);

            // Months are keyed as year*100 + zero-based month, e.g. 202402 for March 2024. The
            // month gap used to pick the closest month is counted from the year and month parts.
            int packedMonthYear = cal.get(Calendar.YEAR) * 100 + cal.get(Calendar.MONTH);
            if (mDatesByMonths.get(packedMonthYear) == null) {
                mDatesByMonths.put(packedMonthYear, new ArrayList<Integer>());
            }
            mDatesByMonths.get(packedMonthYear).add(packedMonthYear * 100 + cal.get(Calendar.DAY_OF_MONTH));

            if (!packedMonthYears.contains(packedMonthYear)) {
                packedMonthYears.add(packedMonthYear);

                mMonths.add(issueDate.date);
                currentMonth++;

                // The gap is counted in months. For example, selected 202402 (March 2024) against
                // 202311 (December 2023) gives (2024 - 2023) * 12 + (2 - 11) = 3. The strict
                // less-than keeps the earlier month when there is a tie.
                int diff = Math.abs((packedSelectedMonthYear / 100 - packedMonthYear / 100) * 12 + (packedSelectedMonthYear % 100 - packedMonthYear % 100));
                if (mCurrentMonthIdx < 0 || diff < minDiff) {
                    mCurrentMonthIdx = currentMonth;
                    minDiff = diff;
                }
            }
        }

        if (state != null) {
            mCurrentMonthIdx = state.currentMonth;
        }
    }

    /**
     * Returns an array indexed by Calendar day constants, so index 0 is empty and Sunday is 1.
     * Each label is the narrow uppercase letter when that is shorter than the locale's short name;
     * otherwise it is the short name in uppercase.
     */
    private String[] getWeekDays() {
        DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());

        long time = System.currentTimeMillis();

        SimpleDateFormat firstLetterFormatter = new SimpleDateFormat("EEEEE", dfs);
        SimpleDateFormat fullFormatter = new SimpleDateFormat("EEEE", dfs);

        Hashtable<String, String> firstLetters = new Hashtable<String, String>();
        String[] shorts = dfs.getShortWeekdays();
        String[] fulls = dfs.getWeekdays();

        // Formats the next eight days, one week plus one day, so every weekday name is mapped to
        // its narrow letter.
        for (int i = 0; i < fulls.length; i++) {
            Date d = new Date(time + 24 * 3600 * 1000L * i);

            String full = fullFormatter.format(d);
            String first = firstLetterFormatter.format(d);

            firstLetters.put(full, first.toUpperCase(Locale.getDefault()));
        }

        for (int i = 0; i < fulls.length; i++) {
            String full = fulls[i];

            if (TextUtils.isEmpty(full))
                continue;

            if (firstLetters.containsKey(full) && firstLetters.get(full).length() < shorts[i].length()) {
                fulls[i] = firstLetters.get(full);
            } else {
                fulls[i] = shorts[i].toUpperCase(Locale.getDefault());
            }
        }

        return fulls;
    }

    /**
     * If the table is empty, it builds the header and six rows of seven day cells. If the table
     * already has rows, it reuses their buttons and only resets text, tag, state and style. The
     * click listener is attached only while building, so reused buttons keep theirs.
     */
    private void updateTable(TableLayout table, Calendar pickerDate) {

        boolean needConstruct = table.getChildCount() > 0;

        View.OnClickListener clickListener = null;

        if (!needConstruct) {

            TableRow headerRow = new TableRow(table.getContext());

            String[] weekdays = getWeekDays();
            // Headers start at the locale's first weekday and wrap from index 7 back to 1,
            // skipping the empty slot at index 0.
            int weekdayIdx = pickerDate.getFirstDayOfWeek();

            for (int i = 0; i < 7; i++) {
                LinearLayout l = new LinearLayout(headerRow.getContext());
                l.setGravity(Gravity.CENTER);

                TextView weekday = new TextView(headerRow.getContext());
                weekday.setText(weekdays[weekdayIdx]);
                weekday.setGravity(Gravity.CENTER_HORIZONTAL);

                weekday.setTextAppearance(getContext(), R.style.CalendarTD_WeekDay);
                weekday.setFocusable(true);
                l.addView(weekday);

                headerRow.addView(l);

                weekdayIdx++;
                if (weekdayIdx >= weekdays.length) {
                    weekdayIdx = 1;
                }
            }

            clickListener = new View.OnClickListener() {

                public void onClick(View v) {
                    changeSelectedDate((TextView) v);
                }
            };

            table.addView(headerRow);
        }

        pickerDate.set(Calendar.DAY_OF_MONTH, 1);
        int currentMonth = pickerDate.get(Calendar.MONTH);
        int packedMonthYear = pickerDate.get(Calendar.YEAR) * 100 + pickerDate.get(Calendar.MONTH);
        // Works out how many days before the 1st the grid starts. For example, with Monday (2) as
        // first weekday and the 1st on Sunday (1), 2 > 1 gives dayIdx -5, and the offset -5 - 1 =
        // -6 moves back to the preceding Monday.
        int dayIdx = pickerDate.getFirstDayOfWeek();
        int weekDay = pickerDate.get(Calendar.DAY_OF_WEEK);
        if (dayIdx > weekDay) {
            dayIdx -= 7;
        }

        // The packed counter starts at the same offset and rises with each cell. Day parts below 1
        // or past the month's end belong to hidden cells from other months, so they never match.
        int packedMonthDay = packedMonthYear * 100 + pickerDate.get(Calendar.DAY_OF_MONTH) + dayIdx - weekDay;
        ArrayList<Integer> packedDayList = mDatesByMonths != null && mDatesByMonths.size() != 0 ? mDatesByMonths.get(packedMonthYear) : null;
        pickerDate.add(Calendar.DAY_OF_MONTH, dayIdx - weekDay);

        int buttonSize = (int) (40 * GlobalConfiguration.DPI);
        if (mIsInlineMode) {
            // In inline mode a cell is at most one seventh of the spinner width less 20dp. For
            // example, with a 300px spinner and DPI 2, (300 - 40) / 7 = 37px.
            buttonSize = (int) Math.min(buttonSize, (mInlineSpinner.getWidth() - 20 * GlobalConfiguration.DPI) / 7);
        }

        for (int i = 0; i <= 5; i++) {
            TableRow row = needConstruct ? (TableRow) table.getChildAt(i + 1) : new TableRow(table.getContext());
            row.setPadding(0, GlobalConfiguration.getDimensionSize(2), 0, 0);

            // The sixth row is hidden when its first day is already in the next month.
            if (i == 5 && pickerDate.get(Calendar.MONTH) != currentMonth) {
                row.setVisibility(View.GONE);
            } else {
                row.setVisibility(View.VISIBLE);
            }

            for (int j = 0; j < 7; j++, packedMonthDay++) {
                TextView dateButton;
                if (needConstruct) {
                    dateButton = (TextView) ((ViewGroup) row.getChildAt(j)).getChildAt(0);
                } else {
                    dateButton = new TextView(row.getContext());
                    dateButton.setTextAppearance(getContext(), R.style.CalendarTD);
                    dateButton.setBackgroundResource(R.drawable.calendar_date_bg);
                    dateButton.setGravity(Gravity.CENTER);
                    dateButton.setOnClickListener(clickListener);
                }
                dateButton.setWidth(buttonSize);
                dateButton.setHeight(buttonSize);

                Date currentDate = pickerDate.getTime();
                dateButton.setTag(currentDate);

                dateButton.setTextAppearance(getContext(), R.style.CalendarTD);
                // Every cell is reset to disabled and unselected first, because a reused button
                // may hold state from the month drawn before.
                dateButton.setEnabled(false);
                dateButton.setSelected(false);
                dateButton.setVisibility(View.VISIBLE);

                if (pickerDate.get(Calendar.MONTH) != currentMonth) {
                    dateButton.setVisibility(View.GONE);
                } else {
                    dateButton.setText(String.format("%d", pickerDate.get(Calendar.DAY_OF_MONTH)));

                    if (packedDayList != null && !packedDayList.isEmpty() && packedDayList.contains(packedMonthDay)) {

                        dateButton.setEnabled(true);
                        dateButton.setTextAppearance(getContext(), R.style.CalendarTD_Enabled);

                        // Finding the selected day here is what sets mSelectedBtn again after
                        // updateView clears it. A selected day takes the selected look instead of
                        // the today style.
                        if (packedMonthDay == mSelectedDatePacked) {
                            dateButton.setSelected(true);
                            mSelectedBtn = dateButton;
                        } else if (DateUtils.isToday(pickerDate.getTimeInMillis())) {
                            dateButton.setTextAppearance(getContext(), R.style.CalendarTD_Current);
                        }
                    }
                }

                if (!needConstruct) {
                    LinearLayout l = new LinearLayout(row.getContext());
                    l.setGravity(Gravity.CENTER);

                    l.addView(dateButton);
                    row.addView(l);
                }

                pickerDate.add(Calendar.DAY_OF_MONTH, 1);

                // When selection is off, all days stay disabled, including those with issues.
                if (!selectDateEnabled) dateButton.setEnabled(false);
            }

            if (needConstruct) {
                continue;
            }

            table.addView(row);
        }
    }

    /**
     * Clears mSelectedBtn, which the redraw sets again if the selected day is in the shown month.
     * It sets the inline text, and returns early in inline mode until the popup has built the
     * table. It then redraws the visible switcher child without animation.
     */
    public void updateView() {
        mSelectedBtn = null;

        if (mIsInlineMode && mSelectedDate != null) {
            mInlineSpinner.setText(mDateFormatterCurrent.format(mSelectedDate));
            mInlineSpinner.setEnabled(selectDateEnabled && mIssueDates != null && mIssueDates.size() > 0);
        }

        if (mCalendarTable == null) {
            return;
        }

        Calendar cal = Calendar.getInstance();
        if (!mMonths.isEmpty()){
        	cal.setTime(mMonths.get(mCurrentMonthIdx));
        }
        mCalendarTable.order_month.setText(mMonthFormatter.format(cal.getTime()));

        TableLayout table = (TableLayout) mCalendarTable.switcher.getCurrentView();
        updateTable(table, cal);

        mCalendarTable.order_but_prev.setVisibility(selectDateEnabled && mCurrentMonthIdx < mMonths.size() - 1 ? VISIBLE : INVISIBLE);
        mCalendarTable.order_but_next.setVisibility(selectDateEnabled && mCurrentMonthIdx > 0 ? VISIBLE : INVISIBLE);
    }

    /**
     * Restores the previous button's style, today or enabled, then selects the tapped one. In
     * inline mode it closes the popup and shows the new date before the listener is told.
     */
    private void changeSelectedDate(TextView view) {
        if (!selectDateEnabled) return;
        
        if (mSelectedBtn != null) {
            mSelectedBtn.setSelected(false);

            if (DateUtils.isToday(((Date) mSelectedBtn.getTag()).getTime())) {
                mSelectedBtn.setTextAppearance(getContext(), R.style.CalendarTD_Current);
            } else {
                mSelectedBtn.setTextAppearance(getContext(), R.style.CalendarTD_Enabled);
            }
        }

        mSelectedBtn = view;
        mSelectedBtn.setSelected(true);
        mSelectedBtn.setTextAppearance(getContext(), R.style.CalendarTD_Enabled);

        if (mIsInlineMode) {
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
            mInlineSpinner.setText(mDateFormatterCurrent.format((Date) mSelectedBtn.getTag()));
        }

        changeSelectedDate((Date) mSelectedBtn.getTag());
    }

    public Date getSelectedDate() {
        return mSelectedDate;
    }

    private void changeSelectedDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // Uses the same year, month and day packing as setData, so updateTable can mark this
        // button again after a later redraw.
        mSelectedDatePacked = cal.get(Calendar.YEAR) * 10000 + cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH);
        mSelectedDate = date;
        if (getListener() != null) {
            getListener().onDateSelected(date);
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public Listener getListener() {
        return mListener;
    }

    /**
     * Only valid in inline mode, because mTextIcon and the spinner exist only when the inline
     * layout was inflated.
     */
    public void setInlineColor(int color) {

        getInlineSpinner().setTextColor(color);
        mTextIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
}
