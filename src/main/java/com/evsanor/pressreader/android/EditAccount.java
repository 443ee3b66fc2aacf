/*
 * Runs a dialog for editing an existing account over up to three flipper pages (personal info,
 * subscription plan, billing info), chosen by mode bits from the launching intent. onCreate reads
 * the extras, drops pages that were not requested and wires the buttons. It then loads the field
 * config and the server's user info on an IO thread and fills the remaining pages on the main
 * thread. Next and Confirm validate the current page and store it into the shared field mapping.
 * saveAccount sends the changed values in one update request, reads the returned codes, and
 * finishes with RESULT_OK and change flags on success.
 */
package com.evsanor.pressreader.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.configuration.GlobalConfiguration;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.registration.RegistrationFieldData;
import com.evsanor.pressreader.android.registration.RegistrationUtils;
import com.evsanor.pressreader.android.registration.RegistrationViewAnalyser;
import com.evsanor.pressreader.android.view.BaseAccountView;
import com.evsanor.pressreader.android.view.BillingInfoView;
import com.evsanor.pressreader.android.view.CreateAccountView;
import com.evsanor.pressreader.android.view.SubscriptionPlansView;

import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class EditAccount extends BaseDialogActivity
{
	/**
	 * Result extra keys: a boolean saying whether the subscription was changed, and the edited
	 * full name, which is set only when personal info changed.
	 */
	public static final String EXTRA_SUBSCRIPTION_CHANGED = "EXTRA_SUBSCRIPTION_CHANGED"; 
	public static final String EXTRA_EDITED_USER_NAME = "EXTRA_EDITED_USER_NAME"; 
	
	protected ViewFlipper mSwitcher;
	
	protected View mPrevButton, mNextButton, mConfirmButton;
	protected View mButtonsView;
	/**
	 * Page bitmask read from the intent; 0 keeps all three pages.
	 */
	protected int mUpdateMode = 0;
	protected String mCurrentSubscriptionPlan;
	protected CreateAccountView mCreateAccountView;
	protected SubscriptionPlansView mSubscriptionPlansView;
	protected BillingInfoView mBillingInfoView;
	/**
	 * Padding in pixels, set in onCreate and added again in onLayout's height estimate.
	 */
	private int mViewPadding;

    /**
     * Server-side user info keyed by field id; filled by the background load and compared against
     * in saveAccount.
     */
    protected SparseArray<RegistrationFieldData> mServerUserInfo;
	protected Service mService;
	protected CompositeSubscription mRxSubscription;

	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_account);
		
		// Must run before the page removal below, because it sets mUpdateMode and mService.
		checkArgs();

		mSwitcher = (ViewFlipper)findViewById(R.id.view_switcher);
		mPrevButton = findViewById(R.id.registration_previous_button);
		mNextButton = findViewById(R.id.registration_next_button);
		mConfirmButton = findViewById(R.id.registration_process_button);
		mButtonsView = findViewById(R.id.buttons_view);

		mCreateAccountView = (CreateAccountView)mSwitcher.findViewById(R.id.personal_info);
		mSubscriptionPlansView = (SubscriptionPlansView)mSwitcher.findViewById(R.id.subscription_info);
		mBillingInfoView = (BillingInfoView)mSwitcher.findViewById(R.id.billing_info);

		// mode bits: 8 = personal info, 4 = subscription, 2 = billing info
		if (mUpdateMode != 0)
		{
			// Example: mode 12 (8|4) keeps personal info and subscription and removes billing
			// info.
			if ((mUpdateMode & 8) == 0)  mSwitcher.removeView(mCreateAccountView);
			if ((mUpdateMode & 4) == 0) mSwitcher.removeView(mSubscriptionPlansView);
			if ((mUpdateMode & 2) == 0) mSwitcher.removeView(mBillingInfoView);
		}

		if (mSwitcher.getChildCount() == 1)
			requestDialogAdjustment();
		
		synchronizePageViews();

		// The compound multiply truncates to int: on a phone with DPI 2.0 this gives 40 px sides
		// and 20 px top.
		mViewPadding = GlobalConfiguration.isTablet() ? 40 : 20;
		mViewPadding *= GlobalConfiguration.DPI;
		mSwitcher.setPadding(mViewPadding, mViewPadding / 2, mViewPadding, 0);
		findViewById(R.id.buttons_view).setPadding(mViewPadding, 0, mViewPadding, mViewPadding / 2);
		
		mNextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The page only advances when it validates, and its values are copied into the
				// mapping before flipping.
				if (savePageValues())
				{
					mSwitcher.setInAnimation(EditAccount.this, R.anim.slide_left_in);
					mSwitcher.setOutAnimation(EditAccount.this,R.anim.slide_left_out);
					mSwitcher.showNext();
					
					synchronizePageViews();
				}
			}
		});
		
		mPrevButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Going back neither validates nor saves the page being left.
				mSwitcher.setInAnimation(EditAccount.this, R.anim.slide_right_in);
				mSwitcher.setOutAnimation(EditAccount.this,R.anim.slide_right_out);
				mSwitcher.showPrevious();
				
				synchronizePageViews();
			}
		});
		
		mConfirmButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if (savePageValues())
				{
					saveAccount();
				}
			}
		});
		
		initProgressDialog();

		mRxSubscription = new CompositeSubscription();
		// Background load: read the base field config, fetch the user info, then copy each
		// non-empty server value into the matching mapping field.
		Subscription subscription = Observable.create(new Observable.OnSubscribe<Void>() {
			@Override
			public void call(Subscriber<? super Void> subscriber) {
				RegistrationUtils.readConfig(mRegistrationFieldsMapping, R.raw.registration_config_base);
				mServerUserInfo = PRRequests.getUserInfo(mService, true);

				for(int i = 0; i < mServerUserInfo.size(); i++){
					RegistrationFieldData data = mServerUserInfo.valueAt(i);
					RegistrationFieldData field = mRegistrationFieldsMapping.get(data.getId());
					if(field != null && !Extensions.isNullOrEmpty(data.getXmlEntryValue()))
						field.setXmlEntryValue(data.getXmlEntryValue());

					// A server field that depends on another field also fills that field, but only
					// when isNotEmpty() holds for it and it has no value yet.
					int id = data.getDependsOnId();
					if(id != -1){
						field = mRegistrationFieldsMapping.get(id);
						if(field != null && field.isNotEmpty() && Extensions.isNullOrEmpty(field.getXmlEntryValue()))
							field.setXmlEntryValue(data.getXmlEntryValue());
					}
				}

				// No items are emitted; completion alone triggers filling the pages.
				subscriber.onCompleted();
			}
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<Void>() {
					@Override
					public void onCompleted() {

						// Only pages still in the flipper are initialised.
						if(isViewOnPage(mCreateAccountView))
							mCreateAccountView.initViewValues(mRegistrationFieldsMapping);

						if(isViewOnPage(mSubscriptionPlansView))
							mSubscriptionPlansView.initData(mService, null, mCurrentSubscriptionPlan, true);

						if (isViewOnPage(mBillingInfoView))
							mBillingInfoView.initBillingInfoData(EditAccount.this, mAnalyser, RegistrationViewAnalyser.extractBillingData(mRegistrationFieldsMapping), null);

						dismissProgressDialog();
					}

					@Override
					public void onError(Throwable e) {
						dismissProgressDialog();
						// Any load failure closes the dialog.
						finish();
					}

					@Override
					public void onNext(Void aVoid) {

					}
				});
		mRxSubscription.add(subscription);
	}

	@Override
	public void onLayout(WindowManager.LayoutParams params, DisplayMetrics metrics)
	{
		// Estimated height = current page content + toolbar + buttons + padding. With density 2
		// and an estimate of 1000 px, a 1080 px screen (≤ 1100) gets WRAP_CONTENT and a 1920 px
		// screen gets 1000.
		int contentHeight = ((BaseAccountView)mSwitcher.getCurrentView()).getContentHeight() + getToolbarHeight();
		contentHeight += mButtonsView.getHeight() + mViewPadding;

		params.height = (metrics.heightPixels <= (contentHeight + (50 * metrics.density))) ? 
				WindowManager.LayoutParams.WRAP_CONTENT : contentHeight;
		getWindow().setAttributes(params);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Stops delivery of pending load or update results after destruction.
		mRxSubscription.unsubscribe();
	}

	protected void saveAccount()
	{
		initProgressDialog();

		final RegistrationViewAnalyser.AccountUpdateData updateData = new RegistrationViewAnalyser.AccountUpdateData();
		// Each flag is false for a removed page; fillChangedValues adds that page's changes into
		// updateData.
		final boolean isPersonalInfoChanged = isViewOnPage(mCreateAccountView) ?
				mCreateAccountView.fillChangedValues(mServerUserInfo, mRegistrationFieldsMapping, updateData) : false;

		final boolean isSubscriptionInfoChanged = isViewOnPage(mSubscriptionPlansView) ?
				mSubscriptionPlansView.fillChangedValues(mServerUserInfo, mRegistrationFieldsMapping, updateData) : false;

		final boolean isBillingInfoChanged = isViewOnPage(mBillingInfoView) ?
				mBillingInfoView.fillChangedValues(mServerUserInfo, mRegistrationFieldsMapping, updateData) : false;

		Subscription subscription = Observable.create(new Observable.OnSubscribe<PRRequests.UpdateAccountStatus>() {
			@Override
			public void call(Subscriber<? super PRRequests.UpdateAccountStatus> subscriber) {
				// Emits exactly one status.
				subscriber.onNext(PRRequests.updateAccount(mService, updateData));
			}
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Observer<PRRequests.UpdateAccountStatus>(){
					@Override
					public void onNext(PRRequests.UpdateAccountStatus updateAccountStatus) {
						String error = null;
						boolean criticalError = false;
						List<Pair<Integer, String>> errors = updateAccountStatus.errorCodes;
						// The card number is read only for the 606 check below.
						String cardNumber = mRegistrationFieldsMapping.get(R.id.payment_credit_card_number).getXmlEntryValue();

						if(errors.size() > 0){
							for(Pair<Integer, String> pair : errors){
								// Codes outside 606–608 always count as an error; the last one
								// seen is the message shown.
								if(pair.first < 606 || pair.first > 608){
									error = pair.second;
									continue;
								}

								// Codes 606–608 count only when relevant: 606 if billing changed
								// and a card number is present, 607 if the subscription changed,
								// and 608 if personal info did not change. Otherwise they are
								// ignored.
								if( (pair.first == 606 && isBillingInfoChanged && !Extensions.isNullOrEmpty(cardNumber)) ||
										(pair.first == 607 && isSubscriptionInfoChanged )||
										(pair.first == 608 && isPersonalInfoChanged == false)){

									String errorMessage = pair.second.toLowerCase();
									// A 607 with one of these three messages (case-insensitive) is
									// critical: the user is sent to the billing page instead of
									// getting an alert.
									if(isSubscriptionInfoChanged  &&
											pair.first == 607  &&
											( errorMessage.equals("cannot create paid subscription") ||
													errorMessage.equals("credit card required") ||
													errorMessage.equals("subscription not created") )  ){

										criticalError = true;
										Toast.makeText(EditAccount.this, getString(R.string.error_update_subscription_change_billing_info), Toast.LENGTH_LONG).show();
										dismissProgressDialog();
									}
									error = pair.second;
								}
							}
						}
						else if(updateAccountStatus.status != null){
							if(!"ok".equals(updateAccountStatus.status.toLowerCase()))
								error = updateAccountStatus.status;
						}

						dismissProgressDialog();

						// On a critical error, the dialog steps page by page to the billing page,
						// resyncing the buttons and title at each step. It returns without showing
						// an alert or finishing, including when no billing page is present.
						if(criticalError == true){
							// move to the billing info page
							for(int i = 0; i < mSwitcher.getChildCount(); i++){
								if(mSwitcher.getChildAt(i) instanceof BillingInfoView){
									final int switchTo = i;

									int currentChildIndex = mSwitcher.getDisplayedChild();
									if(switchTo > currentChildIndex){
										// Example: displayed page 0 and billing at index 2 means
										// two showNext calls.
										for(i = currentChildIndex; i != switchTo; i++){
											mSwitcher.showNext();
											synchronizePageViews();
										}
									}
									else{
										for(i = currentChildIndex; i != switchTo; i--){
											mSwitcher.showPrevious();
											synchronizePageViews();
										}
									}
									return;
								}
							}

							return;
						}

						// On an error the dialog stays open so the user can correct it.
						if(error != null){
							showAlertDialog(error);
						}
						else{
							Toast.makeText(EditAccount.this, getString(R.string.account_updated), Toast.LENGTH_LONG).show();
							Intent data = new Intent();
							if(isPersonalInfoChanged)
								data.putExtra(EXTRA_EDITED_USER_NAME, mCreateAccountView.getUserFullName());
							// The subscription flag is always sent; the name is sent only when
							// personal info changed.
							data.putExtra(EXTRA_SUBSCRIPTION_CHANGED, isSubscriptionInfoChanged);
							setResult(RESULT_OK, data);
							finish();
						}
					}

					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {
						dismissProgressDialog();
						// Falls back to toString when the exception has no message.
						showAlertDialog(e.getMessage() != null ? e.getMessage() : e.toString());
					}
				});
		mRxSubscription.add(subscription);
	}
	
	protected boolean savePageValues()
	{
		BaseAccountView v = (BaseAccountView)mSwitcher.getCurrentView();
		// Values are stored into the mapping only if the current page validates.
		if (v.validate(this, mRegistrationFieldsMapping, mAnalyser))
		{
			v.saveViewValues(mRegistrationFieldsMapping);
			return true;
		}
		return false;
	}
	
	protected boolean isViewOnPage(View v){
		// Pages removed in onCreate give index -1.
		return mSwitcher.indexOfChild(v) != -1;
	}

	protected void checkArgs()
	{
		// Without extras, mUpdateMode stays 0 (all pages). A missing or unknown service id falls
		// back to the primary service.
		Bundle args = getIntent().getExtras();
		if (args != null)
		{
			mCurrentSubscriptionPlan = args.getString("subscription_plan_id");
			mUpdateMode = args.getInt("mode", 0);
			mService = ServiceManager.getById(args.getLong("preferred_service"));
		}
		if (mService == null){
			mService = ServiceManager.getPrimaryService();
		}

	}

	protected void synchronizePageViews()
	{
		int totalPages = mSwitcher.getChildCount();
		int currentPage = mSwitcher.getDisplayedChild();
		
		// Previous is hidden on the first page and Next on the last, so a single page shows
		// neither. The title follows the current page.
		mPrevButton.setVisibility(currentPage > 0 ? View.VISIBLE : View.GONE);
		mNextButton.setVisibility(totalPages > 1 && currentPage < totalPages - 1 ?
				View.VISIBLE : View.GONE);
		
		setTitle(((BaseAccountView)mSwitcher.getCurrentView()).getViewTitle());
	}

}
