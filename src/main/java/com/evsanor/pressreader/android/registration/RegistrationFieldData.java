/*
 * Describes one registration form field as configured in XML. The constructor maps an element's
 * attributes to resource ids and flags, and readFieldValue turns the current state of the matching
 * widget into a string. The stored value and entry name are then handed out, for example to
 * billing updates through getBillingFields. RegistrationUtils builds these objects from config
 * items and keeps their read values up to date.
 */
package com.evsanor.pressreader.android.registration;

import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.logger.Timber;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.view.EditTextSpinner;

import org.w3c.dom.Element;

public class RegistrationFieldData {
    private int mId;
    private String mLayoutIdString;
    private int mErrorCode;
    private boolean mNotEmpty;
    private String mXmlEntryName;
    private String mXmlEntryValue;
    private boolean mIsForceSet;
    private int mDependsOnId;
    private boolean mIsBillingInfoField;

    public RegistrationFieldData(Element element) {
        String layoutId = element.getAttribute("layout_id");
        String dependsOn = element.getAttribute("depends_on");

        // parseBoolean is true only for "true" in any letter case, so a missing or other optional
        // value makes the field required.
        boolean optional = Boolean.parseBoolean(element.getAttribute("optional"));
        String errorStringId = element.getAttribute("error_str");
        String xmlEntryName = element.getAttribute("xml_id");
        String xmlEntryValue = element.getAttribute("default_value");
        boolean isBillingInfo = Boolean.parseBoolean(element.getAttribute("billing_info"));

        int id = Extensions.getResourcesId("id", layoutId);
        // When billing_info is present, its parsed value wins; otherwise RegistrationViewAnalyser
        // decides from the resolved view id.
        construct(id, layoutId, Extensions.getResourcesId("string", errorStringId), !optional, xmlEntryName, xmlEntryValue, Extensions.getResourcesId("id", dependsOn), element.hasAttribute("billing_info") ? isBillingInfo : RegistrationViewAnalyser.isBillingInfoField(id));
    }

    private void construct(int id, String layoutIdString, int errorCode, boolean notEmpty, String xmlEntryName, String xmlEntryValue, int dependsOnId, boolean isBillingInfoField) {
        mId = id;
        mLayoutIdString = layoutIdString;
        mErrorCode = errorCode;
        mNotEmpty = notEmpty;
        mXmlEntryName = xmlEntryName;
        // A non-null default both seeds the value and marks the field as force-set.
        if (xmlEntryValue != null) {
            mXmlEntryValue = xmlEntryValue;
            mIsForceSet = true;
        }
        mDependsOnId = dependsOnId;

        mIsBillingInfoField = isBillingInfoField;

        // A required field whose error string id is 0 is only logged, not rejected.
        if (notEmpty && errorCode == 0) {
            Timber.e("RegistrationFieldData", "Unknown error code for " + xmlEntryName);
        }
    }

    public int getId() {
        return mId;
    }

    public boolean isPaymentField(){
        // Case-sensitive substring test on the layout id name.
        return mLayoutIdString.contains("payment");
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public boolean isNotEmpty() {
        return mNotEmpty;
    }

    public String getXmlEntryName() {
        return mXmlEntryName;
    }

    public void readAndSetFieldValue(View v) {
        // Overwrites the stored value even when the read returns null, unlike
        // preserveCurrentFields.
        mXmlEntryValue = readFieldValue(v);
    }

    public String readFieldValue(View v) {
        // Looks the widget up under v by this field's id; if it is absent or of an unhandled type,
        // the result is null.
        View field = v.findViewById(mId);
        String value = null;
        if (field instanceof EditText) {
            // The confirm-password field always reads as null, so preserveCurrentFields never
            // stores it.
            if (mId == R.id.user_confrim_pwd) {
                return value;
            }
            value = ((EditText) field).getText().toString();
        } else if (field instanceof Spinner) {
            // Expiry months are stored 1-based: selection 0 becomes "1" and 11 becomes "12". The
            // Spinner path uses the selected item id and the EditTextSpinner path uses the
            // position.
            if (mId == R.id.user_credit_card_country || mId == R.id.payment_credit_card_country) {
                // Special handling for country
                Country cc = (Country) ((Spinner) field).getSelectedItem();
                // Country values are encoded as the name and the ISO code joined by a semicolon.
                value = cc.getName() + ";" + cc.getISOCode();
            } else if (mId == R.id.payment_credit_card_expire_month) {
                // Special handling for credit card expire month
                value = String.valueOf((int) ((Spinner) field).getSelectedItemId() + 1);
            } else {
                value = ((Spinner) field).getSelectedItem().toString();
            }
        } else if (field instanceof EditTextSpinner) {
            if (mId == R.id.user_credit_card_country || mId == R.id.payment_credit_card_country) {
                // Special handling for country
                Country cc = (Country) ((EditTextSpinner) field).getSelectedItem();
                value = cc.getName() + ";" + cc.getISOCode();
            } else if (mId == R.id.payment_credit_card_expire_month) {
                // Special handling for credit card expire month
                value = String.valueOf((((EditTextSpinner) field).getSelectedItemPosition()) + 1);
            } else {
                value = ((EditTextSpinner) field).getSelectedItem().toString();
            }
        } else if (field instanceof CheckBox) {
            value = ((CheckBox) field).isChecked() ? "1" : "0";
        } else if (field instanceof RadioGroup) {
            View sex_btn = v.findViewById(((RadioGroup) field).getCheckedRadioButtonId());
            // The checked button's tag string is the value; with no button found, the value is
            // null.
            value = sex_btn != null ? (String) sex_btn.getTag() : null;
        } else if (field instanceof DatePicker) {
            DatePicker dp = (DatePicker) field;
            // DatePicker months are 0-based, hence the +1, and parts are not zero-padded, so year
            // Y with month index 2 and day 5 gives "Y-3-5".
            value = String.format("%s-%s-%s", dp.getYear(), dp.getMonth() + 1, dp.getDayOfMonth());
        }

        return value;
    }

    public void setXmlEntryValue(String mXmlEntryValue) {
        this.mXmlEntryValue = mXmlEntryValue;
    }

    public String getXmlEntryValue() {
        return mXmlEntryValue;
    }

    public boolean isForceSet() {
        return mIsForceSet;
    }

    public int getDependsOnId() {
        return mDependsOnId;
    }

    public boolean isIsBillingInfoField() {
        return mIsBillingInfoField;
    }

    public static void getBillingFields(SparseArray<RegistrationFieldData> fields, RegistrationViewAnalyser.AccountUpdateData data){
        // Walks the array in key order and appends every billing field's id, entry name and
        // current value to data; nothing is returned.
        for (int i = 0; i < fields.size(); i++){
            RegistrationFieldData field = fields.valueAt(i);
            if (field.isIsBillingInfoField()){
                data.add(field.getId(), field.getXmlEntryName(), field.getXmlEntryValue());
            }
        }
    }
}
