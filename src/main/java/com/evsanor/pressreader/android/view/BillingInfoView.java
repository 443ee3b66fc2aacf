/*
 * Shows a billing form and fills it from saved billing data, masking the stored card number and
 * CVV before display. When a card number was saved, the user's first interaction clears those
 * masked fields, so a masked value is never edited in place: focusing the card or CVV field,
 * typing in the holder name, or picking an expiry value. Validation, change detection and saving
 * read the fields back through RegistrationViewAnalyser and ViewUtils into SparseArrays keyed by
 * view id. initBillingInfoData must run after construction, because it installs the listeners and
 * sets the views that clearMaskedText uses.
 */
package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.registration.RegistrationFieldData;
import com.evsanor.pressreader.android.registration.RegistrationViewAnalyser;

import java.util.List;

public class BillingInfoView extends LinearLayout implements BaseAccountView {

	private View mRootView;
	private RegistrationViewAnalyser.BillingInfoUiData mBillingInfoUiData;
	private TextView mCcView;
	private TextView mCvvView;

	public BillingInfoView(Context context) {
		super(context);
		initView(context, null);
	}

	public BillingInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	public BillingInfoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs);
	}

	/**
	 * Update mode comes from the billing_update_mode attribute and is false when no attributes are
	 * given; it removes the main frame's padding and hides the process button.
	 */
	private void initView(Context context, AttributeSet attrs) {
		TypedArray a = null;
		boolean updateMode = false;
		if (attrs != null) {
			a = context.obtainStyledAttributes(attrs, R.styleable.BillingInfoView, 0, 0);

			updateMode = a.getBoolean(R.styleable.BillingInfoView_billing_update_mode, false);
			
			// The TypedArray is recycled as soon as the one boolean is read, as Android requires
			// for arrays from obtainStyledAttributes.
			a.recycle();
		}		

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.billing_info_view, this);
		// mRootView is the billing_data container, and every analyser and ViewUtils call looks up
		// fields beneath it.
		mRootView = findViewById(R.id.billing_data);				
		
		if (updateMode) {			
			View contentPage = findViewById(R.id.main_frame);
			if (contentPage != null) {
				contentPage.setPadding(0, 0, 0, 0);
			}
			
			View processButtonFrame = findViewById(R.id.billing_info_process_button);			
			processButtonFrame.setVisibility(View.GONE);
		}
	}

	/**
	 * Masking writes into the caller's billingInfoData map: a 16-character number 1234567890123456
	 * becomes 12**********3456 (2 + 10 + 4 characters), and the CVV becomes ***. A number shorter
	 * than 16 characters, and its CVV, are shown unmasked.
	 */
	public void initBillingInfoData(Activity owner, RegistrationViewAnalyser anObject, RegistrationViewAnalyser.BillingInfoUiData billingInfoUiData,
			final BillingInfoViewListener infoViewListener) {
		String cc = null;
		if (billingInfoUiData != null) {
			cc = billingInfoUiData.billingInfoData.get(R.id.payment_credit_card_number);
			if (cc != null && cc.length() >= 16) {
				billingInfoUiData.billingInfoData.put(R.id.payment_credit_card_number, cc.substring(0, 2) + "**********" + cc.substring(cc.length() - 4, cc.length()));
				billingInfoUiData.billingInfoData.put(R.id.payment_credit_cvv, "***");
			}
		}
		mBillingInfoUiData = billingInfoUiData;		

		// The country spinner is filled before the selection loop below, because that loop selects
		// by position in the country list.
		anObject.initCountrySpinner(owner, mRootView, R.id.user_credit_card_country);
		if (mBillingInfoUiData != null) {
			setTextValue(R.id.payment_credit_card_holder);
			setTextValue(R.id.payment_credit_card_number);
			setTextValue(R.id.payment_credit_cvv);
			setTextValue(R.id.payment_credit_card_street);
			setTextValue(R.id.payment_credit_card_city);
			setTextValue(R.id.payment_credit_card_state);
			setTextValue(R.id.payment_credit_card_zip);

			// A missing or unparsable expiry year or month is passed as 0 via tryParse.
			anObject.initDateSpinners(owner, mRootView, Extensions.tryParse(mBillingInfoUiData.billingInfoData.get(R.id.payment_credit_card_expire_year), 0),
					Extensions.tryParse(mBillingInfoUiData.billingInfoData.get(R.id.payment_credit_card_expire_month), 0));

			// The saved country matches a list entry by ISO code or by name, ignoring case; the
			// first match is selected, and with no match the spinner keeps its default.
			String iso = RegistrationViewAnalyser.extractCountryIso(mBillingInfoUiData.billingInfoData.get(R.id.user_credit_card_country));
			List<Country> countries = RegistrationViewAnalyser.getCountryList();
			for (int i = 0; i < countries.size(); ++i) {
				if (countries.get(i).getISOCode().equalsIgnoreCase(iso) || countries.get(i).getName().equalsIgnoreCase(iso)) {
					EditTextSpinner et = (EditTextSpinner) mRootView.findViewById(R.id.user_credit_card_country);
					et.setSelection(i);
					break;
				}
			}
		} else {
			anObject.initDateSpinners(owner, mRootView);
		}

		// Each field here must be a LabeledEditTextLayout; zip is left out, so no editor-action
		// chaining is set on it.
		int fields[] = new int[] { R.id.payment_credit_card_holder, R.id.payment_credit_card_number, R.id.payment_credit_cvv, R.id.payment_credit_card_street,
				R.id.payment_credit_card_city, R.id.payment_credit_card_state };
		for (int i : fields) {
			final LabeledEditTextLayout labeledEditTextLayout = (LabeledEditTextLayout) findViewById(i);
			final int nextId = labeledEditTextLayout.getNextFocusDownId();

			// -1 means no next-focus id is set; otherwise the editor action moves focus to that
			// field and returns false so default handling still runs.
			if (nextId != -1) {
				labeledEditTextLayout.getTextView().setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						((LabeledEditTextLayout) findViewById(nextId)).getTextView().requestFocus();

						return false;
					}
				});
			}
		}

		// set listener on confirmation of data
		findViewById(R.id.billing_info_process_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (infoViewListener != null) {
					infoViewListener.onConfirm();
				}
			}

		});
		
		// cc is non-null whenever the saved data held a card number, even a short, unmasked one,
		// so the clear-on-first-use listeners are still installed.
		if (cc != null) {
			mCcView = ((LabeledEditTextLayout)findViewById(R.id.payment_credit_card_number)).getTextView();
			mCvvView = ((LabeledEditTextLayout)findViewById(R.id.payment_credit_cvv)).getTextView();
			handleTextViewTouch(mCcView);
			handleTextViewTouch(mCvvView);
			
			final TextView cardHolderView = ((LabeledEditTextLayout)findViewById(R.id.payment_credit_card_holder)).getTextView();
			final EditTextSpinner expireYear = (EditTextSpinner)findViewById(R.id.payment_credit_card_expire_year);
			final EditTextSpinner expireMonth = (EditTextSpinner)findViewById(R.id.payment_credit_card_expire_month);
			
			cardHolderView.addTextChangedListener(new TextWatcher() {				
				@Override
				public void onTextChanged(CharSequence text, int start, int before, int count) {
					// Each listener removes itself and the expiry listeners before clearing, so
					// the clearing runs once for whichever interaction comes first.
					cardHolderView.removeTextChangedListener(this);
					expireMonth.setOnSelectionListener(null);
					expireYear.setOnSelectionListener(null);
					clearMaskedText();
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {}
			});
			
			expireYear.setOnSelectionListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					expireMonth.setOnSelectionListener(null);
					expireYear.setOnSelectionListener(null);
					clearMaskedText();
				}
			});
			
			expireMonth.setOnSelectionListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					expireMonth.setOnSelectionListener(null);
					expireYear.setOnSelectionListener(null);
					clearMaskedText();
				}
			});
		}
	}
	
	private void handleTextViewTouch(final TextView textView) {
		textView.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					clearMaskedText();
				}
			}
		});
	}
	
	/**
	 * Detaches both focus listeners, then blanks the card and CVV fields only if they still
	 * contain '*', so digits the user already typed survive. mCcView and mCvvView are set only
	 * when a card number was saved, and this method is only reached from listeners installed in
	 * that case.
	 */
	private void clearMaskedText() {
		mCcView.setOnFocusChangeListener(null);
		mCvvView.setOnFocusChangeListener(null);
		if (mCcView.getText().toString().contains("*")) {
			mCcView.setText("");
		}
		if (mCvvView.getText().toString().contains("*")) {
			mCvvView.setText("");
		}
	}

	@Override
	public boolean validate(Activity owner, SparseArray<RegistrationFieldData> outValues, RegistrationViewAnalyser anObject) {
		String creditCardNumber = ViewUtils.getTextValue(mRootView, R.id.payment_credit_card_number);
		if (!Extensions.isNullOrEmpty(creditCardNumber)) {
			String res = anObject.matchCreditCardNumber(creditCardNumber);
			if (res == null && !creditCardNumber.contains("*")) {
				anObject.setErrorMessage(((LabeledEditTextLayout) findViewById(R.id.payment_credit_card_number)).getTextView(), owner
						.getString(R.string.error_credit_card_number_not_match));
				return false;
			}
			outValues.get(R.id.payment_credit_card_type).setXmlEntryValue(res);
		}
		return anObject.validate(owner, mRootView, RegistrationViewAnalyser.sBillingInfoFields, outValues);
	}
	
	@Override
	public boolean fillChangedValues(SparseArray<RegistrationFieldData> oldValues, SparseArray<RegistrationFieldData> newValues,
			RegistrationViewAnalyser.AccountUpdateData updateData) {
		// The comparison also covers the card type and the country and expiry fields, which are
		// not plain text fields.
		int updateFields[] = new int[] { R.id.payment_credit_card_holder, R.id.payment_credit_card_number, R.id.payment_credit_card_type, R.id.payment_credit_cvv,
				R.id.payment_credit_card_street, R.id.payment_credit_card_city, R.id.payment_credit_card_state, R.id.payment_credit_card_zip, R.id.payment_credit_card_country,
				R.id.payment_credit_card_expire_year, R.id.payment_credit_card_expire_month, R.id.user_credit_card_country };

		return ViewUtils.fillAccountChangedValues(oldValues, newValues, updateData, updateFields, true);
	}
	
	@Override
	public String getViewTitle() {
		return getContext().getString(R.string.billing_information);
	}
	
	@Override
	public void saveViewValues(SparseArray<RegistrationFieldData> outValues) {
		// Plain text fields are read in one call, and the spinner-backed country and expiry fields
		// through their own field data; outValues must already hold entries for these ids.
		ViewUtils.readTextValues(outValues, mRootView, R.id.payment_credit_card_holder, R.id.payment_credit_card_number,  
				R.id.payment_credit_cvv, R.id.payment_credit_card_street, R.id.payment_credit_card_city, R.id.payment_credit_card_state,
				R.id.payment_credit_card_zip);
		outValues.get(R.id.user_credit_card_country).readAndSetFieldValue(mRootView);
		outValues.get(R.id.payment_credit_card_expire_year).readAndSetFieldValue(mRootView);
		outValues.get(R.id.payment_credit_card_expire_month).readAndSetFieldValue(mRootView);		
	}

	/**
	 * Needs mBillingInfoUiData to be non-null, and is only called inside that check.
	 */
	private void setTextValue(int id) {
		((LabeledEditTextLayout) findViewById(id)).getTextView().setText(mBillingInfoUiData.billingInfoData.get(id));
	}

	public interface BillingInfoViewListener {
		public void onConfirm();
	}
	
	@Override
	public int getContentHeight() {
		// Measured height of main_frame, which is 0 until the view has been laid out.
		return findViewById(R.id.main_frame).getHeight();
	}
}
