/*
 * Static helpers shared by view code. They tear down view trees, turn a pinch-out into a click,
 * read screen size and view positions, copy registration form values into RegistrationFieldData
 * entries, work out which account fields changed, and tint icons. The form helpers work together:
 * readTextValues and readCheckBoxValue fill a SparseArray keyed by view id, and
 * fillAccountChangedValues later compares two such arrays over the same ids. Nothing is stored
 * between calls.
 */
package com.evsanor.pressreader.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Display;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.collection.LruCache;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.registration.RegistrationFieldData;
import com.evsanor.pressreader.android.registration.RegistrationViewAnalyser;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides view actions
 * Used to prevent methods duplications
 * Methods should be static
 */
public class ViewUtils {

    ////==============================================================================================
    /// @name View Actions
    ////==============================================================================================
    public static void destroy(View root) {
        if (root == null)
            return;
        unbindDrawables(root);
    }

    /**
     * Walks the tree depth first and clears each background's callback, so the drawable no longer
     * points back to its view. Each ViewGroup is emptied only after its children have been
     * visited.
     */
    private static void unbindDrawables(View root) {
        if (root == null)
            return;

        if (root.getBackground() != null) {
            root.getBackground().setCallback(null);
        }
        // AdapterView does not support removeAllViews, so here only its own background is cleared
        // and its adapter-made children are not visited.
        if (root instanceof AdapterView) {
            return;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) root).getChildAt(i));
            }
            ((ViewGroup) root).removeAllViews();
        }
    }

    /**
     * A ScaleGestureDetector watches the view's touches, and a scale gesture that ends with a
     * factor of at least 1 calls performClick. Errors from the detector or the click are printed
     * instead of thrown.
     */
    public static void zoomInPerformAsClick(final View view) {
        final ScaleGestureDetector mScaleGestureDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                super.onScaleEnd(detector);
                try {
                    if (detector.getScaleFactor() >= 1f)
                        view.performClick();
                } catch (Throwable e) {
                    e.printStackTrace();
                }

            }
        }) {

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                try {
                    return super.onTouchEvent(event);
                } catch (Throwable e) {
                    e.printStackTrace();
                    return false;
                }
            }
        };

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final boolean onTouchEvent = mScaleGestureDetector.onTouchEvent(event);
                // Only multi-touch events can be consumed, and then with the detector's own
                // result. Single-finger events and cancels return false, so the view's usual click
                // and scroll handling still run.
                if (event.getPointerCount() > 1) {
                    v.requestFocus();
                    if (event.getAction() != MotionEvent.ACTION_CANCEL)
                        return onTouchEvent;
                }
                return false;
            }
        });
    }

    @TargetApi(13)
    public static Pair<Integer, Integer> getScreenSize() {
        // Reads the default display through the application instance, so no Activity is needed.
        // When getSize is missing at runtime, the older getWidth and getHeight are used instead.
        Display display = ((WindowManager) GApp.sInstance.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point screenSize = new Point();
        try {
            display.getSize(screenSize);
        } catch (NoSuchMethodError ignore) { // Older device
            screenSize.x = display.getWidth();
            screenSize.y = display.getHeight();
        }
        return new Pair<>(screenSize.x, screenSize.y);
    }

    public static int getOrientation() {
        Pair<Integer, Integer> screenSize = getScreenSize();
        // Returns 1 for landscape and 0 otherwise. For example, 1920 by 1080 gives 1, and a square
        // screen counts as 0.
        return screenSize.first > screenSize.second ? 1 : 0;
    }

    /**
     * Writes the window's visible display frame into result and the view's bounds, relative to
     * that frame, into rect. For example, a view at screen position (40, 300) under a frame whose
     * top is 75 gets rect.top 225.
     */
    public static void getViewAbsLocation(View view, Rect rect, Rect result) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);

        view.getWindowVisibleDisplayFrame(result);
        rect.left = loc[0] - result.left;
        rect.top = loc[1] - result.top;
        rect.right = rect.left + view.getWidth();
        rect.bottom = rect.top + view.getHeight();
    }

    public static void readTextValues(SparseArray<RegistrationFieldData> data, View fragment, int... fieldIds) {
        // Each id needs both an entry in data and a matching view in fragment.
        for (int filedId : fieldIds) {
            data.get(filedId).setXmlEntryValue(getTextValue(fragment, filedId));
        }
    }

    public static String getTextValue(View fragment, int fieldId) {
        View field = fragment.findViewById(fieldId);
        // A LabeledEditTextLayout is unwrapped to its inner TextView, and any other view is cast
        // to TextView directly.
        TextView tvField = field instanceof LabeledEditTextLayout ? ((LabeledEditTextLayout) field).getTextView() : (TextView) field;
        return tvField.getText().toString();
    }

    public static void readCheckBoxValue(SparseArray<RegistrationFieldData> data, View fragment, int fieldId) {
        data.get(fieldId).setXmlEntryValue(getCheckBoxValue(fragment, fieldId));
    }

    public static String getCheckBoxValue(View fragment, int fieldId) {
        // Stores the checked state as "1" or "0", so it is kept as a string like the text fields.
        return ((CheckBox) fragment.findViewById(fieldId)).isChecked() ? "1" : "0";
    }

    public static boolean fillAccountChangedValues(SparseArray<RegistrationFieldData> oldValues, SparseArray<RegistrationFieldData> newValues,
                                                   RegistrationViewAnalyser.AccountUpdateData data, int[] elementIds) {
        return fillAccountChangedValues(oldValues, newValues, data, elementIds, false);
    }

    /**
     * Only ids present in both arrays are compared. Without createBatch, each changed field is
     * added to data with its own call. With createBatch, every present field, changed or not, is
     * collected and passed in one addAll, but only when at least one of them changed. The result
     * says whether any field changed.
     */
    public static boolean fillAccountChangedValues(SparseArray<RegistrationFieldData> oldValues, SparseArray<RegistrationFieldData> newValues,
                                                   RegistrationViewAnalyser.AccountUpdateData data, int[] elementIds, boolean createBatch) {
        List<Pair<String, ?>> batchUpdatedList = new ArrayList<>(elementIds.length);
        List<Integer> ids = new ArrayList<>();
        boolean isUpdateNeeded = false;
        for (int id : elementIds) {
            RegistrationFieldData newData = newValues.get(id);
            RegistrationFieldData oldData = oldValues.get(id);
            if (oldData == null || newData == null)
                continue;
            // A field counts as changed only when the new value is non-null, differs from the old
            // value, and is not masked. For example, old 1234 and new ****1234 in the card number
            // field is not a change.
            boolean isDataChanged = newData.getXmlEntryValue() != null && !newData.getXmlEntryValue().equals(oldData.getXmlEntryValue()) && !checkMaskedValue(id, newData.getXmlEntryValue());
            if (createBatch) {
                batchUpdatedList.add(new Pair<String, Object>(oldData.getXmlEntryName(), newData.getXmlEntryValue()));
                ids.add(id);
                if (isDataChanged)
                    isUpdateNeeded = true;
            } else {
                if (isDataChanged) {
                    data.add(oldData.getId(), oldData.getXmlEntryName(), newData.getXmlEntryValue());
                    isUpdateNeeded = true;
                }
            }
        }

        if (isUpdateNeeded && createBatch)
            data.addAll(ids, (List) batchUpdatedList);

        return isUpdateNeeded;
    }

    /**
     * Only the card number and CVV fields can be masked, and a value there counts as masked as
     * soon as it contains an asterisk.
     */
    public static boolean checkMaskedValue(int elementId, String value) {
        return (elementId == R.id.payment_credit_card_number || elementId == R.id.payment_credit_cvv) && value.contains("*");
    }

    public interface ScrollListener {
        void onScrollChanged(Object view, int l, int t);
    }

    public static void multiplyMenuIconWithColor(MenuItem item, int color) {
        if (item == null) {
            return;
        }
        Drawable drawable = item.getIcon();
        if (drawable != null) {
            Drawable wrapped = multiplyDrawableWithColor(drawable, color);
            item.setIcon(wrapped);
        }
    }

    /**
     * Any exception from evictAll is ignored, so clearing is best effort.
     */
    public static void clearCache(LruCache cache) {
        try {
            cache.evictAll();
        } catch (Exception ignore) {
        }
    }

    public static Drawable multiplyDrawableWithColor(Drawable drawable, int color) {
        if (drawable != null) {
            // mutate gives this drawable its own state, so the filter does not spread to other
            // drawables loaded from the same resource. SRC_ATOP paints the color over opaque
            // pixels and keeps the icon's transparency.
            drawable = drawable.mutate();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        return drawable;
    }
}
