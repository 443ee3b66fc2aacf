/*
 * Presents a generic item list as a dropdown anchored to an inflated EditText: tapping the field
 * hides the soft keyboard and opens a modal ListPopupWindow, and picking a row writes that item's
 * toString into the field. Items come either from setItems, which builds a black-text,
 * end-ellipsizing ArrayAdapter, or from setAdapter with a caller's adapter and list. Selection
 * reads positions from mListItems while the popup shows the adapter, so the two must line up row
 * for row. mSelectedItemPosition changes only through setSelection, and getSelectedItem reads the
 * list at that index.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.utils.Extensions;

import java.util.ArrayList;
import java.util.List;

public class EditTextSpinner<T> extends RelativeLayout {
    private EditText mTextView;
    private ListPopupWindow mItemsPopup;
    /**
     * Optional outside listener, called on each popup row click before the selection changes.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener;
    /**
     * The layout listener currently attached to mTextView, kept so the next tap can remove it
     * before adding a new one.
     */
    private OnLayoutChangeListener mLayoutChangeListener;

    private List<T> mListItems;
    /**
     * Starts at 0 and is set only by setSelection.
     */
    private int mSelectedItemPosition;

    public void setOnSelectionListener (AdapterView.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public EditTextSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflation must come first, since both the popup anchor and mTextView are looked up by
        // R.id.spinner_view in the inflated layout.
        LayoutInflater.from(getContext()).inflate(R.layout.edit_text_spinner, this);

        mItemsPopup = new ListPopupWindow(getContext());
        mItemsPopup.setAnchorView(findViewById(R.id.spinner_view));
        // 200 dp, so DPI 2.75 gives 550 px. Any result under 400 is raised to 400.
        int height = (int) (GlobalConfiguration.DPI * 200);
        mItemsPopup.setHeight(height < 400 ? 400 : height);
        // Modal, so the popup takes focus and a tap outside it dismisses it.
        mItemsPopup.setModal(true);

        mTextView = (EditText)findViewById(R.id.spinner_view);
        mTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager inputManager = (InputMethodManager) GApp.sInstance.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The field is an EditText, so a tap could bring up the keyboard; it is hidden
                // before the list opens.
                inputManager.hideSoftInputFromWindow(mTextView.getWindowToken(), 0);

                // Popup width follows the field width; on phones the two listed ids get 1.6 times
                // that, e.g. 200 px becomes 320 px, and the compound assignment truncates back to
                // int.
                int width = findViewById(R.id.spinner_view).getWidth();
                if (!GlobalConfiguration.isTablet() && Extensions.oneOf(getId(),
                        R.id.user_credit_card_country,
                        R.id.payment_credit_card_expire_month)) {
                    width *= 1.6;
                }

                // Width is recomputed on each tap, so a field resized since the last tap gets a
                // matching popup.
                mItemsPopup.setWidth(width);
                mItemsPopup.show();
                // Removing the previous listener keeps only one attached, however many times the
                // field is tapped.
                if (mLayoutChangeListener != null) {
                    mTextView.removeOnLayoutChangeListener(mLayoutChangeListener);
                }
                mLayoutChangeListener = new OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                        // While the popup is open, a layout change of the field re-shows it so it
                        // is placed against the anchor's new position; when closed, the listener
                        // does nothing.
                        if(mItemsPopup.isShowing()) {
                            mItemsPopup.dismiss();
                            mItemsPopup.show();
                        }
                    }
                };
                mTextView.addOnLayoutChangeListener(mLayoutChangeListener);
            }
        });

        mItemsPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The outside listener runs before setSelection, so getSelectedItem and
                // getSelectedItemPosition still report the previous choice inside it.
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(parent,view,position,id);
                }

                setSelection(position);
                mItemsPopup.dismiss();
            }
        });
    }

    public void setItems(ArrayList<T> arrayList) {
        // Keeps the same list the adapter shows, so positions match; the current selection and
        // field text are left as they were.
        mListItems = arrayList;

        mItemsPopup.setAdapter(new ArrayAdapter<T>(GApp.sInstance, android.R.layout.simple_list_item_1, arrayList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The simple_list_item_1 row is a TextView; its color is forced to black and long
                // text is cut with an ellipsis at the end.
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setTextColor(Color.BLACK);
                view.setEllipsize(TextUtils.TruncateAt.END);
                return view;
            }
        });
    }

    /**
     * listItems must be in the same order as the adapter rows; the field is reset to the first
     * item.
     */
    public void setAdapter(ArrayAdapter<T> adapter, List<T> listItems) {
        mItemsPopup.setAdapter(adapter);
        mListItems = listItems;
        setSelection(0);
    }

    /**
     * An out-of-range position falls back to 0; with an empty list the fallback throws the same
     * IndexOutOfBoundsException out of this method.
     */
    public void setSelection(int position){
        try {
            // Text is set before the index is stored, so a position that throws is never recorded.
            setItemText(position);
            mSelectedItemPosition = position;
        } catch (IndexOutOfBoundsException ex) {
            setItemText(0);
            mSelectedItemPosition = 0;
        }
    }

    public void setItemText(int position) {
        T item = mListItems.get(position);
        // A null item leaves the previous text in the field.
        if (item != null) {
            mTextView.setText(item.toString());
        }
    }

    public T getSelectedItem() {
        // Reads the list at the stored position; setItems with a different list does not reset
        // that position.
        return mListItems.get(mSelectedItemPosition);
    }

    public int getSelectedItemPosition() {
        return mSelectedItemPosition;
    }
}
