/*
 * Runs a multi-page registration or account-update form whose pages sit in a ViewFlipper. Field
 * values live in mRegistrationFieldsMapping, keyed by view id: the preserve methods copy values
 * from views into it, and initCurrentFields writes them back onto whichever page is shown. In
 * registration mode, Next checks each page and can first send a check-promocode request that
 * changes the price or skips the billing page, and the process button sends a register-account XML
 * body and then authorizes the device. In update mode, user info fetched from the server fills the
 * mapping, mForceMode can jump straight to one page, and the process button sends only the fields
 * that differ from the server copy. A single progress dialog is shared by every background task.
 */
package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.DeviceAuthorizationChecker;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.logger.Timber;
import com.evsanor.pressreader.android.core.net.HttpRequestHelper;
import com.evsanor.pressreader.android.core.net.PRRequests;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.utils.Extensions;
import com.evsanor.pressreader.android.core.utils.XmlHelper;
import com.evsanor.pressreader.android.registration.PromoCodeBundleAdapter;
import com.evsanor.pressreader.android.registration.RegistrationFieldData;
import com.evsanor.pressreader.android.registration.RegistrationPromoCodeProduct;
import com.evsanor.pressreader.android.registration.RegistrationUtils;
import com.evsanor.pressreader.android.registration.RegistrationViewAnalyser;
import com.evsanor.pressreader.android.registration.SubscriptionAdapter;
import com.evsanor.pressreader.android.registration.SubscriptionPlan;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Subclasses can override the protected hooks (plan view id, email texts, agreement text,
 * navigation hiding, initSubscriptionView, selectCurrentSubscriptionPlan); here those hooks return
 * defaults or do nothing.
 */
public class RegistrationFragment extends Fragment {

	/**
	 * Argument 1 fills both the opening and the closing tag, so formatting with "product-id" and
	 * "42" gives "<product-id>42</product-id>"; the pattern does not escape the value, so callers
	 * pass XmlEncode output where needed.
	 */
	private static final String XML_TAG_PATTERN = "<%1$s>%2$s</%1$s>";

	private static final String APPLY_DISCOUNT_TAG = "apply-discount-promocode";

	/**
	 * The displayed child index is the current page; onSaveInstanceState stores it and
	 * onRestoreInstanceState restores it.
	 */
	protected ViewFlipper mSwitcher;

	/**
	 * Set by nextPromoCodeStep and cleared in onNextClicked; when non-null, initCurrentFields
	 * shows it in place of the plan price on the summary page.
	 */
	private Spanned mAdjustedPrice;

	/**
	 * Promo price text for the summary page; when null, the summary info line is set to an empty
	 * string.
	 */
	private Spanned mSummaryPricePlanInfo;

	/**
	 * Promo product title; when non-null, it replaces the plan name on the summary page.
	 */
	private String mPromoSubscriptionName;

	/**
	 * The latest registration or promo-check task, kept so that cancelling the progress dialog can
	 * cancel it.
	 */
	private AsyncTask<Void, Void, String> mTaskRegister;

    /**
     * At most one dialog is referenced here, because initProgressDialog dismisses the previous one
     * before showing another.
     */
    private volatile Dialog mProgressDialog;

	protected View mRootView;

	protected Service mService;
	/**
	 * Read from the "update_mode" argument; it decides what the process button does and whether
	 * user info is loaded in onCreateView.
	 */
	protected boolean mIsUpdateMode;
	/**
	 * Id of the plan the account already has; a plan change means mPlan's id differs from this
	 * value.
	 */
	protected String mCurrentSubscriptionPlan;

	/**
	 * Selected plan, sent as product-id; null means no plan is chosen, and then the summary plan
	 * rows are hidden.
	 */
	protected SubscriptionPlan mPlan;

	/**
	 * 0 is the normal flow; selectForcePage maps 4 to the plan-list page, 2 to the billing page
	 * and 8 to the CreateAccountView page.
	 */
	protected int mForceMode = 0;

	// Promocode
	private RegistrationPromoCodeProduct mSelectedPromoCodeProduct;
	/**
	 * True only after a zero promo price when the server did not require billing info; nextPage
	 * and prevPage then step over the billing page.
	 */
	private boolean mSkipBillingInfoPage;
	/**
	 * Filled from the "value" attribute of the billingInfoRequiredIfPriceZero response element; it
	 * stays false when that element is absent.
	 */
	private boolean mBillingInfoRequiredIfPriceZero;

	/**
	 * Stack of force modes to return to after a successful update; an empty stack means the
	 * activity finishes instead.
	 */
	private Deque<Integer> mHistory = new LinkedList<>();

	/**
	 * Server copy of the user info, filled in update mode on a background thread; the update click
	 * compares against it, so it must be loaded before that click.
	 */
	protected SparseArray<RegistrationFieldData> mServerUserInfo;

	/**
	 * The card type value is recorded here instead of being applied to its spinner in
	 * initCurrentFields.
	 */
	protected String mAlreadySelectedCC;

	/**
	 * Filled from R.raw.registration_config_base in onCreateView; initCurrentFields needs an entry
	 * for user_email, and several other paths read entries without a null check.
	 */
	protected final SparseArray<RegistrationFieldData> mRegistrationFieldsMapping = new SparseArray<>();

	protected RegistrationViewAnalyser mAnalyser = new RegistrationViewAnalyser();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Arguments are read before inflating because the plan view's initData below uses mService
		// and mCurrentSubscriptionPlan.
		checkArgs();
		mRootView = inflater.inflate(R.layout.registration_view, null);
		initSubscriptionView();

        mSwitcher = (ViewFlipper) mRootView.findViewById(R.id.registration_switcher);
		// All three navigation buttons stay hidden until synchronizeNavigationButtons runs, either
		// in initPage or after the plans load.
		hideNavigationButtons();

		{
			// Two kinds of plan view are supported: tapping a ListView row picks the plan and
			// moves on at once, while a SubscriptionPlansView only records and highlights the
			// selection.
			View plansView = mRootView.findViewById(getRegistrationPlanViewId());
			if (plansView != null) {
				if (plansView instanceof ListView) {
					((ListView) plansView).setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> av, View view, int position, long arg3) {
							mPlan = (SubscriptionPlan) av.getAdapter().getItem(position);
							onNextClicked();
						}
					});
				} else if (plansView instanceof SubscriptionPlansView) {
					SubscriptionPlansView subscriptionPlans = (SubscriptionPlansView) plansView;
					subscriptionPlans.initData(mService, null, mCurrentSubscriptionPlan, true);
					subscriptionPlans.setSubscriptionPlansViewListener(new SubscriptionPlansView.SubscriptionPlansViewListener() {

						@Override
						public void onViewReady() {
							// skip
						}

						@Override
						public void onSubscriptionSelected(SubscriptionPlan mPlan) {
							// The parameter hides the field of the same name, so the outer field
							// is reached through RegistrationFragment.this.
							RegistrationFragment.this.mPlan = mPlan;
							subscriptionPlans.selectSubscription(mPlan.getId());
						}
					});
				}
			}
		}

        mRootView.findViewById(R.id.registration_previous_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				prevPage();
			}
		});

        mRootView.findViewById(R.id.registration_process_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Registration mode simply submits; update mode validates the current page, works
				// out what changed and posts only that.
				if (!mIsUpdateMode) {
					tryRegister();
				} else {
					boolean isValid = true;

					final View currentView = mSwitcher.getCurrentView();
					// A billing page is checked by its own validate and saved into the mapping
					// before the generic analyser validation runs; a failure at either step stops
					// the update.
					if (currentView instanceof BillingInfoView) {
						final BillingInfoView billingView = (BillingInfoView) currentView;
						isValid = billingView.validate(getActivity(), mRegistrationFieldsMapping, mAnalyser);
						if (isValid) {
							billingView.saveViewValues(mRegistrationFieldsMapping);
						}
					}

					if (!isValid || !mAnalyser.validate(getActivity(), mRootView, mSwitcher,
						mRegistrationFieldsMapping)) {
						return;
					}

					// Copies the current page's edits into the mapping so that the comparison
					// below sees them.
					preserveCurrentFielsd();

					final RegistrationViewAnalyser.AccountUpdateData updateData =
							new RegistrationViewAnalyser.AccountUpdateData();
					boolean isBillingInfoChanged = false;
					boolean isPersonalInfoChanged = false;
					// A field counts as changed only if the server also returned it and its value
					// differs; changed personal fields are added one by one, while billing changes
					// only set a flag.
					for (int i = 0; i < mRegistrationFieldsMapping.size(); i++) {
						RegistrationFieldData rd = mRegistrationFieldsMapping.valueAt(i);

						RegistrationFieldData origRd = mServerUserInfo.get(rd.getId());
						if (origRd != null && !rd.getXmlEntryValue().equals(origRd.getXmlEntryValue())) {
							int fieldId = rd.getId();
							// a country change that keeps the same ISO code is not a change
							if ((fieldId != R.id.payment_credit_card_country && fieldId != R.id.user_credit_card_country)
									|| !isTheSameCountries(rd.getXmlEntryValue(), origRd.getXmlEntryValue())) {
								if (rd.isIsBillingInfoField()) {
									isBillingInfoChanged = true;
								} else {
									isPersonalInfoChanged = true;
									updateData.add(rd.getId(), rd.getXmlEntryName(), rd.getXmlEntryValue());
								}
							}
						}
					}

					// When any billing field changed, the billing set is handed over once through
					// getBillingFields instead of field by field.
					if (isBillingInfoChanged) {
						RegistrationFieldData.getBillingFields(mRegistrationFieldsMapping, updateData);
					}

					if (isSubscriptionPlanChanged()) {
						// The plan change is sent as a "product-id" entry keyed by the
						// subscriptions view id.
						updateData.add(R.id.subscriptions_view, "product-id", mPlan.getId());
					}

					// Copied into final locals so the anonymous task can read them.
					final boolean isBillingInfoChanged2 = isBillingInfoChanged;
					final boolean isPersonalInfoChanged1 = isPersonalInfoChanged;
					new AsyncTask<Void, Void, PRRequests.UpdateAccountStatus>() {
						@Override
						protected void onPreExecute() {
							initProgressDialog();
						}

						@Override
						protected PRRequests.UpdateAccountStatus doInBackground(Void... params) {
							return PRRequests.updateAccount(mService, updateData);
						}

						@Override
						protected void onPostExecute(PRRequests.UpdateAccountStatus updateAccountStatus) {
							// Codes 606 to 608 are skipped unless they match what was sent: 606
							// needs a billing change with a non-empty card number, 607 needs a
							// plan change, and 608 counts only when personal info did not change.
							// Every other code sets the message, and the last one kept wins.
							List<Pair<Integer, String>> errorCodeList = updateAccountStatus.errorCodes;
							String message = null;
							// Reads the card number entry, so the mapping must contain
							// payment_credit_card_number even when billing was not edited.
							final String errorMessageCard = mRegistrationFieldsMapping.get(
								R.id.payment_credit_card_number).getXmlEntryValue();
							if (errorCodeList.size() > 0) {
								for (Pair<Integer, String> codeMessagePair : errorCodeList) {
									if (codeMessagePair.first >= 606 && codeMessagePair.first <= 608) {
										if (!((codeMessagePair.first == 606 && isBillingInfoChanged2
											&& !Extensions.isNullOrEmpty(errorMessageCard))
											|| (codeMessagePair.first == 607 && isSubscriptionPlanChanged())
											|| (codeMessagePair.first == 608 && !isPersonalInfoChanged1))) {
											continue;
										} else {
											final String email = codeMessagePair.second.toLowerCase();
											// A 607 with one of these three lowercased texts while
											// on the plan page clears the plan, pushes mode 4 and
											// switches to the billing page (mode 2). After the
											// billing update succeeds, 4 is popped and the plan
											// page comes back.
											if (mForceMode == 4
												&& codeMessagePair.first == 607
												&& (email.equals("cannot create paid subscription")
												|| email.equals("credit card required")
												|| email.equals("subscription not created"))) {
												mPlan = null;
												mForceMode = 2;
												mHistory.addLast(4);
												selectCurrentSubscriptionPlan();
												selectForcePage();
												dismissProgressDialog();
												// Returning here shows no alert; the user finishes
												// on the billing page instead.
												return;
											}
										}
									}
									message = codeMessagePair.second;
								}
							} else if (updateAccountStatus.status != null
								&& !"ok".equals(updateAccountStatus.status.toLowerCase())) {
								message = updateAccountStatus.status;
							}

							dismissProgressDialog();

							if (message != null) {
								showAlertDialog(message);
							} else {
								// Success with an empty history closes the screen; otherwise the
								// last pushed force mode is restored and its page is shown.
								if (mHistory.size() == 0) {
									getActivity().finish();
								} else {
									mForceMode = mHistory.pollLast();
									selectForcePage();
								}
							}
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}

			// A null mPlan counts as unchanged, so the plan is sent only when one is chosen and
			// its id differs from the current plan.
			private boolean isSubscriptionPlanChanged() {
				return mPlan != null && !mPlan.getId().equals(mCurrentSubscriptionPlan);
			}
		});

        mRootView.findViewById(R.id.registration_next_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onNextClicked();
			}

		});


		// Each email checkbox gets a two-line label: the title, then the description in a
		// secondary colour, both passed through adjustEmailCommunicationsText so subclasses can
		// change them.
		if (mRootView.findViewById(R.id.user_email_promo) != null) {
			((CheckBox) mRootView.findViewById(R.id.user_email_promo)).setText(Html
				.fromHtml(String
					.format(Locale.US,
						"%s<br/><font color=\"%s\">%s</font>",
						adjustEmailCommunicationsText(R.string.email_communication_promo),
						getResources().getColor(android.R.color.secondary_text_dark),
						adjustEmailCommunicationsText(R.string.email_communication_promo_description))));
		}
		if (mRootView.findViewById(R.id.user_email_service) != null) {
			((CheckBox) mRootView.findViewById(R.id.user_email_service)).setText(Html
				.fromHtml(String
					.format(Locale.US,
						"%s<br/><font color=\"%s\">%s</font>",
						adjustEmailCommunicationsText(R.string.email_communication_account),
						getResources().getColor(android.R.color.secondary_text_dark),
						adjustEmailCommunicationsText(R.string.email_communication_account_description))));
		}

		// init fields
		RegistrationUtils.readConfig(mRegistrationFieldsMapping, R.raw.registration_config_base);

        // Runs initPage, which sets up the spinners and either starts loading plans or syncs the
        // buttons.
        loadData();

        if (mIsUpdateMode) {
            initProgressDialog();

            // Fetches user info on an io thread, merges it into the mapping, then sets up the page
            // on the main thread.
            Observable.create(new Observable.OnSubscribe<Void>() {
                @Override
                public void call(Subscriber<? super Void> subscriber) {
                    mServerUserInfo = PRRequests.getUserInfo(mService, true);

                    for (int i = 0; i < mServerUserInfo.size(); i++) {
                        RegistrationFieldData serverFieldData = mServerUserInfo.valueAt(i);
                        final RegistrationFieldData fieldData = mRegistrationFieldsMapping.get(serverFieldData.getId());
                        // Only non-empty server values overwrite the mapping, so an empty server
                        // value keeps the configured default.
                        if (fieldData != null && !Extensions.isNullOrEmpty(serverFieldData.getXmlEntryValue())) {
                            fieldData.setXmlEntryValue(serverFieldData.getXmlEntryValue());
                        }

                        // for sync visibilty
                        final int id = serverFieldData.getDependsOnId();
                        // A depends-on id of -1 means none; otherwise the field it names takes
                        // this server value, but only if that field is in the mapping, passes
                        // isNotEmpty and has no value yet.
                        if (id != -1) {
                            final RegistrationFieldData dependsOnFieldData = mRegistrationFieldsMapping.get(id);
                            if (dependsOnFieldData != null && dependsOnFieldData.isNotEmpty()
                                    && Extensions.isNullOrEmpty(dependsOnFieldData.getXmlEntryValue())) {
                                dependsOnFieldData.setXmlEntryValue(serverFieldData.getXmlEntryValue());
                                System.out.println(":::::::::  " + dependsOnFieldData.getXmlEntryName()
                                        + "   <<<<  " + dependsOnFieldData.getXmlEntryValue());
                            }
                        }
                    }
                    subscriber.onCompleted();
                }
            })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onCompleted() {
                        // In plain update mode the email, password and agreement views are hidden;
                        // with a force mode the flow jumps to that page and loads plans if that
                        // page holds the plan list.
                        if (mForceMode == 0) {
                            final int[] hiddenIds = {R.id.user_email, R.id.user_email_label, R.id.user_pwd,
                                    R.id.user_pwd_label, R.id.user_confrim_pwd, R.id.user_confrim_pwd_label,
                                    R.id.user_agree_text};
                            for (int hiddenId : hiddenIds) {
                                View hiddenView = mRootView.findViewById(hiddenId);
                                if (hiddenView != null) {
                                    hiddenView.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            selectForcePage();
                            if (isSubscriptionPlansRequired()) {
                                checkSubscriptions();
                            }
                        }

                        // Runs after the hide or jump so that the page now shown gets the merged
                        // values.
                        initCurrentFields();

                        dismissProgressDialog();

                        // The billing view is filled from billing data extracted from the merged
                        // mapping.
                        final View billingInfoView = mRootView.findViewById(R.id.billing_info);
                        if (billingInfoView != null && billingInfoView instanceof BillingInfoView) {
                            ((BillingInfoView) billingInfoView).initBillingInfoData(getActivity(), mAnalyser,
                                    RegistrationViewAnalyser.extractBillingData(mRegistrationFieldsMapping), null);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Void aVoid) {

                    }
                });
        }

        return mRootView;
	}

	/**
	 * Returns true when it stepped back a page; on the first page it returns false so the caller
	 * can handle back itself.
	 */
	public boolean onBackClicked() {
		if (mSwitcher.getDisplayedChild() > 0) {
			prevPage();
			return true;
		}

		return false;
	}

	/**
	 * Reads the "update_mode", "subscription_plan_id", "mode" and "preferred_service" arguments;
	 * when there are no arguments or the id lookup gives null, the primary service is used.
	 */
	protected void checkArgs() {
		Bundle args = getArguments();
		if (args != null) {
			mIsUpdateMode = args.getBoolean("update_mode", false);
			mCurrentSubscriptionPlan = args.getString("subscription_plan_id");
			mForceMode = args.getInt("mode", 0);
			mService = ServiceManager.getById(args.getLong("preferred_service"));
		}

		if (mService == null) {
			mService = ServiceManager.getPrimaryService();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Restoring here works because onCreateView has already built mSwitcher and the mapping.
		if (savedInstanceState != null) {
			onRestoreInstanceState(savedInstanceState);
		}
	}

	protected String adjustEmailCommunicationsText(int resId) {
		return getString(resId);
	}

	protected void selectForcePage() {
        // Steps forward at most once per child until the current page matches the force mode.
        // ViewFlipper wraps around, so if nothing matches, childCount steps return to the starting
        // page. The Previous and Next buttons are then hidden so the user stays on that page.
        for (int i = 0; i < mSwitcher.getChildCount(); i++) {
            if ((isFieldOnPage(getRegistrationPlanViewId()) && mForceMode == 4)
                    || (isBillingInfoPage() && mForceMode == 2)
                    || (mSwitcher.getCurrentView() instanceof CreateAccountView)
                    && mForceMode == 8) {
                initCurrentFields();
                break;
            }
            mSwitcher.showNext();
        }

        mRootView.findViewById(R.id.registration_previous_button).setVisibility(View.INVISIBLE);
        mRootView.findViewById(R.id.registration_next_button).setVisibility(View.INVISIBLE);
    }

	/**
	 * Two country values count as the same when their extracted ISO codes are equal, even if the
	 * full strings differ.
	 */
	private boolean isTheSameCountries(String xmlEntryValue, String xmlEntryValue1) {
		return RegistrationViewAnalyser.extractCountryIso(xmlEntryValue).equals(
				RegistrationViewAnalyser.extractCountryIso(xmlEntryValue1));
	}

	// override if  there is another subscription list
	protected int getRegistrationPlanViewId() {
		// If the reg_plan_list_view id field is missing at run time, NoSuchFieldError is caught
		// and 0 is returned.
		try {
			return R.id.reg_plan_list_view;
		} catch (NoSuchFieldError e) {
			return 0;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		// Only the plan and the page index are saved; on restore, initCurrentFields writes the
		// mapping back onto the restored page.
		out.putParcelable("mPlan", mPlan);
		out.putInt("mSwitcherDisplayedChild", mSwitcher.getDisplayedChild());
		super.onSaveInstanceState(out);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		mPlan = (SubscriptionPlan) savedInstanceState.getParcelable("mPlan");
		mSwitcher.setDisplayedChild(savedInstanceState.getInt("mSwitcherDisplayedChild"));
		initCurrentFields();
	}

	private void loadData() {
		initPage();
	}

	protected void tryRegister() {
		// register(false) runs only when NetworkConnectionChecker reports a positive result.
		new NetworkConnectionChecker(getActivity()).setPositiveResult(new BaseChecker.OnPositiveResult() {
			@Override
			public void onPositiveResult() {
				register(false);
			}
		}).check();
	}

	private void promoCodeLookup(String promoCode) {
		// The task reads the promo code from the user_promo mapping entry, which onNextClicked has
		// just filled from the page.
		new NetworkConnectionChecker(getActivity()).setPositiveResult(new BaseChecker.OnPositiveResult() {
			@Override
			public void onPositiveResult() {
				register(true);
			}
		}).check();
	}

	/**
	 * @param isPromoCodeCheck - true if we need to check promo code
	 */
	private void register(boolean isPromoCodeCheck) {
		// Stored so that cancelling the progress dialog can cancel it; the thread-pool executor
		// lets it run alongside other AsyncTasks.
		mTaskRegister = new RegistrationTask(isPromoCodeCheck);
		mTaskRegister.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	protected void finished(final boolean successfull) {
		// Posted with runOnUiThread so it can be called from any thread. On success, an existing
		// confirmation file is shown in a web dialog that cannot be cancelled and the method
		// stops; otherwise an alert offers the local store. On failure the activity just finishes.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (successfull) {
				    dismissProgressDialog();
					if (ResourceUrl.DIALOGS.getRegistrationConfirmation().exists()) {
						final WebViewDialog dialog = new WebViewDialog(getActivity(), ResourceUrl.DIALOGS.getRegistrationConfirmation().getAbsolutePath());
						dialog.setCanceledOnTouchOutside(false);
						dialog.setCancelable(false);
						dialog.getWebViewDialogController().redirectToExternalBrowser = true;
						dialog.show();
						return;
					}

					final Intent localstore = GApp.sInstance.getPageController().getLocalStore();
					// Both OK and cancel open the local store intent and close this activity.
					new AlertDialog.Builder(getActivity()).setMessage(GApp.sInstance.getString(R.string.account_created))
							.setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									dialog.dismiss();
									startActivity(localstore);
									getActivity().finish();
								}
							}).setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									startActivity(localstore);
									getActivity().finish();
								}
							}).show();
				} else {
					getActivity().finish();
				}
			}
		});
	}

	/**
	 * A billing page is checked and saved by its own view; any other page goes through the
	 * analyser and then has its values preserved. A non-empty promo code hands the page change to
	 * the async lookup, while an empty code clears the field error and moves on at once.
	 */
	private void onNextClicked() {
		final View currentView = mSwitcher.getCurrentView();
		if(currentView instanceof BillingInfoView) {
			final BillingInfoView billingView = (BillingInfoView) mSwitcher.getCurrentView();
			if (billingView.validate(getActivity(), mRegistrationFieldsMapping, mAnalyser)) {
				billingView.saveViewValues(mRegistrationFieldsMapping);
				nextPage();
			}
		} else if (mAnalyser.validate(getActivity(), mRootView, mSwitcher, mRegistrationFieldsMapping)) {
			preserveCurrentFielsd();

			// check for promocode if have it
			try {
				if (isFieldOnPage(R.id.user_promo)) {
					EditText promoEdit = (EditText) mRootView.findViewById(R.id.user_promo);
					String promoText = promoEdit.getText().toString().trim();

					// if we have promo code - validate it and extract new price
					// if we have no promo code - reset promo data
					mSelectedPromoCodeProduct = null;
					// Promo results are reset on every pass through a page with a promo field, so
					// clearing the code also clears a discount applied earlier.
					mSkipBillingInfoPage = false;
					mAdjustedPrice = null;
					mSummaryPricePlanInfo = null;
					mPromoSubscriptionName = null;

					if (!TextUtils.isEmpty(promoText)) {
						promoCodeLookup(promoText);
						return;
					} else {
						promoEdit.setError(null);
					}
				}

			} catch (Error e) {
				// no promo field
			}

			nextPage();
		}
	}

	protected void nextPage() {
		// Example with pages form, billing and summary, when the billing page is skipped: Next on
		// the form lands on billing, sees the skip flag and moves straight on to the summary.
		mSwitcher.setInAnimation(getActivity(), R.anim.slide_left_in);
		mSwitcher.setOutAnimation(getActivity(), R.anim.slide_left_out);
		mSwitcher.showNext();
		if (isBillingInfoPage() && mSkipBillingInfoPage) {
			mSwitcher.showNext();
		}
		// Fills the new page from the mapping before updating the buttons, which depend on that
		// page.
		initCurrentFields();
		synchronizeNavigationButtons();
	}

	protected void prevPage() {
		// Mirrors nextPage for the skip but does not call initCurrentFields, so the earlier page
		// keeps whatever its views still hold.
		mSwitcher.setInAnimation(getActivity(), R.anim.slide_right_in);
		mSwitcher.setOutAnimation(getActivity(), R.anim.slide_right_out);
		mSwitcher.showPrevious();
		if (isBillingInfoPage() && mSkipBillingInfoPage) {
			mSwitcher.showPrevious();
		}
		synchronizeNavigationButtons();
	}

	protected boolean isBillingInfoPage() {
		// A page counts as the billing page when it contains the card number view.
		return mSwitcher.getCurrentView().findViewById(R.id.payment_credit_card_number) != null;
	}

	private void hideKeyboard() {
		((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
				mSwitcher.getWindowToken(), 0);
	}

	private void showKeyboard() {
		// Assumes every page is a ViewGroup. Focus goes to the view already focused inside the
		// page's first child, or else to its first direct EditText child; nested EditTexts are not
		// searched.
		final ViewGroup currentView = (ViewGroup)mSwitcher.getCurrentView();
		final ViewGroup viewGroup = (ViewGroup)currentView.getChildAt(0);
		if(viewGroup == null) {
			return;
		}

		View view = viewGroup.findFocus();
		if(view == null) {
			// find first editText
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				View child = viewGroup.getChildAt(i);
				if (child instanceof EditText) {
					view = viewGroup.getChildAt(i);
					break;
				}
			}
		}

		if(view != null) {
			view.requestFocus();
		}
	}

	protected void preserveCurrentFielsd() {
		// Reads values from the current page only; a null from readFieldValue means the field is
		// not there, so the mapping keeps its value.
		for (int i = 0; i < mRegistrationFieldsMapping.size(); i++) {
			RegistrationFieldData rd = mRegistrationFieldsMapping.valueAt(i);
			String fieldValue = rd.readFieldValue(mSwitcher.getCurrentView());
			if (fieldValue != null) {
				rd.setXmlEntryValue(fieldValue);
			}
		}
	}

	protected void preserveFields() {
		// Same as preserveCurrentFielsd but reads across the whole switcher, so fields on every
		// page are collected.
		for (int i = 0; i < mRegistrationFieldsMapping.size(); i++) {
			RegistrationFieldData rd = mRegistrationFieldsMapping.valueAt(i);
			String fieldValue = rd.readFieldValue(mSwitcher);
			if (fieldValue != null) {
				rd.setXmlEntryValue(fieldValue);
			}
		}
	}

	protected void initCurrentFields() {
		// When the email entry is still empty, values are first gathered from all pages so that
		// the write-back below does not wipe fields that were filled in.
		final RegistrationFieldData registrationFieldData = mRegistrationFieldsMapping.get(R.id.user_email);
		if (TextUtils.isEmpty(registrationFieldData.getXmlEntryValue())) {
			preserveFields();
		}

        boolean isSummaryPage = mSwitcher.getCurrentView().findViewById(R.id.summary_subscription_plan) != null;
		// if summary page
		if (isSummaryPage) {
            View currentView = mSwitcher.getCurrentView();
            // Plan rows are filled only when a plan exists, and their parent rows are hidden when
            // mPlan is null.
            if (mPlan != null) {
                ((TextView) currentView.findViewById(R.id.summary_subscription_plan)).setText(mPlan.getName());
                ((TextView) currentView.findViewById(R.id.summary_payment_amount)).setText(mPlan.getPrice());
                ((TextView) currentView.findViewById(R.id.summary_total_amount)).setText(mPlan.getAdditionalIssuesPrice());
            }
            View summaryView = (View)currentView.findViewById(R.id.summary_subscription_plan).getParent();
            summaryView.setVisibility(mPlan != null ? View.VISIBLE : View.GONE);
            summaryView = (View)currentView.findViewById(R.id.summary_payment_amount).getParent();
            summaryView.setVisibility(mPlan != null ? View.VISIBLE : View.GONE);
            summaryView = (View)currentView.findViewById(R.id.summary_total_amount).getParent();
            summaryView.setVisibility(mPlan != null ? View.VISIBLE : View.GONE);
		}

		// Promo values are applied after the plan values on purpose, so they overwrite the plan's
		// price and name on the summary page.
		if (isSummaryPage && mAdjustedPrice != null) {
			((TextView) mSwitcher.getCurrentView().findViewById(R.id.summary_payment_amount)).setText(mAdjustedPrice);
		}

		if (isSummaryPage) {
			((TextView) mSwitcher.getCurrentView().findViewById(R.id.summary_subsciption_plan_info))
					.setText(mSummaryPricePlanInfo != null ? mSummaryPricePlanInfo : "");
		}

		if (isSummaryPage && mPromoSubscriptionName != null) {
			((TextView) mSwitcher.getCurrentView().findViewById(R.id.summary_subscription_plan))
					.setText(mPromoSubscriptionName);
		}

		for (int i = 0; i < mRegistrationFieldsMapping.size(); i++) {
			int viewId = mRegistrationFieldsMapping.keyAt(i);
			final View field = mSwitcher.getCurrentView().findViewById(viewId);
			View views[] = null;

			// Card type, expiry and country write to their summary mirrors on any page, and
			// country also writes to payment_credit_card_country; the other billing and email
			// fields get a mirror only on the summary page.
			if (viewId == R.id.payment_credit_card_type)
				views = new View[] {field,
						mSwitcher.getCurrentView().findViewById(R.id.summary_payment_credit_card_type) };
			else if (viewId == R.id.payment_credit_card_expire_year)
				views = new View[] {field,
						mSwitcher.getCurrentView().findViewById(R.id.summary_payment_credit_card_expire_year) };
			else if (viewId == R.id.payment_credit_card_expire_month)
				views = new View[] {field,
						mSwitcher.getCurrentView().findViewById(R.id.summary_payment_credit_card_expire_month) };
			else if (viewId == R.id.user_credit_card_country)
				views = new View[] {
						field,
						mSwitcher.getCurrentView().findViewById(R.id.summary_payment_credit_card_country),
						mSwitcher.getCurrentView().findViewById(R.id.payment_credit_card_country) };
			else if (isSummaryPage && viewId == R.id.payment_credit_card_number)
				views = new View[] {field,
						mSwitcher.getCurrentView().findViewById(R.id.summary_payment_credit_card_number) };
			else if (isSummaryPage && viewId == R.id.payment_credit_card_holder)
				views = new View[] {field,
						mSwitcher.getCurrentView().findViewById(R.id.summary_payment_credit_card_holder) };
			else if (isSummaryPage && viewId == R.id.payment_credit_card_street)
				views = new View[] {field,
						mSwitcher.getCurrentView().findViewById(R.id.summary_payment_credit_card_street) };
			else if (isSummaryPage && viewId == R.id.payment_credit_card_state)
				views = new View[] {field,
						mSwitcher.getCurrentView().findViewById(R.id.summary_payment_credit_card_state) };
			else if (isSummaryPage && viewId == R.id.payment_credit_card_city)
				views = new View[] {field,
						mSwitcher.getCurrentView().findViewById(R.id.summary_payment_credit_card_city) };
			else if (isSummaryPage && viewId == R.id.payment_credit_card_zip)
				views = new View[] {field,
						mSwitcher.getCurrentView().findViewById(R.id.summary_payment_credit_card_zip) };
			else if (isSummaryPage && viewId == R.id.user_email)
				views = new View[] {field, mSwitcher.getCurrentView().findViewById(R.id.summary_user_email) };
			else if (isSummaryPage && viewId == R.id.user_email_promo)
				views = new View[] {field,
						mSwitcher.getCurrentView().findViewById(R.id.summary_user_email_promo) };
			else if (isSummaryPage && viewId == R.id.user_email_service)
				views = new View[] {field,
						mSwitcher.getCurrentView().findViewById(R.id.summary_user_email_service) };
			else
				views = new View[] {field};

			String val = mRegistrationFieldsMapping.get(viewId).getXmlEntryValue();
			for (View view : views) {
				if (view != null) {
					// Country is handled even with a null value, so setCountrySpinnerValue can
					// fall back to the network country.
					if (val != null || viewId == R.id.user_credit_card_country) {
						// EditText is checked before TextView, and CheckBox before TextView,
						// because both are TextView subclasses and would otherwise land in the
						// summary branch.
						if (view instanceof EditText) {
							((EditText) view).setText(mRegistrationFieldsMapping.get(viewId).getXmlEntryValue());
						} else if (view instanceof Spinner) {
							if (viewId == R.id.user_credit_card_country) {
								// The country and expiry spinners are looked up from the root
								// view, not the current page, so they are set even when they sit
								// on another page.
								setCountrySpinnerValue(R.id.user_credit_card_country, val);
							} else if (viewId == R.id.payment_credit_card_country) {
								setCountrySpinnerValue(R.id.payment_credit_card_country, val);
							} else if (viewId == R.id.payment_credit_card_expire_year) {
								final Spinner yearSpinner = (Spinner) mRootView
										.findViewById(R.id.payment_credit_card_expire_year);
								if (yearSpinner != null && yearSpinner.getAdapter() != null) {
									yearSpinner.setSelection(getIndex(yearSpinner, mRegistrationFieldsMapping.get(viewId).getXmlEntryValue()),
											true);
								}
							} else if (viewId == R.id.payment_credit_card_expire_month) {
								final Spinner monthSpinner = (Spinner) mRootView
										.findViewById(R.id.payment_credit_card_expire_month);
								if (monthSpinner != null && monthSpinner.getAdapter() != null) {
									// Months are stored 1-based: "3" selects position 2, and an
									// unparsable value falls back to 1, which selects position 0.
									monthSpinner.setSelection(Extensions.tryParse(mRegistrationFieldsMapping
										.get(viewId).getXmlEntryValue(), 1) - 1);
								}
							} else if (viewId == R.id.payment_credit_card_type) {
								mAlreadySelectedCC = mRegistrationFieldsMapping.get(viewId).getXmlEntryValue();
							} else {
								final Spinner spinner = (Spinner) view;
								spinner.setSelection(getIndex(spinner, mRegistrationFieldsMapping.get(viewId).getXmlEntryValue()));
							}
						} else if (view instanceof CheckBox) {
							((CheckBox) view).setChecked("1".equals(val));
						} else if (view instanceof TextView) {
							((View)view.getParent()).setVisibility(View.VISIBLE);
							// The row is shown first and then hidden again when the value is
							// empty, or when the billing page is skipped and this is a payment
							// field. For example, month "3" shows the third month name of the
							// default locale.
							if(!Extensions.isNullOrEmpty(val) && (!mSkipBillingInfoPage || !mRegistrationFieldsMapping.get(viewId).isPaymentField())) {
								if (viewId == R.id.payment_credit_card_expire_month) {
									final DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
									int monthIndex = Integer.valueOf(val);
									final String month = dfs.getMonths()[monthIndex - 1];
									((TextView) view).setText(month);
								} else if (viewId == R.id.user_credit_card_country) {
									// Shows only the part of the stored country value before the
									// first semicolon.
									if (val != null && val.length() != 0) {
										((TextView) view).setText(val.split(";")[0]);
									}
								} else if (viewId == R.id.user_email_promo || viewId == R.id.user_email_service) {
                                    ((TextView) view).setText("1".equals(val) ? R.string.btn_yes : R.string.btn_no);
                                } else {
									((TextView) view).setText(val);
								}
							} else {
								((View)view.getParent()).setVisibility(View.GONE);
							}
						}

					}
				}
			}

		}

	}

	private int getIndex(Spinner spinner, String value) {
		// Compares each item's toString with the value and returns the first match; 0 when nothing
		// matches, so an unknown value selects the first item.
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).toString().equals(value)) {
				return i;
			}
		}
		return 0;
	}

	protected void initPage() {
		((TextView) mRootView.findViewById(R.id.user_agree_text)).setMovementMethod(LinkMovementMethod.getInstance());

		final String agreeText = getUserAgreeText();
		if(agreeText != null && agreeText.length() > 0) {
			((TextView) mRootView.findViewById(R.id.user_agree_text)).setText(Html.fromHtml(agreeText));
		} else {
			((TextView) mRootView.findViewById(R.id.user_agree_text)).setText("");
		}

		mAnalyser.initDateSpinners(getActivity(), mRootView);
		mAnalyser.initCountrySpinner(getActivity(), mRootView, R.id.user_credit_card_country);

		// Passing null makes the country default to the network country.
		setCountrySpinnerValue(R.id.user_credit_card_country, null);

		// When the page holds the plan list, the buttons are synced only after the plans load.
		if (isSubscriptionPlansRequired()) {
			checkSubscriptions();
		} else {
			synchronizeNavigationButtons();
		}
	}

	protected String getUserAgreeText() {
		return getString(R.string.registration_agree_text);
	}

	protected void checkSubscriptions() {
		// Loads plans at most once per fragment: the flag is set only in
		// onSubscriptionPlansLoaded, so a failed load can be retried.
		if (!mIsSubscriptionsLoaded) {
			loadSubscriptions();
		}
	}

	protected void setCountrySpinnerValue(int viewId, String val) {
		// The ISO code comes from the value or, if that is empty, from the network country. A list
		// entry matches by ISO code or by name, ignoring case, and its list index becomes the
		// spinner position, so the spinner must list countries in the same order. With no match,
		// nothing changes.
		String countryIso = RegistrationViewAnalyser.extractCountryIso(val);
		if (TextUtils.isEmpty(countryIso)) {
			TelephonyManager tm = (TelephonyManager) getActivity()
					.getSystemService(Context.TELEPHONY_SERVICE);
			countryIso = tm.getNetworkCountryIso();
		}

		final List<Country> countryList = RegistrationViewAnalyser.getCountryList();
		for (int i = 0; i < countryList.size(); i++) {
			if (countryList.get(i).getISOCode().equalsIgnoreCase(countryIso) || countryList.get(i).getName().equalsIgnoreCase(countryIso)) {
				View view = mRootView.findViewById(viewId);
				if(view instanceof Spinner) {
					((Spinner) mRootView.findViewById(viewId)).setSelection(i);
				} else if(view instanceof EditTextSpinner) {
					((EditTextSpinner) mRootView.findViewById(viewId)).setSelection(i);
				}

				break;
			}
		}
	}

	protected void synchronizeNavigationButtons() {
		int count = mSwitcher.getChildCount();
		int pos = mSwitcher.getDisplayedChild();
        View prevBtn = mRootView.findViewById(R.id.registration_previous_button);
        View nextBtn = mRootView.findViewById(R.id.registration_next_button);
        View processBtn = mRootView.findViewById(R.id.registration_process_button);
        // Example with 4 pages: position 0 shows only Next, positions 1 and 2 show Previous and
        // Next, and position 3 shows Previous and the process button.
        prevBtn.setVisibility(View.INVISIBLE);
        nextBtn.setVisibility(View.INVISIBLE);
        processBtn.setVisibility(View.GONE);

		// Show prev button from the 1st page
		if (pos > 0) {
            prevBtn.setVisibility(View.VISIBLE);
		}

		// Show next button to the last page
		if (pos < count - 1) {
            nextBtn.setVisibility(View.VISIBLE);
		}

		if (pos == count - 1) {
            processBtn.setVisibility(View.VISIBLE);
            prevBtn.setVisibility(View.VISIBLE);
            nextBtn.setVisibility(View.GONE);
			hideKeyboard();
		} else {
			// On a page with the plan list, Next stays hidden because tapping a plan row advances
			// instead.
			if (doHideNavigationButtons()) {
                mRootView.findViewById(R.id.registration_previous_button).setVisibility(pos == 0 ? View.INVISIBLE : View.VISIBLE);
                mRootView.findViewById(R.id.registration_next_button).setVisibility(View.INVISIBLE);
				hideKeyboard();
			} else {
				showKeyboard();
			}
		}

		// In update mode the process button is visible on every page, so changes can be saved from
		// any page.
		if (mIsUpdateMode) {
            processBtn.setVisibility(View.VISIBLE);
			if (mSwitcher.getCurrentView() instanceof SubscriptionPlansView) {
				hideKeyboard();
			}
		}

		// Each page is reported to analytics by its index.
		GApp.sInstance.getAnalyticsTracker().pageView("/pressreader/register/page-" + pos);
	}

	protected boolean doHideNavigationButtons() {
		return isSubscriptionPlansRequired();
	}

	protected void hideNavigationButtons() {
		setNavigationButtonsVisibility(View.INVISIBLE);
	}

	private void setNavigationButtonsVisibility(int visibility) {
        mRootView.findViewById(R.id.registration_process_button).setVisibility(visibility);
        mRootView.findViewById(R.id.registration_previous_button).setVisibility(visibility);
        mRootView.findViewById(R.id.registration_next_button).setVisibility(visibility);
	}

	protected boolean isSubscriptionPlansRequired() {
		return isFieldOnPage(getRegistrationPlanViewId());
	}

	protected boolean isFieldOnPage(int id) {

		// Linear search over the fields that the analyser reports for the switcher, matched by
		// view id.
		List<View> registrationFields = mAnalyser.getPageFields(mSwitcher);
		for (View edit : registrationFields) {
			if (edit.getId() == id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Written by LoadSubscriptionPlans on a background thread and read on the main thread after it
	 * finishes.
	 */
	protected List<SubscriptionPlan> mSubscriptionPlans;
	private boolean mIsSubscriptionsLoaded;

	private LoadSubscriptionPlans mLoadSubscriptionPlans;

	private void loadSubscriptions() {
		// A previous load is cancelled first, so only the latest load proceeds to
		// onSubscriptionPlansLoaded.
		if (mLoadSubscriptionPlans != null) {
			mLoadSubscriptionPlans.cancel(true);
		}

		new NetworkConnectionChecker(getActivity()).setPositiveResult(new BaseChecker.OnPositiveResult() {
			@Override
			public void onPositiveResult() {
				mLoadSubscriptionPlans = new LoadSubscriptionPlans();
				mLoadSubscriptionPlans.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}).check();
	}

	/**
	 * The caller checks that the list is non-empty; the first plan is preselected and the plan
	 * view is assumed to be a ListView.
	 */
	protected void onSubscriptionPlansLoaded() {
		mIsSubscriptionsLoaded = true;
		synchronizeNavigationButtons();
		mPlan = mSubscriptionPlans.get(0);
		ListView lv = (ListView) mRootView.findViewById(getRegistrationPlanViewId());
		lv.setAdapter(createSubscriptionAdapter(getActivity()));
		lv.addFooterView(LayoutInflater.from(getActivity()).inflate(R.layout.registration_plan_summary, null));
	}

	protected SubscriptionAdapter createSubscriptionAdapter(Activity activity) {
		return new SubscriptionAdapter(activity, mSubscriptionPlans);
	}

	@Override
	public void onDetach() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        super.onDetach();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		hideKeyboard();
	}

	@SuppressWarnings("deprecation")
	private class LoadSubscriptionPlans extends AsyncTask<Void, Void, Void> {

		private static final int LOAD_SUBSCRIPTION_ATTEMPTS = 3;
		private int mLoadAttempt;

		@Override
		protected void onPreExecute() {
			initProgressDialog();
			mLoadAttempt = 0;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Tries up to three times while the result is empty: empty, empty, then 2 plans means
			// three calls; empty three times stops the loop and leads to the retry dialog.
			do {
				mSubscriptionPlans = SubscriptionPlan.getList(mService);
				mLoadAttempt++;
			} while (mSubscriptionPlans.size() == 0 && mLoadAttempt < LOAD_SUBSCRIPTION_ATTEMPTS);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			final Activity activity = getActivity();
			// Once the activity is gone, no UI is touched here, and onDetach dismisses the
			// progress dialog.
			if (activity == null || activity.isFinishing()) {
				return;
			}

			dismissProgressDialog();

			if (mSubscriptionPlans.size() > 0) {
				onSubscriptionPlansLoaded();
			} else {
				// Retry reloads; cancel or back closes the activity, because the page cannot
				// continue without plans.
				new AlertDialog.Builder(activity).setMessage(getString(R.string.error_connection))
						.setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								activity.finish();
							}
						}).setPositiveButton(getString(R.string.btn_retry), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								loadSubscriptions();
								dialog.dismiss();
							}
						}).setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								activity.finish();
							}
						}).show();
			}
		}

	}

	private void nextPromoCodeStep(RegistrationPromoCodeProduct promoProduct) {
		// Commas become dots so that "4,99" parses; an unparsable price stays at -1, which is
		// never treated as free.
		String priceText = promoProduct.getAdjustedPrice().replace(',', '.');
		double price = -1;
		try {
			price = Double.parseDouble(priceText);
		} catch (Exception e) {
			Timber.d("RegistrationActivity :: ", "incorrect price format");
		}
		mSelectedPromoCodeProduct = promoProduct;

		// Currency falls back from the product to SubscriptionPlan.getCurrency(), and then to an
		// empty string.
		String currency = Extensions.isNullOrEmpty(promoProduct.getCurrency()) ? SubscriptionPlan
				.getCurrency() : promoProduct.getCurrency();

		if (currency == null) {
			currency = ""; //$NON-NLS-1$
		}

		mAdjustedPrice = Html.fromHtml(String.format("%s %s<sup>*</sup>", currency, //$NON-NLS-1$
				promoProduct.getAdjustedPrice()));

		mSummaryPricePlanInfo = Html.fromHtml(getString(R.string.registration_summary_price_info, currency,
				promoProduct.getAdjustedPrice(), promoProduct.getFullPrice()));

		mPromoSubscriptionName = promoProduct.getTitle();

		// Only an exact zero price can set the skip flag, and it does so unless the server asked
		// for billing info at zero price; both branches then go to the next page.
		if (price == 0d) {
			mSkipBillingInfoPage = !mBillingInfoRequiredIfPriceZero;
			nextPage();
		} else {
			nextPage();
		}
	}

	/**
	 * One task serves both the promo check and the final registration; its SAX listeners fill the
	 * fields during sendRequest on the background thread, and onPostExecute reads them.
	 */
	private class RegistrationTask extends AsyncTask<Void, Void, String> {

		protected ArrayList<RegistrationPromoCodeProduct> mPromocodeSubscriptions;

		protected boolean mCheckPromoCode;

		/**
		 * Null means the response had no is-promo-code-subscription-free element.
		 */
		protected Boolean mIsPromoCodeFreeSubscription;

		public RegistrationTask(boolean isPromoCodeCheck) {
			mCheckPromoCode = isPromoCodeCheck;
		}

		protected void onPreExecute() {
			initProgressDialog();
		};

		@Override
		protected String doInBackground(Void... params) {
			final NDWrapper<String> resultValue = new NDWrapper<String>();
			final HttpRequestHelper request = new HttpRequestHelper(mCheckPromoCode ? "check-promocode" : "register-account");
			// Standard auth info is not appended because the body carries its own authentication
			// block.
			request.setAppendAuthInfo(false);

			// Builds the authentication body from the plan id, every mapped field with a non-null
			// value and a non-empty entry name, device and carrier names, client and activation
			// numbers, and the chosen promo product.
			StringBuilder mAuthConteiner = new StringBuilder();
			if (mPlan != null) {
				mAuthConteiner.append(String.format(XML_TAG_PATTERN, "product-id", mPlan.getId()));
			}

			for (int i = 0; i < mRegistrationFieldsMapping.size(); i++) {

				RegistrationFieldData rd = mRegistrationFieldsMapping.valueAt(i);
				String val = rd.getXmlEntryValue();
				if (val == null || Extensions.isNullOrEmpty(rd.getXmlEntryName())) {
					continue;
				}

				mAuthConteiner.append(String.format(XML_TAG_PATTERN, rd.getXmlEntryName(), XmlHelper.XmlEncode(val)));
			}
			mAuthConteiner.append(String.format(XML_TAG_PATTERN, "device-username", XmlHelper.XmlEncode(GApp.sInstance
				.getGeneralInfo().getDeviceUserName())));
			mAuthConteiner.append(String.format(XML_TAG_PATTERN, "carrier-id", XmlHelper.XmlEncode(GApp.sInstance
				.getGeneralInfo().getNetworkOperatorName())));

			mAuthConteiner.append(String.format(Locale.US, XML_TAG_PATTERN, "client-number", GApp.sInstance.getGeneralInfo()
					.getClientNumber()));
			mAuthConteiner.append(String.format(XML_TAG_PATTERN, "activation-number", mService.getActivationNumber()));

			if (mSelectedPromoCodeProduct != null) {
				mAuthConteiner.append(String.format(XML_TAG_PATTERN, "selected-promocode-product-id",
						mSelectedPromoCodeProduct.getId()));
			}

			final String authBody = String.format(XML_TAG_PATTERN, "authentication", mAuthConteiner.toString());

			// The promo check sends a promocode element after the authentication block.
			if (mCheckPromoCode) {
				final String promoCode = mRegistrationFieldsMapping.get(R.id.user_promo).getXmlEntryValue();
				request.setRequestBody(authBody + String.format(XML_TAG_PATTERN, "promocode",
						promoCode == null ? null : XmlHelper.XmlEncode(promoCode)));
			} else {
				request.setRequestBody(authBody);
			}

			request.getResponseElement().getChild("status").setEndTextElementListener(new EndTextElementListener() {

				@Override
				public void end(String body) {
					resultValue.value = body;
				}
			});

			request.getResponseElement().getChild("is-promo-code-subscription-free").setEndTextElementListener(
					new EndTextElementListener() {
						@Override
						public void end(String body) {
							// Only the exact text "1" means free; any other text is false.
							mIsPromoCodeFreeSubscription = body.equals("1");
						};
					});

			request.getResponseElement().getChild("billingInfoRequiredIfPriceZero")
					.setStartElementListener(new StartElementListener() {
						@Override
						public void start(Attributes attributes) {
							mBillingInfoRequiredIfPriceZero = Extensions.tryParse(attributes.getValue("value"), false);
						}
					});

			// promo code product item parsing
			final String attrId = "id";
			final String attrName = "name";
			final String attrDesc = "type";
			final String attrPrice = "price";
			final String attrDiscount = "discount";
			final String adjustedPrH = "adjusted-price";
			final String attrCurr = "currency";

			request.getResponseElement().getChild("productItem").setStartElementListener(new StartElementListener() {

				@Override
				public void start(Attributes attributes) {
					// The list is created on the first productItem, so null after parsing means
					// the server returned no products.
					if (mPromocodeSubscriptions == null) {
						mPromocodeSubscriptions = new ArrayList<RegistrationPromoCodeProduct>();
					}

					String id = attributes.getValue(attrId);

					String title = attributes.getValue(attrName);
					String description = attributes.getValue(attrDesc);
					String price = attributes.getValue(attrPrice);
					String discount = attributes.getValue(attrDiscount);
					String adjustedPrice = attributes.getValue(adjustedPrH);
					String currency = attributes.getValue(attrCurr);

					mPromocodeSubscriptions.add(new RegistrationPromoCodeProduct(id, title, description, price,
							discount, adjustedPrice, currency));
				}

			});

			try {
				request.sendRequest(mService);
			} catch (Exception e) {
				e.printStackTrace();
				// A failed request returns the exception message as its result, which the
				// registration path then shows as an alert.
				return e.getMessage();
			}
			return resultValue.value;
		}

		protected void onPostExecute(String result) {

			final Activity activity = getActivity();

			if (activity == null || activity.isFinishing()) {
				return;
			}

			// A null or empty status is replaced with a fixed message, so the registration path
			// always has text to check.
			if (TextUtils.isEmpty(result)) {
				result = "cannot create subscription";
			}

			if (mCheckPromoCode) {
				dismissProgressDialog();

				// check free subscription if needed
				if (mIsPromoCodeFreeSubscription != null) {
					if (mIsPromoCodeFreeSubscription) {
						nextPage();

						return;
					} else {
						nextPage();
						return;
					}

				}

				if (mPromocodeSubscriptions != null) {

					// One product is applied directly; several open a chooser, and picking one
					// applies it.
					if (mPromocodeSubscriptions.size() == 1) {
						nextPromoCodeStep(mPromocodeSubscriptions.get(0));
						return;
					} else {

						// show list for select
						mSelectedPromoCodeProduct = null;

						final PromoCodeBundleAdapter bundles = new PromoCodeBundleAdapter(mPromocodeSubscriptions);
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setSingleChoiceItems(bundles, -1, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								nextPromoCodeStep(mPromocodeSubscriptions.get(item));
								dialog.dismiss();
							}
						});
						builder.setTitle(getString(R.string.pref_subscriptions));
						builder.show();
					}

				} else {
					// No products and no free flag means the code was rejected, so focus returns
					// to the promo field.
					showAlertDialog(getString(R.string.error_wrong_promo_code));
					mRootView.findViewById(R.id.user_promo).requestFocus();
				}

				return;
			}
			// Registration succeeds only when the status starts with "ok", ignoring case; any
			// other text is shown as the error.
			if (!result.toLowerCase().startsWith("ok")) {
				dismissProgressDialog();
				showAlertDialog(result);
				return;
			}

			final DeviceAuthorizationChecker checker = new DeviceAuthorizationChecker(activity);
			checker.setAuthorization(new DeviceAuthorizationChecker.OnAuthorization() {

				@Override
				public void onAuthorization(final boolean success) {
					finished(success);
				}
			});
			checker.setNegativeResult(new BaseChecker.OnNegativeResult() {

				@Override
				public void onNegativeResult() {
					finished(false);
				}
			});
			// After registration, the device is authorized with the email and password from the
			// mapping, and finished receives the outcome.
			checker.authorize(mRegistrationFieldsMapping.get(R.id.user_email).getXmlEntryValue(),
					mRegistrationFieldsMapping.get(R.id.user_pwd).getXmlEntryValue(), GApp.sInstance
						.getGeneralInfo().getSystemModel(), (Bundle) null);
		}
	}

	protected void initProgressDialog() {
		final Activity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
            // Any earlier dialog is dismissed so that only one progress dialog exists at a time.
            dismissProgressDialog();
            mProgressDialog = GApp.sInstance.getUserNotification().showProgressDialog(activity, "",
					getString(R.string.dlg_processing), true, true, null);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the dialog cancels the registration task and closes the activity,
					// not just the dialog.
					if (mTaskRegister != null) {
						mTaskRegister.cancel(true);
					}
					activity.finish();
				}
			});
            mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					return keyCode == 84; // block search button
				}
			});
            // Touching outside does not cancel; only back or other cancel paths reach the cancel
            // listener.
            mProgressDialog.setCanceledOnTouchOutside(false);
		}
	}

    protected void dismissProgressDialog() {
        // The reference is cleared only when the dialog is showing and the activity is alive; in
        // other cases onDetach dismisses it later.
        if (mProgressDialog != null && mProgressDialog.isShowing() && getActivity() != null
                && !getActivity().isFinishing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

	protected void showAlertDialog(final String msg) {
		final Activity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			// Posted to the UI thread; the alert cannot be cancelled, so OK is the only way to
			// close it.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					new AlertDialog.Builder(activity).setTitle(R.string.error_dialog_title).setMessage(msg)
							.setCancelable(false).setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
				}
			});
		}
	}

	/**
	 * Called in onCreateView before the switcher is looked up; empty here.
	 */
	protected void initSubscriptionView() {
	}

	/**
	 * Called when an update redirects from the plan page to the billing page; empty here.
	 */
	protected void selectCurrentSubscriptionPlan() {
	}

}
