/*
 * Base for activities shown as dialog-style windows. It tracks soft keyboard visibility on each
 * global layout pass. A touch outside the window either closes the activity or, while the keyboard
 * is up, only hides the keyboard. On tablets, subclasses can ask for a one-shot layout callback
 * that passes them the window attributes and display metrics, and this is renewed after
 * configuration changes. It also keeps at most one progress dialog in mProgressDialog, shows alert
 * dialogs, wires toolbar buttons to overridable hooks, and collects form input into
 * mRegistrationFieldsMapping through ViewUtils.
 */
package com.evsanor.pressreader.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.registration.RegistrationFieldData;
import com.evsanor.pressreader.android.registration.RegistrationViewAnalyser;
import com.evsanor.pressreader.android.view.ViewUtils;

public abstract class BaseDialogActivity extends BaseActivity {
    protected static final int DIALOG_EXTRA_HEIGHT = 50;

    /**
     * Filled by readTextValues and readCheckBoxValue below through ViewUtils; the activity keeps
     * this one instance for its whole lifetime.
     */
    protected final SparseArray<RegistrationFieldData> mRegistrationFieldsMapping = new SparseArray<>();

    protected volatile Dialog mProgressDialog;

    /**
     * Written by the layout listener installed in onCreate and read in dispatchTouchEvent to
     * choose between closing the activity and hiding the keyboard.
     */
    protected boolean mIsKeyboardVisible;

    protected RegistrationViewAnalyser mAnalyser = new RegistrationViewAnalyser();
    /**
     * Set by requestDialogAdjustment and never cleared, so every later configuration change
     * subscribes the layout callback again.
     */
    private boolean mLayoutAdjustmentRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final View activityRootView = findViewById(android.R.id.content);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Compares the full root view height with the visible display frame; the gap is
                // the part of the window currently hidden. Example: root 1920 px, frame top 0 and
                // bottom 1100 gives a gap of 820, which is above 100, so the keyboard counts as
                // visible; a gap of 80 would not.
                Rect r = new Rect();
                activityRootView.getWindowVisibleDisplayFrame(r);

                int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                mIsKeyboardVisible = (heightDiff > 100);

            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mLayoutAdjustmentRequested) {
            subscribeOnLayoutChanges();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Outside touches are judged against the decor view's hit rectangle, and only ACTION_DOWN
        // counts, so later moves or ups outside the bounds still go to super.
        Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);

        if (!dialogBounds.contains((int) event.getX(), (int) event.getY())
            && event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!mIsKeyboardVisible) {
                finish();
            }
            else {
                InputMethodManager inputManager = (InputMethodManager) GApp.sInstance
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
            }
            // Returning false without calling super keeps the outside press from reaching any
            // view.
            return false;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Call after a layout with R.id.root_view is set; if that view is missing nothing is scheduled
     * now, but the flag still makes later configuration changes try again.
     */
    protected void requestDialogAdjustment() {
        mLayoutAdjustmentRequested = true;
        subscribeOnLayoutChanges();
    }

    private void subscribeOnLayoutChanges() {
        View root = findViewById(R.id.root_view);
        if(root != null) {
            listenLayoutChanged(root);
        }
    }

    /**
     * Only tablets get the callback; on phones onLayout is never called from here.
     */
    private void listenLayoutChanged(final View view) {
        if(!GlobalConfiguration.isTablet()) {
            return;
        }

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            // The listener removes itself on the first pass, so onLayout runs once per
            // subscription, not on every relayout.
            view.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            WindowManager.LayoutParams params = getWindow().getAttributes();
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            BaseDialogActivity.this.onLayout(params, metrics);
            }
        });
    }

    /**
     * Empty hook that receives the window's current attributes and the default display's metrics.
     */
    public void onLayout(WindowManager.LayoutParams params, DisplayMetrics metrics) {

    }

    /**
     * Does nothing while finishing; otherwise it replaces any current progress dialog with a new
     * one whose cancellation calls onTaskCanceled.
     */
    protected void initProgressDialog() {
        if (isFinishing())
            return;
     
        dismissProgressDialog();//Always one visible progress dialog
        mProgressDialog = GApp
                .sInstance.getUserNotification().showProgressDialog(this,
                        "",
                        getString(R.string.dlg_processing), true, true,
                        null);

        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                onTaskCanceled();
            }
        });
        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Consumes only the search key; every other key, back included, gets the dialog's
                // default handling.
                return keyCode == KeyEvent.KEYCODE_SEARCH;
            }
        });
        // Touches outside the progress dialog do not cancel it, so a stray tap cannot trigger
        // onTaskCanceled.
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Although it is named messageId, the argument is the message text itself; the title is the
     * generic error title string, and no dismiss action runs.
     */
    protected void showAlertDialog(@NonNull String messageId) {
        showAlertDialog(getString(R.string.error_dialog_title), messageId, null);
    }

    /**
     * Does nothing while finishing. The dialog cannot be cancelled, so the OK button is the only
     * way out, and onDismiss, when non-null, runs right after it closes.
     */
    protected void showAlertDialog(@NonNull String titleId, @NonNull String messageId, final Runnable onDismiss) {
        if (isFinishing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId).setMessage(messageId).setCancelable(false)
                .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (onDismiss != null) {
                            onDismiss.run();
                        }
                    }
                }).show();
    }

    /**
     * The reference is cleared only when the dialog was showing and the activity is not finishing;
     * a hidden dialog, or one still present at finish, keeps its reference.
     */
    protected void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()
                && !isFinishing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Writes to the dialog_title view inside the layout, not to the window title; a layout without
     * that view is skipped silently.
     */
    protected void setTitle(String dialogTitle) {
        TextView title = (TextView) findViewById(R.id.dialog_title);
        if (title != null) {
            title.setText(dialogTitle);
        }
    }

    /**
     * These helpers read from the content root, so the views must already be inflated; results go
     * into mRegistrationFieldsMapping, except getTextValue, which returns the text directly.
     */
    protected void readTextValues(int... viewIds) {
        ViewUtils.readTextValues(mRegistrationFieldsMapping,
                findViewById(android.R.id.content), viewIds);
    }

    protected String getTextValue(int viewId) {
        return ViewUtils.getTextValue(findViewById(android.R.id.content),
                viewId);
    }

    protected void readCheckBoxValue(int viewId) {
        ViewUtils.readCheckBoxValue(mRegistrationFieldsMapping,
                findViewById(android.R.id.content), viewId);
    }

    /**
     * Swaps the close control for the back control; both R.id.dialog_close and R.id.dialog_back
     * must exist in the layout.
     */
    protected void backButtonSupport() {
        findViewById(R.id.dialog_close).setVisibility(View.GONE);
        findViewById(R.id.dialog_back).setVisibility(View.VISIBLE);
    }

    /**
     * The confirm view must be a TextView or a subclass of one because of the cast; its clicks go
     * to onConfirmClicked, which is an empty hook here.
     */
    protected void initToolbarConfirmButton(String label) {
        View button = findViewById(R.id.dialog_confirm);
        if (button != null) {
            ((TextView) button).setText(label);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onConfirmClicked();
                }
            });
        }
    }

    protected void onConfirmClicked() {
        
    }

    /**
     * Returns 0 when the view is missing, and also before the first layout pass, since the height
     * is still 0 then.
     */
    protected int getViewHeightSafe(int viewId) {
        View view = findViewById(viewId);
        return view != null ? view.getHeight() : 0;
    }

    /**
     * Sums the vertical padding, so top 8 and bottom 12 give 20; returns 0 when the view is
     * missing.
     */
    protected int getHeightPaddingsSafe(int viewId) {
        View view = findViewById(viewId);
        return view != null ? view.getPaddingBottom() + view.getPaddingTop() : 0;
    }

    /**
     * Unlike the helpers above, this one expects R.id.toolbar to exist.
     */
    protected int getToolbarHeight() {
        return findViewById(R.id.toolbar).getHeight();
    }

    /**
     * Empty hook called when the progress dialog is cancelled.
     */
    public void onTaskCanceled() {

    }

    /**
     * Takes a View argument in the form used by layout onClick attributes, and simply finishes the
     * activity.
     */
    public void close(View v) {
        finish();
    }
}
