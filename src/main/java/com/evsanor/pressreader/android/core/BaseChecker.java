/*
 * Base for checks run against an activity that end in a positive or a negative outcome. Subclasses
 * implement check() and call ok() or cancel(), which fire the optional callbacks set through the
 * chaining setters. The negative message and dialog-displayed callback are only stored here, for
 * subclasses to use. onActivityResult and destroy are empty hooks.
 */
package com.evsanor.pressreader.android.core;

import android.app.Activity;
import android.content.Intent;

public abstract class BaseChecker {
    protected final Activity mActivity;
    protected OnPositiveResult mOnPositiveResult;
    protected OnNegativeResult mOnNegativeResult;
    protected String mNegativeResultMessage;
    protected OnDialogDisplayed mOnDialogDisplayed;

    public BaseChecker(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Each setter returns this for chaining, typed as BaseChecker, so a chain loses the subclass
     * type.
     */
    public BaseChecker setPositiveResult(OnPositiveResult positiveResult) {
        this.mOnPositiveResult = positiveResult;
        return this;
    }

    public BaseChecker setNegativeResult(OnNegativeResult negativeResult) {
        this.mOnNegativeResult = negativeResult;
        return this;
    }

    public BaseChecker setNegativeResultMessage(String message) {
        this.mNegativeResultMessage = message;
        return this;
    }

    public BaseChecker setOnDialogDisplayed(OnDialogDisplayed onDialogDisplayed) {
        this.mOnDialogDisplayed = onDialogDisplayed;
        return this;
    }

    public abstract void check();

    /**
     * With no negative callback set, cancel does nothing. ok behaves the same way.
     */
    protected void cancel() {
        if (mOnNegativeResult != null) {
            mOnNegativeResult.onNegativeResult();
        }
    }

    protected void ok() {
        if (mOnPositiveResult != null) {
            mOnPositiveResult.onPositiveResult();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void destroy() {
    }

    public interface OnDialogDisplayed {
        void onDialogDisplayed();
    }

    public interface OnPositiveResult {
        void onPositiveResult();
    }

    public interface OnNegativeResult {
        void onNegativeResult();
    }
}
