package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;

/**
 * A label (android:text) above an edit field (android:inputType), with an error line below it.
 * The edit field sits in its own frame, so this layout is the field's grandparent, which is how
 * RegistrationViewAnalyser finds it to show an error. The inner views have no ids, so several of
 * these layouts can share one screen; the layout's own id names the field.
 */
public class LabeledEditTextLayout extends LinearLayout {
    private final TextView mLabel;
    private final EditText mTextView;
    private final TextView mError;

    public LabeledEditTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        mLabel = new TextView(context);
        addView(mLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        FrameLayout frame = new FrameLayout(context);
        mTextView = new EditText(context);
        frame.addView(mTextView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mError = new TextView(context);
        mError.setTextColor(getResources().getColor(R.color.labeled_edit_text_error));
        mError.setVisibility(GONE);
        addView(mError, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LabeledEditTextLayout);
        CharSequence label = a.getText(R.styleable.LabeledEditTextLayout_android_text);
        mLabel.setText(label);
        mLabel.setVisibility(TextUtils.isEmpty(label) ? GONE : VISIBLE);
        mTextView.setInputType(a.getInt(R.styleable.LabeledEditTextLayout_android_inputType, InputType.TYPE_CLASS_TEXT));
        a.recycle();
    }

    public EditText getTextView() {
        return mTextView;
    }

    /**
     * Shows the message under the field; null or empty hides the error line.
     */
    public void setError(String error) {
        mError.setText(error);
        mError.setVisibility(TextUtils.isEmpty(error) ? GONE : VISIBLE);
    }
}
