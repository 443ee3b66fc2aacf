/*
 * Account-creation form inflated into this LinearLayout: it routes the sign-in link and done
 * button to a listener, keeps three email-consent checkboxes in step, and in update mode hides the
 * credential fields. Through BaseAccountView, registration data flows by view id: initViewValues
 * fills fields from a SparseArray, saveViewValues reads them back, and validate and
 * fillChangedValues pass fixed id lists to RegistrationViewAnalyser and ViewUtils. setListener
 * must be called before the link or button can be used, since both handlers call mListener
 * directly.
 */
package com.evsanor.pressreader.android.view;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.utils.CustomLinkMovementMethod;
import com.evsanor.pressreader.android.registration.RegistrationFieldData;
import com.evsanor.pressreader.android.registration.RegistrationViewAnalyser;

import java.util.Locale;

public class CreateAccountView extends LinearLayout implements BaseAccountView {

    public interface CreateAccountViewListener {
        void onAuthorize();
        void onDone();
    }

    protected CreateAccountViewListener mListener;
    protected CheckBox mUserEmailPromo;
    protected CheckBox mUserEmailService;
    protected CheckBox mCommonPromoCheckBox;

    public CreateAccountView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView(context, attrs);
    }

    public CreateAccountView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context, attrs);
    }

    public CreateAccountView(Context context) {
        super(context);

        initView(context, null);
    }

    private void initView(Context context, AttributeSet attrs) {

        // Read only from XML attributes, so a view built in code with no attrs always shows the
        // create form.
        boolean updateMode = false;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CreateAccountView);
            updateMode = a.getBoolean(R.styleable.CreateAccountView_update_mode, false);
            a.recycle();
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.create_account_view, this);

        TextView agreeText = (TextView)findViewById(R.id.user_agree_text);
        agreeText.setMovementMethod(LinkMovementMethod.getInstance());
        agreeText.setText(URLSpanNoUnderline.format((Spannable) Html.fromHtml(getString(R.string.registration_agree_text))));

        TextView loginText = (TextView) findViewById(R.id.create_user_header);
        // Any link in the header triggers onAuthorize; the clicked URL is ignored.
        loginText.setMovementMethod(CustomLinkMovementMethod.getInstance(new CustomLinkMovementMethod.OnLinkClickedListener() {
            @Override
            public void onLinkClicked(String url) {
                mListener.onAuthorize();
            }
        }));
        loginText.setText(URLSpanNoUnderline.format((Spannable) Html.fromHtml(GApp.sInstance.getString(R.string.sign_in_now))));

        mUserEmailPromo = (CheckBox) findViewById(R.id.user_email_promo);
        // Builds a two-line HTML label: the option title, a line break, then its description
        // inside a font tag.
        mUserEmailPromo.setText(Html.fromHtml(String.format(Locale.US, "%s<br/><font color=\"%s\">%s</font>", getString(R.string.email_communication_promo), getResources().getColor(android.R.color.secondary_text_dark), getString(R.string.email_communication_promo_description))));
        mUserEmailService = (CheckBox) findViewById(R.id.user_email_service);
        mUserEmailService.setText(Html.fromHtml(String.format(Locale.US, "%s<br/><font color=\"%s\">%s</font>", getString(R.string.email_communication_account), getResources().getColor(android.R.color.secondary_text_dark), getString(R.string.email_communication_account_description))));

        View doneButton = findViewById(R.id.create_account_process_button);
        doneButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.onDone();
            }
        });

        final ImageView arrow = (ImageView) findViewById(R.id.user_email_communication_arrow);
        if (arrow != null) {
            arrow.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    final View frame = findViewById(R.id.email_promo_container);
                    // True when the container is hidden, so the tap expands it and the arrow turns
                    // from 0 to 180 degrees over 200 ms; collapsing runs it back.
                    boolean isExpad = frame.getVisibility() == View.GONE;
                    frame.setVisibility(isExpad ? View.VISIBLE : View.GONE);

                    final ObjectAnimator rotAnim = ObjectAnimator.ofFloat(arrow, "rotation", isExpad ? 0 : 180, isExpad ? 180 : 0);
                    rotAnim.setDuration(200);
                    rotAnim.start();

                }
            });
        }

        // The master checkbox exists only in some layouts; the sync listeners are installed only
        // when it does.
        mCommonPromoCheckBox = (CheckBox) findViewById(R.id.user_email_communication);
        if (mCommonPromoCheckBox != null) {
            // Example: checking the master checks both children; unchecking promo leaves the
            // master on while service stays checked; unchecking service then clears the master,
            // whose listener sets both children false again with no further change.
            mCommonPromoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mUserEmailPromo.setChecked(isChecked);
                    mUserEmailService.setChecked(isChecked);
                }
            });
            mUserEmailPromo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    unCheckEmailCheckBox();
                }
            });
            mUserEmailService.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    unCheckEmailCheckBox();
                }
            });
        }
        if (updateMode) {
            findViewById(R.id.new_user_header).setVisibility(View.GONE);

            findViewById(R.id.user_email).setVisibility(View.GONE);
            findViewById(R.id.user_pwd).setVisibility(View.GONE);
            findViewById(R.id.create_account_process_button).setVisibility(View.GONE);
            findViewById(R.id.user_agree_text).setVisibility(View.GONE);
            findViewById(R.id.create_user_header).setVisibility(View.GONE);

            // Two layout variants: if main_frame_view exists only its padding is removed;
            // otherwise the master checkbox and arrow are hidden and the options container is
            // shown expanded.
            View frameView = findViewById(R.id.main_frame_view);
            if (frameView != null) {
                frameView.setPadding(0, 0, 0, 0);
            } else {
                findViewById(R.id.user_email_communication).setVisibility(View.GONE);
                findViewById(R.id.user_email_communication_arrow).setVisibility(View.GONE);
                findViewById(R.id.email_promo_container).setVisibility(View.VISIBLE);

                final View frame = findViewById(R.id.main_frame);
                frame.setPadding(0, 0, 0, 0);
            }
        }
    }
    
    /**
     * Strings come from the application instance rather than this view's context.
     */
    private String getString(int id) {
        return GApp.sInstance.getString(id);
    }

    public void initViewValues(SparseArray<RegistrationFieldData> fieldData) {
        // Only these three text fields are restored; the password is not.
        int[] priorityId = { R.id.user_email, R.id.user_first_name, R.id.user_last_name };
        for (int id : priorityId) {
            EditText text = (EditText) findViewById(id);
            RegistrationFieldData data = fieldData.get(id);
            if (text != null && data != null) {
                text.setText(data.getXmlEntryValue());
            }
        }

        RegistrationFieldData data = fieldData.get(R.id.user_email_promo);
        if (data != null) {
            // Only the value "1" checks the box; any other value unchecks it.
            mUserEmailPromo.setChecked(data.getXmlEntryValue().equals("1"));
        }

        data = fieldData.get(R.id.user_email_service);
        if (data != null) {
            mUserEmailService.setChecked(data.getXmlEntryValue().equals("1"));
        }
    }

    @Override
    public void saveViewValues(SparseArray<RegistrationFieldData> data) {
        // Reads the password as well as the three restored fields.
        ViewUtils.readTextValues(data, this, R.id.user_email, R.id.user_pwd, R.id.user_first_name, R.id.user_last_name);
        ViewUtils.readCheckBoxValue(data, this, R.id.user_email_promo);
        ViewUtils.readCheckBoxValue(data, this, R.id.user_email_service);
    }

    @Override
    public boolean validate(Activity activity, SparseArray<RegistrationFieldData> fieldData, RegistrationViewAnalyser viewAnalyser) {
        int[] ids = { R.id.user_email, R.id.user_pwd, R.id.user_first_name, R.id.user_last_name };
        return viewAnalyser.validate(activity, this, ids, fieldData);
    }

    @Override
    public boolean fillChangedValues(SparseArray<RegistrationFieldData> fieldData,
            SparseArray<RegistrationFieldData> accountData, RegistrationViewAnalyser.AccountUpdateData changedValues) {
        int[] ids = { R.id.user_email, R.id.user_pwd, R.id.user_first_name, R.id.user_last_name, R.id.user_email_promo, R.id.user_email_service };
        return ViewUtils.fillAccountChangedValues(fieldData, accountData, changedValues, ids);
    }

    public String getUserFullName() {
        String name = String.format("%s %s", ViewUtils.getTextValue(this, R.id.user_first_name), ViewUtils.getTextValue(this, R.id.user_last_name).trim());
        return name; 
    }

    @Override
    public String getViewTitle() {
        return getContext().getString(R.string.account_name);
    }

    @Override
    public int getContentHeight() {
        final View childView = findViewById(R.id.main_frame_view);
        // Relies on main_frame_view being present in the inflated layout.
        return childView.getHeight();
    }

    public void setListener(CreateAccountViewListener listener) {
        mListener = listener;
    }

    /**
     * Only clears the master checkbox; checking a child never checks it.
     */
    private void unCheckEmailCheckBox() {
        if (!mUserEmailPromo.isChecked() && !mUserEmailService.isChecked()) {
            mCommonPromoCheckBox.setChecked(false);
        }
    }
}
