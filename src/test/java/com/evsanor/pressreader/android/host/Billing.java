/*
 * Types a card and address into the billing screen's fields, picks the expiry year entry at index
 * 1, and presses the process button, with each field going through type.
 */
package com.evsanor.pressreader.android.host;

import android.app.Activity;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.view.EditTextSpinner;
import com.evsanor.pressreader.android.view.LabeledEditTextLayout;

/** Fills the billing screen in as the user does: a card, its address and the button. */
public final class Billing {
    private Billing() {
    }

    /**
     * This method only fills the fields and clicks, so the caller must run the main looper to see
     * the result, as PayTest does with Dialogs.await.
     */
    public static void submitCard(Activity billing, String holder) {
        type(billing, R.id.payment_credit_card_holder, holder);
        type(billing, R.id.payment_credit_card_number, "4111111111111111");
        type(billing, R.id.payment_credit_cvv, "123");
        type(billing, R.id.payment_credit_card_street, "1 Main Street");
        type(billing, R.id.payment_credit_card_city, "Leeds");
        type(billing, R.id.payment_credit_card_zip, "LS1 1AA");
        ((EditTextSpinner<?>) billing.findViewById(R.id.payment_credit_card_expire_year)).setSelection(1);
        billing.findViewById(R.id.billing_info_process_button).performClick();
    }

    /**
     * Sets the text directly on the layout's inner view, with no key events.
     */
    private static void type(Activity activity, int field, String text) {
        ((LabeledEditTextLayout) activity.findViewById(field)).getTextView().setText(text);
    }
}
