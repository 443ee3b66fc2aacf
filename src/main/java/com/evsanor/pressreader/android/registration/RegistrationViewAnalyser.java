/*
 * Validates registration and payment form views, fills their expiry-date and country pickers, and
 * gathers the entered values for sending. The validate overloads turn a ViewFlipper page or an id
 * array into a list of views. Each view is then checked against its RegistrationFieldData from a
 * SparseArray keyed by view id, errors are shown on the views, and false is returned if any check
 * fails. Static id tables decide which fields count as billing data. extractBillingData and
 * AccountUpdateData use them to split billing values out, and BillingInfoUiData carries those
 * values through a Parcel.
 */
package com.evsanor.pressreader.android.registration;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.material.textfield.TextInputLayout;
import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.view.EditTextSpinner;
import com.evsanor.pressreader.android.view.LabeledEditTextLayout;

import java.text.Collator;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class RegistrationViewAnalyser {

	/**
	 * Card number shapes, each anchored to the whole string: Visa is 4 then 12 or 15 more digits,
	 * MasterCard is 51–55 plus 14 digits, Amex is 34 or 37 plus 13 digits, Diners is 300–305, 36
	 * or 38 then digits to 14 in total, Discover is 6011 or 65xx plus 12 digits, and JCB is 2131,
	 * 1800 or 35xxx followed by 11 digits.
	 */
	private static final String CC_PATTERN_VISA = "^4[0-9]{12}(?:[0-9]{3})?$";
	private static final String CC_PATTERN_MASTER = "^5[1-5][0-9]{14}$";
	private static final String CC_PATTERN_AMERICAN_EXPRESS = "^3[47][0-9]{13}$";
	private static final String CC_PATTERN_DINERS_CLUB = "^3(?:0[0-5]|[68][0-9])[0-9]{11}$";
	private static final String CC_PATTERN_DISCOVER = "^6(?:011|5[0-9]{2})[0-9]{12}$";
	private static final String CC_PATTERN_JCB = "^(?:2131|1800|35\\d{3})\\d{11}$";
	
	
	/**
	 * Base set of payment field ids. getBillingInfoFieldsExtended copies it and appends more ids,
	 * so a change here also changes what counts as billing data everywhere.
	 */
	public static int[] sBillingInfoFields = new int[] 
	{ 
		R.id.payment_credit_card_holder, 
		R.id.payment_credit_card_number,
		R.id.payment_credit_cvv,
		R.id.payment_credit_card_expire_year,
		R.id.payment_credit_card_expire_month,
		R.id.payment_credit_card_street, 
		R.id.payment_credit_card_city, 
		R.id.payment_credit_card_state,
		R.id.payment_credit_card_zip, 
		R.id.payment_credit_card_country
	};
	
	/**
	 * Ids whose values are kept when getUpdateData builds an address-only update; the list order
	 * is the order they are sent.
	 */
	public static int[] sBillingInfoAddressFields = new int[] 
	{
		R.id.payment_credit_card_street, 
		R.id.payment_credit_card_city, 
		R.id.payment_credit_card_state,
		R.id.payment_credit_card_zip, 
		R.id.payment_credit_card_country,
		R.id.user_credit_card_country
	};
	
	private final static String PATTERN_EMAIL = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+";
	/**
	 * Boxed list of the extended billing ids, used by AccountUpdateData for contains checks on map
	 * keys.
	 */
	private static List<Integer> sBillingInfoFieldList = new ArrayList<>();
	
	static {
		for (int field: getBillingInfoFieldsExtended()) {
			sBillingInfoFieldList.add(field);
		}
	}
	
	/**
	 * Parcelable holder mapping field id to its entered value, so billing input survives being
	 * passed between components.
	 */
	public static class BillingInfoUiData implements Parcelable {
		public Map<Integer, String> billingInfoData;
		
		public BillingInfoUiData(Map<Integer, String> billingInfoData) {
			this.billingInfoData = billingInfoData;
		}
	
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeMap(billingInfoData);
		}
		
		public static final Parcelable.Creator<BillingInfoUiData> CREATOR = new Parcelable.Creator<BillingInfoUiData>() {
            @Override
            public BillingInfoUiData createFromParcel(Parcel in) {
                return readFromParcel(in);
            }

            @Override
            public BillingInfoUiData[] newArray(int size) {
                return new BillingInfoUiData[size];
            }
        };
        
        /**
         * Reads into a fresh HashMap. The Integer keys and String values need only the boot class
         * loader, which HashMap's loader is.
         */
        public static BillingInfoUiData readFromParcel(final Parcel source) {
        	Map<Integer, String> billingInfoData = new HashMap<>();
        	source.readMap(billingInfoData, HashMap.class.getClassLoader());
        	
            return new BillingInfoUiData(billingInfoData);
        }
	}
	
	/**
	 * Looks up every extended billing id in userFields and copies the XML entry value of each one
	 * present. A null userFields gives an empty map, not null.
	 */
	public static BillingInfoUiData extractBillingData(SparseArray<RegistrationFieldData> userFields) {
		Map<Integer, String> billingInfoData = new HashMap<>();
		int[] billingInfoFields = getBillingInfoFieldsExtended();
		if (userFields != null) {
			for (int field : billingInfoFields) {
				RegistrationFieldData fieldData = userFields.get(field);
				if (fieldData != null) {
					billingInfoData.put(field, fieldData.getXmlEntryValue());
				}
			}
		}
		
		return new BillingInfoUiData(billingInfoData);
	}
	
	/**
	 * Returns a new 13-entry array on each call: the 10 base ids plus card type, card country and
	 * user card country. Card country is then listed twice, which is harmless for the membership
	 * checks and map puts that use it.
	 */
	public static int[] getBillingInfoFieldsExtended() {
		int existingFieldsLength = sBillingInfoFields.length;

		int[] extendedFields = new int[existingFieldsLength + 3];

		System.arraycopy(sBillingInfoFields, 0, extendedFields, 0, sBillingInfoFields.length);
		extendedFields[existingFieldsLength] = R.id.payment_credit_card_type;
		extendedFields[existingFieldsLength + 1] = R.id.payment_credit_card_country;
		extendedFields[existingFieldsLength + 2] = R.id.user_credit_card_country;

		return extendedFields;
	}

	public static boolean isBillingInfoField(int id) {
		return Extensions.oneOf(id, getBillingInfoFieldsExtended());
	}
	
	/**
	 * Validates the fields of the flipper's current page, as collected by getPageFields.
	 */
	public boolean validate(Activity activity, View v, ViewFlipper viewFlipper, SparseArray<RegistrationFieldData> userFields) {
		ArrayList<View> fields = getPageFields(viewFlipper);
		return validate(activity, v, fields, userFields);
	}
	
	/**
	 * Ids not found under v are dropped silently, so only fields present in this layout get
	 * validated.
	 */
	public boolean validate(Activity activity, View v, int[] fields, SparseArray<RegistrationFieldData> userFields) {
		ArrayList<View> f = new ArrayList<>();
		for (int fieldId : fields) {
			View view = v.findViewById(fieldId);
			if (view != null) {
				f.add(view);
			}
		}
		return validate(activity, v, f, userFields);
	}
	
	/**
	 * Views with no entry in userFields are skipped. Checks that compare fields rely on list
	 * order: the card-number check runs only if the card type spinner came earlier in the list,
	 * and the password match runs once both password views have been seen.
	 */
	public boolean validate(Activity activity, View v, ArrayList<View> fields, SparseArray<RegistrationFieldData> userFields) {
		boolean isValid = true;
		
		EditText pwdEditText = null;
		EditText confirmEditText = null;
		EditText emailEditText = null;
		String creditCardType = null;
		for (View field : fields) {
			int fieldId = field.getId();
			RegistrationFieldData fieldData = userFields.get(fieldId);
			
			if(fieldData == null)
				continue;
			
			// This switch only records views or card type for later checks, except for the expiry
			// month case, which validates the date right away.
			switch (fieldId) {
			case R.id.user_pwd:
				pwdEditText = (EditText) v.findViewById(R.id.user_pwd);
				break;
			
			case R.id.user_confrim_pwd:
				confirmEditText = (EditText) v.findViewById(R.id.user_confrim_pwd);
				break;
				
			case R.id.user_email:
				emailEditText = (EditText) v.findViewById(R.id.user_email);
				break;
				
			case R.id.payment_credit_card_type:
				Spinner creditCardTypeSpinner = (Spinner) v.findViewById(R.id.payment_credit_card_type);
				creditCardType = (String) creditCardTypeSpinner.getSelectedItem();
				break;
				
			// The year comes from parsing the selected year item. The month is the zero-based
			// selected position, which for an ArrayAdapter equals the item id, so it lines up with
			// the zero-based Calendar.MONTH. Example: in the current year with Calendar.MONTH 2
			// and position 1 ("02 - …") selected, 2 > 1 and the date counts as expired.
			case R.id.payment_credit_card_expire_month:
				View yearSpinner = v.findViewById(R.id.payment_credit_card_expire_year);
				int year = 0;
				if(yearSpinner instanceof Spinner){
					year = Integer.parseInt(((Spinner) yearSpinner).getSelectedItem().toString());
				} else {
					year = Integer.parseInt(((EditTextSpinner) yearSpinner).getSelectedItem().toString());
				}
				View monthSpinner = v.findViewById(R.id.payment_credit_card_expire_month);
				int month = 0;
				if(monthSpinner instanceof Spinner){
					month = (int) ((Spinner) monthSpinner).getSelectedItemId();
				} else {
					month = ((EditTextSpinner) monthSpinner).getSelectedItemPosition();
				}
				Calendar now = Calendar.getInstance();
				View errorLabel = v.findViewById(R.id.invalid_expiration_date_error_label);
				if(now.get(Calendar.YEAR) > year || (now.get(Calendar.YEAR) == year && now.get(Calendar.MONTH) > month)){
					isValid = false;
					// Uses the inline label when the layout has one, otherwise shows an alert
					// dialog.
					if(errorLabel != null){
						((TextView) errorLabel).setText(R.string.error_expiration_date);
					} else {
						GApp.sInstance.getUserNotification().createAlertDialog(activity, GApp.sInstance.getString(R.string.error_dialog_title), GApp.sInstance.getString(R.string.error_expiration_date)).show();
					}
				} else 
					if(errorLabel != null){
						((TextView) errorLabel).setText(null);
					}
				break;
			}

			int errorCode = fieldData.getErrorCode();
			// fieldData.isNotEmpty() decides whether this field gets the empty-text check; the
			// field's error code picks the message.
			if (fieldData.isNotEmpty() && !validateEditTextNotEmpty(activity, v, fieldId,
					errorCode)) {
				isValid = false;
			}
		
			// Once the email view is found, this check runs again on each later loop pass, setting
			// or clearing its error each time.
			if(emailEditText!=null) {				
				if (!Pattern.matches(PATTERN_EMAIL, emailEditText.getText().toString())) {
					emailEditText.requestFocus();
					setErrorMessage(emailEditText, activity.getString(R.string.error_invalid_email));
					isValid = false;
				} else if (emailEditText != null) 
					setErrorMessage(emailEditText, null);
			}
			
			if (pwdEditText != null && confirmEditText != null) {
				if(!validatePasswordMatch(activity, pwdEditText, confirmEditText)){
					isValid = false;
				}
			}
			
			// The number is checked against the pattern of the chosen type. A type with no known
			// pattern lets any number pass, see creditCardNumberValidation.
			if(fieldId == R.id.payment_credit_card_number && creditCardType != null){
				EditText ccnumber = ((EditText) v.findViewById(R.id.payment_credit_card_number)); 
				if(!creditCardNumberValidation(creditCardType, ccnumber.getText().toString())){
					View ccnumberEditText = v.findViewById(R.id.payment_credit_card_number);
					ccnumberEditText.requestFocus();
					setErrorMessage(ccnumber, activity.getString(R.string.error_credit_card_number_not_match));
					isValid = false;
				} else 
					setErrorMessage(ccnumber, null);
			}
			
		}
		return isValid;
	}
	
	/**
	 * Puts the error where the layout shows it: on a TextInputLayout parent, on a
	 * LabeledEditTextLayout grandparent, or else on the EditText itself. Passing null clears it.
	 */
	public void setErrorMessage(EditText editText, String error) {
		ViewParent parent = editText.getParent();
		
		if (parent instanceof TextInputLayout)
		{
			((TextInputLayout) editText.getParent()).setErrorEnabled(true);
			((TextInputLayout) editText.getParent()).setError(error);
		} else if (parent.getParent() != null && parent.getParent() instanceof LabeledEditTextLayout){
			((LabeledEditTextLayout) parent.getParent()).setError(error);
		} else {
			editText.setError(error);
		}
	}
	
	/**
	 * Accepts either an EditText id or a LabeledEditTextLayout id, reading the inner text view for
	 * the latter. A hidden field always passes and has its error cleared. An error code of 0
	 * selects the generic required-field message.
	 */
	private boolean validateEditTextNotEmpty(Activity activity, View v, int editTextId,
			int errorStringRes) {
		View editTextView = v.findViewById(editTextId);
		EditText editText = editTextView instanceof EditText ? (EditText) editTextView : ((LabeledEditTextLayout) editTextView).getTextView();
		
		String string = editText.getText().toString();

		if (editText.getVisibility() == View.VISIBLE
			&& TextUtils.isEmpty(string)) {
			editText.requestFocus();
			setErrorMessage(editText, errorStringRes == 0 ? activity.getString(R.string.error_empty_required)
					: activity.getString(errorStringRes));
			return false;
		} 
		setErrorMessage(editText, null);
		return true;
	}
	
	

	
	/**
	 * Plain string equality. The mismatch error and focus go to the confirmation field, not the
	 * password field.
	 */
	private boolean validatePasswordMatch(Activity activity, EditText pwdEditText,
			EditText confirmEditText) {
		String password = pwdEditText.getText().toString();
		String passwordConfirmation = confirmEditText.getText().toString();
		
		if(!password.equals(passwordConfirmation)){
			confirmEditText.requestFocus();
			setErrorMessage(confirmEditText, activity.getString(R.string.error_passwords_not_match));
			return false;
		} else
			setErrorMessage(confirmEditText, null);
		return true;
	}

	/**
	 * Tests the number against each brand pattern in turn and returns the first brand name, or
	 * null if none fits; for example, a 15-digit number starting with 37 gives "Amex".
	 */
	public String matchCreditCardNumber(String ccnumber){
		String result = null;
		if (Pattern.matches(CC_PATTERN_VISA, ccnumber))
			result = "Visa";
		else if (Pattern.matches(CC_PATTERN_MASTER, ccnumber))
			result = "MasterCard";
		else if (Pattern.matches(CC_PATTERN_AMERICAN_EXPRESS, ccnumber))
			result = "Amex";
		else if (Pattern.matches(CC_PATTERN_DINERS_CLUB, ccnumber))
			result = "Diners Club";
		else if (Pattern.matches(CC_PATTERN_DISCOVER, ccnumber))
			result = "Discover";
		else if (Pattern.matches(CC_PATTERN_JCB, ccnumber))
			result = "JCB";
		return result;
	}
	
	/**
	 * Brand names must match those returned by matchCreditCardNumber exactly. Any other type,
	 * including null, returns true without checking the number.
	 */
	private boolean creditCardNumberValidation(String creditCardType, String number) {
		boolean result = true;
		if("Visa".equals(creditCardType))
			result = Pattern.matches(CC_PATTERN_VISA, number);
		else if("MasterCard".equals(creditCardType))
			result = Pattern.matches(CC_PATTERN_MASTER, number);
			else if("Amex".equals(creditCardType))
				result = Pattern.matches(CC_PATTERN_AMERICAN_EXPRESS, number);
			else if("Diners Club".equals(creditCardType))
				result = Pattern.matches(CC_PATTERN_DINERS_CLUB, number);
			else if("Discover".equals(creditCardType))
				result = Pattern.matches(CC_PATTERN_DISCOVER, number);
			else if("JCB".equals(creditCardType))
				result = Pattern.matches(CC_PATTERN_JCB, number);
		return result;
	}

	/**
	 * A ListView page counts as one field. Any other page is taken as a wrapper whose first child
	 * holds the fields, and each direct child of that child is one field. If the page does not
	 * have that shape, the cast or access throws, and the page itself is returned as the only
	 * entry.
	 */
	public ArrayList<View> getPageFields(ViewFlipper viewFlipper) {
		ArrayList<View> fields = new ArrayList<View>();
		try {
			if(viewFlipper.getCurrentView() instanceof ListView)
				fields.add(viewFlipper.getCurrentView());
			else {
				ViewGroup currentView = ((ViewGroup)viewFlipper.getCurrentView());
				ViewGroup llPage = (ViewGroup) currentView.getChildAt(0);
				View field; 
				for (int i = 0; i < llPage.getChildCount(); i++){
					field = llPage.getChildAt(i);
					fields.add(field);
				}
			}
		} catch (Exception ex){
			fields.clear();
			fields.add(viewFlipper.getCurrentView());
		}
		return fields;
	}
	
	@SuppressWarnings("deprecation")
	public void initDateSpinners(Activity activity, View v){
		initDateSpinners(activity, v, -1, -1);
	}
	
	/**
	 * Fills the expiry year picker with the current year plus the next 29 years. curYear selects a
	 * year only if it is in that range, else the first year is selected. curMonth is 1-based and
	 * is turned into a position by subtracting 1.
	 */
	@SuppressWarnings("deprecation")
	public void initDateSpinners(Activity activity, View v, int curYear, int curMonth){
		ArrayList<Integer> years = new ArrayList<Integer>();
		Calendar now = Calendar.getInstance();
		int currentYear = now.get(Calendar.YEAR);
		int index = 0;
		int selectedYearIndex = 0;
		for (int i = currentYear; i < currentYear + 30; i++, index++){
			years.add(i);
			if(i == curYear) selectedYearIndex = index;
		}
		
		// DateFormatSymbols.getMonths includes an empty thirteenth entry, which the emptiness test
		// skips. Locales whose month names parse as the matching number get the name from the
		// months string array instead. Each entry is formatted as "03 - March".
		DateFormatSymbols d = new DateFormatSymbols(Locale.getDefault());
		ArrayList<String> months = new ArrayList<String>();
		int month = 1;
		String[] monthsSymbols = d.getMonths();
		for (String m : monthsSymbols) {
			if (!TextUtils.isEmpty(m)) {
				try {
					int monthIndex = Integer.parseInt(m.trim());
					if(month == monthIndex)
						m = GApp.sInstance.getResources().getStringArray(R.array.months)[monthIndex-1];
				} catch (Throwable ignored) {}			
				months.add(String.format("%02d - %s", month++, m));
			}
		}
		
		// Both pickers can be a platform Spinner or an EditTextSpinner, and each kind is filled
		// through its own API.
		View yearSpinner = v.findViewById(R.id.payment_credit_card_expire_year);
		if(yearSpinner instanceof Spinner){
			Spinner expYearSpinner = (Spinner) yearSpinner;
			ArrayAdapter<Integer> yearAdapter = new ArrayAdapter<>(
					activity, android.R.layout.simple_spinner_item, years);
			yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			expYearSpinner.setAdapter(yearAdapter);
			expYearSpinner.setSelection(selectedYearIndex);
		} else {
			EditTextSpinner yearEditSpinner = (EditTextSpinner) yearSpinner;
			yearEditSpinner.setItems(years);
			yearEditSpinner.setSelection(selectedYearIndex);
		}
		
		View monthSpinner = v.findViewById(R.id.payment_credit_card_expire_month);
		if(monthSpinner instanceof Spinner){
			Spinner expMonthSpinner = (Spinner) monthSpinner;
			ArrayAdapter<String> monthAdapter = new ArrayAdapter<String>(
					activity, android.R.layout.simple_spinner_item, months);
			monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			expMonthSpinner.setAdapter(monthAdapter);

			expMonthSpinner.setSelection(curMonth-1);
		} else {
			EditTextSpinner monthEditSpinner = (EditTextSpinner) monthSpinner;
			monthEditSpinner.setItems(months);
			monthEditSpinner.setSelection(curMonth-1);
		}
	}
	
	/**
	 * Returns without changes when the view is missing or is a Spinner that already has an
	 * adapter, so repeat calls keep the existing list and selection.
	 */
	public void initCountrySpinner(final Activity activity, View v, int id) {
		View countrySpinner = v.findViewById(id);
		if(countrySpinner == null) return;
		if (countrySpinner instanceof Spinner && ((Spinner) v.findViewById(id)).getAdapter() != null) {
			return;
		}
		final List<Country> countries = getCountryList();
		
		// Both item and drop-down rows show the country name in text1, cut off with an ellipsis at
		// the end, in place of the adapter's default toString text.
		ArrayAdapter<Country> adapter = new ArrayAdapter<Country>(activity, countrySpinner instanceof Spinner ? android.R.layout.simple_spinner_item
				: android.R.layout.simple_list_item_1, countries) {
			@Override
			public Country getItem(int position) {
				return countries.get(position);
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				
				TextView tv = (TextView) v.findViewById(android.R.id.text1);
				Country country = getItem(position);
				tv.setText(country.getName());
				tv.setEllipsize(TextUtils.TruncateAt.END);
				
				return v;
			}
			
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View v = super.getDropDownView(position, convertView, parent);
				
				TextView tv = (TextView) v.findViewById(android.R.id.text1);
				Country country = getItem(position);
				tv.setText(country.getName());
				tv.setEllipsize(TextUtils.TruncateAt.END);
				
				return v;
			}
		};
		if (countrySpinner instanceof Spinner) {
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			((Spinner) countrySpinner).setAdapter(adapter);
		} else 
			((EditTextSpinner) countrySpinner).setAdapter(adapter, countries);
   }

	/**
	 * Builds one Country per ISO 3166 code known to Locale and sorts them by getName with a
	 * SECONDARY-strength Collator for the default locale, so letter case is ignored but accents
	 * still affect order.
	 */
	public static List<Country> getCountryList() {
		String[] locales = Locale.getISOCountries();
		List<Country> countriesList = new ArrayList<Country>(locales.length);
		for (String countryCode : locales) {
			countriesList.add(new Country(-1, countryCode, countryCode));
		}
		
		final Collator coll = Collator.getInstance();
		coll.setStrength(Collator.SECONDARY);
		
		Collections.sort(countriesList, new Comparator<Country>() {
			public int compare(Country o1, Country o2) {
				return coll.compare(o1.getName(), o2.getName());
			}
		});
		return countriesList;
	}
	
	/**
	 * Holds the changed fields twice: as an ordered list of name/value pairs for sending, and as a
	 * map from field id to the same pair objects for lookups by id.
	 */
	public static class AccountUpdateData {
		private List<Pair<String, String>> mUpdateData = new ArrayList<>();
		private Map<Integer, Pair<String, String>> mUpdateIds = new HashMap<>();
		
		/**
		 * If an id is added twice, the list keeps both pairs while the map keeps only the last
		 * one.
		 */
		public void add(int id, String first, String second) {
			Pair<String, String> data = new Pair<>(first, second);
			mUpdateData.add(data);
			mUpdateIds.put(id, data);
		}

		/**
		 * ids and updateData are matched by index, so updateData needs at least as many entries as
		 * ids.
		 */
		public void addAll(List<Integer> ids, List<Pair<String, String>> updateData) {
			int i = 0;
			for (Integer id : ids) {
				mUpdateData.add(updateData.get(i));
				mUpdateIds.put(id, updateData.get(i++));
			}
		}
		
		/**
		 * When billing fields are present and the card number or CVV still shows a masked value,
		 * returns a new list holding the pair "only-address" = "1", followed by the address pairs
		 * present, in sBillingInfoAddressFields order. Otherwise it returns the internal list
		 * itself, not a copy.
		 */
		public List<Pair<String, String>> getUpdateData() {
			if(isBillingInfoUpdate() && isBillingAddressUpdate()) {
				List<Pair<String, String>> addressUpdateData = new ArrayList<Pair<String, String>>() {
					{
						add(new Pair<String, String>("only-address", "1"));
					}
				};
				for(int fieldId: sBillingInfoAddressFields) {
					Pair<String, String> addressUpdateField = mUpdateIds.get(fieldId);
					if(addressUpdateField != null) {
						addressUpdateData.add(addressUpdateField);
					}
				}
				return addressUpdateData;
			} else {
				return mUpdateData;
			}
		} 
		
		public boolean isBillingInfoUpdate() {
			for (int id : mUpdateIds.keySet()) {
				if (sBillingInfoFieldList.contains(id)) {
					return true;
				}
			}

			return false;
		}
		
		/**
		 * Returns false when nothing has been added, so an empty update is never treated as
		 * billing-only.
		 */
		public boolean onlyBillingInfoUpdate() {
			for (int id : mUpdateIds.keySet()) {
				if (!sBillingInfoFieldList.contains(id)) {
					return false;
				}
			}

			return mUpdateIds.size() > 0;
		}
		
		/**
		 * Rebuilds the list from the map's remaining values, so the order after this follows
		 * HashMap iteration rather than insertion, and pairs from repeated ids are gone.
		 */
		public void removeBillingInfo() {
			for (int id: getBillingInfoFieldsExtended()) {
				mUpdateIds.remove(id);
			}
			mUpdateData.clear();
			for(Pair<String, String> field: mUpdateIds.values()) {
				mUpdateData.add(field);
			}
		}
		
		public boolean hasDataToUpdate() {
			return mUpdateData.size() > 0;
		}
		
		public boolean isBillingAddressUpdate() {
			return isMaskedValue(R.id.payment_credit_cvv) || isMaskedValue(R.id.payment_credit_card_number);
		}
		
		/**
		 * A value containing '*' is taken as masked.
		 */
		private boolean isMaskedValue(int id) {
			Pair<String, String> addressUpdateField = mUpdateIds.get(id);
			return   addressUpdateField != null &&  addressUpdateField.second.contains("*");	
		}
	}
	
	/**
	 * Adds every field with a non-empty XML value, keyed by the field's own id, in SparseArray
	 * order, which is ascending id order.
	 */
	public AccountUpdateData extractAllUpdateData(SparseArray<RegistrationFieldData> userFields) {
		AccountUpdateData updateData = new AccountUpdateData();
		for (int i = 0; i < userFields.size(); ++i) {
			RegistrationFieldData update = userFields.valueAt(i);
			if(!Extensions.isNullOrEmpty(update.getXmlEntryValue())){
				updateData.add(update.getId(), update.getXmlEntryName(), update.getXmlEntryValue());
			}
		}
		return updateData;
	}
	
	/**
	 * Country values use the form "name;ISO": "Canada;CA" gives "CA". A value without ';' comes
	 * back whole, and null or empty is returned as is.
	 */
	public static String extractCountryIso(String ccCountry){
		if(TextUtils.isEmpty(ccCountry)) return ccCountry;
		return ccCountry.contains(";") ? ccCountry.split(";")[1] : ccCountry;
	}
	
	/**
	 * Companion to extractCountryIso: "Canada;CA" gives "Canada", under the same rules for values
	 * without ';' and for null or empty ones.
	 */
	public static String extractCountryName(String ccCountry){
		if(TextUtils.isEmpty(ccCountry)) return ccCountry;
		return ccCountry.contains(";") ?  ccCountry.split(";")[0] : ccCountry;
	}
}
