/*
 * Builds the Intents and one Fragment that the app uses to move between its screens, and defines
 * the extra keys those screens read back. Each factory method creates an Intent aimed at one
 * activity class, using GApp.sInstance as the Context, and attaches the extras that screen needs
 * under keys from the nested params classes or from string literals. Overloads mostly add extras
 * to a simpler variant, so each screen gets its Intent from one base construction.
 * getProfileIntent picks its screen from the primary service's registration state and the app
 * configuration. The class holds no fields, so the methods can be called in any order.
 */
package com.evsanor.pressreader.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceManager;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.reading.smartflow.ArticleHtmlController;
import com.evsanor.pressreader.android.registration.RegistrationViewAnalyser;
import com.evsanor.pressreader.android.registration.SubscriptionPlan;
import com.evsanor.pressreader.android.view.RegistrationFragment;

import java.util.ArrayList;

public class PageController {

	/**
	 * Written by getAuthorization as a boolean extra on the authorization screen's Intent.
	 */
	public static final String PARAM_TO_LOCAL_STORE = "toLocalStore";
	public static final String PARAM_RELOAD_CATALOG = "reloadCatalog";

	/**
	 * Holds extra-key constants only. Several key strings are shared between these holders, such
	 * as "mode", "issue_id", "issue_cid", "selected_subscription" and "extra_service", so a
	 * receiver reads the same key whichever holder the sender used.
	 */
	public static class AccountsParams {

		public static final String EXTRA_OPEN_UPDATE_MODE = "extra_open_update_mode";

	}

	public static class SettingsParams {
		public static final String EXTRA_OPEN_SECTION = "open_section";
	}

	public static class MainParams {
		// Extra params for Main activity
		public static final String EXTRA_NEXT_ACTIVITY_CLASS_NAME = "next_activity_class_name";
	}

	public static class LocalStoreParams {
		public static final String EXTRA_SKIP_HUB_PAGE = "skip_hub_page";
		public static final String EXTRA_CATEGORY = "category";
		public static final String EXTRA_REGION = "region";
		public static final String EXTRA_LANGUAGE_ISO_CODE = "language_iso_code";
		public static final String EXTRA_COUNTRY = "countrycode";
		public static final String EXTRA_FILTER = "filter";
		public static final String EXTRA_FILTER_SEQUENCE = "sequence";
		public static final String EXTRA_RESTORE_STATE = "restore_state";
		public static final String EXTRA_SEARCH_TEXT = "search_text";
		public static final String EXTRA_HIDE_SEARCH = "hide_search";
		public static final String EXTRA_PUBLICATION_TYPE = "publication_type";
		public static final String EXTRA_ISSUE_CID = "issue_cid";
	}

	public static class NewOrderParams {
		public static final String EXTRA_CID = "new_order_cid";
		public static final String EXTRA_DATE = "new_order_date";
		public static final String EXTRA_TITLE = "title";
		public static final String EXTRA_FAVORITES = "favorites";
		public static final String EXTRA_FORCE_DOWNLOAD = "forceDownload";
		public static final String EXTRA_SERVICE_NAME = "service_name";
		public static final String EXTRA_CALENDAR_ENABLED = "calendar_enabled";
	}

	public static class MyLibraryParams {
		// For "My Library"
		public static final String EXTRA_OPEN_ISSUE = "issue_id";
		public static final String EXTRA_MODE = "mode";
	}

	public static class RegistrationParams {

		public static final String EXTRA_APPLY_DISCOUNT_PROMOCODE = "apply_discount_promocode";
		public static final String EXTRA_AUTHORIZED_ON_OTHER_HOST = "authorized_on_other_host";
		public static final String EXTRA_PREFERRED_SERVICE = "preferred_service";
		public static final String EXTRA_SKIP_TO_BILLING_INFO = "skip_to_billing_info";
		public static final String EXTRA_UPDATE_MODE = "update_mode";
		public static final String EXTRA_SUBSCRIPTION_PLAN_ID = "subscription_plan_id";
		public static final String EXTRA_USER_AUTHORIZED = "user_authorized";
		public static final String EXTRA_RETURN_TO_PAYMENT = "return_to_payment";
		public static final String EXTRA_GET_ISSUES_RESULT = "get_issues_result";

		public static final String EXTRA_MODE = "mode";
		/**
		 * Mode values are single bits that can be ORed together. For example, BILLING |
		 * PERSONAL_INFO is 2 | 8 = 10. ALL is 0, so it sets no bit at all.
		 */
		public static final int EXTRA_ARG_MODE_ALL = 0;
		public static final int EXTRA_ARG_MODE_BILLING = 1 << 1;
		public static final int EXTRA_ARG_MODE_SUBSCRIPTION = 1 << 2;
		public static final int EXTRA_ARG_MODE_PERSONAL_INFO = 1 << 3;

	}

	public static class AuthorizationParams {

		public static final String EXTRA_USERNAME = "username";
		public static final String EXTRA_PASSWORD = "password";
		public static final String EXTRA_SERVER_URL = "SERVER_URL";

		public AuthorizationParams() {
		}
	}

	public static class NewspaperViewParams {

		// NewspaperView execution params (intent extras)
		public static final String EXTRA_PARAM_ISSUE_ID = "issue_id";
		public static final String EXTRA_PARAM_ARTICLE_ID = "article_id";
		public static final String EXTRA_PARAM_MID = "issue_mid";
		public static final String EXTRA_PARAM_PASSWORD = "issue_password";
		public static final String EXTRA_PARAM_FOLDER = "issue_folder";
		public static final String EXTRA_PARAM_KEY_FILE_PATH = "key_codes_file_path";
		public static final String EXTRA_PAGE_NUMBER = "page_number";
		public static final String MY_LIBRARY = "my_library_text";
	}

	public static class PaymentConfirmationParams {

		public static final String EXTRA_SELECTED_SUBSCRIPTION = "selected_subscription";
		public static final String EXTRA_BILLING_INFO = "billing_info";
		public static final String EXTRA_GET_ISSUES_RESPONSE = "get_issues_response";
		public static final String EXTRA_SELECTED_ISSUE = "selected_cid";
		public static final String EXTRA_SERVICE = "extra_service";
		public static final String EXTRA_CREATED_SERVICE = "extra_created_service";

	}

	public static class SubscriptionListParams {

		public static final String EXTRA_SELECTED_SUBSCRIPTION = "selected_subscription";
		public static final String EXTRA_SERVICE = "extra_service";
		public static final String EXTRA_SUBSCRIPTION_LIST = "subscription_list";

	}

	public static class RadioParams {

		/**
		 * getRadio writes these keys as literal strings with the same values, so changing a
		 * constant here leaves that method writing the old key.
		 */
		public static final String EXTRA_ISSUE_ARTICLE = "issue_article_id";
		public static final String EXTRA_ISSUE_BACK_PAGEVIEW = "issue_back_pageview";
		public static final String EXTRA_ISSUE_CID = "issue_cid";
		public static final String EXTRA_ISSUE_DATE = "issue_date";
		public static final String EXTRA_ISSUE_PAGE = "issue_page";
		public static final String EXTRA_ISSUE_SERVICE = "issue_service_name";
		public static final String EXTRA_ISSUE_TITLE = "issue_title";

	}

	public static class NewsfeedParams {

		public static final String EXTRA_PROFILE_ID = "profileId";
		public static final String EXTRA_MODE = "mode";
	}

	/**
	 * These two extra keys are full literal strings that belong to none of the params classes, so
	 * ArticleView must read exactly these strings.
	 */
	public Intent getArticleView(String issueId, String articleId) {
		return new Intent(GApp.sInstance, ArticleView.class).putExtra("com.evsanor.pressreader.android.ISSUE_ID", issueId).putExtra("com.evsanor.pressreader.android.ArticleId", articleId);
	}

	public Intent getLocalStore() {
		// setFlags replaces any existing flags. FLAG_ACTIVITY_CLEAR_TOP finishes the activities
		// above an existing LocalStore on the back stack instead of stacking a second one.
		return new Intent(GApp.sInstance, LocalStore.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	public Intent getSettings() {
		return new Intent(GApp.sInstance, Settings.class);
	}

	public Intent getMain() {
		return new Intent(GApp.sInstance, Main.class);
	}

	public Intent getAccounts() {
		return new Intent(GApp.sInstance, Accounts.class);
	}

	/**
	 * Each getWebViewer-style method sets only one source extra: WEB_RESOURCE_ID with
	 * WEB_TITLE_ID, WEB_URL, or WEB_CONTENT.
	 */
	public Intent getWebViewer(int urlResource, int titleId) {
		Intent intent = new Intent(GApp.sInstance, WebViewer.class);
		intent.putExtra("WEB_RESOURCE_ID", urlResource);
		intent.putExtra("WEB_TITLE_ID", titleId);
		return intent;
	}

	public Intent getAuthorization(boolean toLocalStore) {
		return getAuthorization(toLocalStore, null);
	}

	/**
	 * Every getAuthorization overload ends here. The shorter forms pass false for toLocalStore and
	 * null for the response, and a null response is stored as a null extra.
	 */
	public Intent getAuthorization(boolean toLocalStore, GetIssuesResponse getIssuesResponse) {
		Intent intent = new Intent(GApp.sInstance, Authorization.class);
		intent.putExtra(PARAM_TO_LOCAL_STORE, toLocalStore);
		intent.putExtra(RegistrationParams.EXTRA_GET_ISSUES_RESULT, getIssuesResponse);
		return intent;
	}

	public final Intent getAuthorization(GetIssuesResponse issuesResponse) {
		return getAuthorization(false, issuesResponse);
	}

	public final Intent getAuthorization() {
		return getAuthorization(false, null);
	}

	public Intent getMyLibrary() {
		// FLAG_ACTIVITY_NEW_TASK lets this Intent be started from a Context that is not an
		// activity, such as the application instance used here.
		return new Intent(GApp.sInstance, MyLibrary.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	public Intent getMyLibrary(NewspaperFilter.Mode mode) {
		// Adds the mode on top of the flags set by getMyLibrary(), so both overloads open My
		// Library the same way.
		return getMyLibrary().putExtra(MyLibraryParams.EXTRA_MODE, mode);
	}

	public Intent getNewOrder() {
		return new Intent(GApp.sInstance, NewOrder.class);
	}

	public final Intent getNewOrder(String cid) {
		return getNewOrder().putExtra(NewOrderParams.EXTRA_CID, cid);
	}

	/**
	 * leisureName is stored under the service-name key. The title and favorite state are copied
	 * from the Newspaper when the Intent is built, so later changes to that Newspaper do not reach
	 * it.
	 */
	public final Intent getNewOrder(Newspaper newspaper, String leisureName) {
		return getNewOrder().putExtra(NewOrderParams.EXTRA_CID, newspaper.getCid())
				.putExtra(NewOrderParams.EXTRA_SERVICE_NAME, leisureName)
				.putExtra(NewOrderParams.EXTRA_TITLE, newspaper.getTitle())
				.putExtra(NewOrderParams.EXTRA_FAVORITES, newspaper.isFavorite());
	}

	public Intent getNewspaperView(MyLibraryItem issue) {
		// Writes the literal "issue_id", which has the same value as
		// NewspaperViewParams.EXTRA_PARAM_ISSUE_ID. Only the issue id is sent, so NewspaperView
		// must find the issue by that id.
		return new Intent(GApp.sInstance, NewspaperView.class).putExtra("issue_id", issue.getIssue().getId()).setFlags(
				Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	public Intent getRadio(String title, String cid, String date, String serviceName, boolean backPageview) {
		Intent intent = new Intent(GApp.sInstance, Radio.class);
		intent.putExtra("issue_title", title);
		intent.putExtra("issue_cid", cid);
		intent.putExtra("issue_date", date);
		intent.putExtra("issue_service_name", serviceName);
		intent.putExtra("issue_back_pageview", backPageview);
		return intent;
	}

	public Intent getRegistration() {
		return new Intent(GApp.sInstance, CreateAccount.class);
	}

	/**
	 * Differs from getRegistration(GetIssuesResponse) only in setting EXTRA_RETURN_TO_PAYMENT to
	 * true.
	 */
	public Intent getIntermediateRegistration(GetIssuesResponse issueResponse) {
		return new Intent(GApp.sInstance, CreateAccount.class).putExtra(RegistrationParams.EXTRA_RETURN_TO_PAYMENT, true).putExtra(
				RegistrationParams.EXTRA_GET_ISSUES_RESULT, issueResponse);
	}

	public Intent getRegistration(GetIssuesResponse issueResponse) {
		return new Intent(GApp.sInstance, CreateAccount.class).putExtra(RegistrationParams.EXTRA_GET_ISSUES_RESULT, issueResponse);
	}

	public Intent getPaymentOptions(GetIssuesResponse issueResponse) {
		return new Intent(GApp.sInstance, PaymentOptions.class).putExtra(RegistrationParams.EXTRA_GET_ISSUES_RESULT, issueResponse);
	}

	public Intent getSubscriptionPlans(Service service, ArrayList<SubscriptionPlan> subscriptionList, String preSelectedPlan) {
		// putParcelableArrayListExtra requires the list to be an ArrayList of a Parcelable type,
		// so SubscriptionPlan implements Parcelable.
		return new Intent(GApp.sInstance, SubscriptionPlans.class).putExtra(SubscriptionListParams.EXTRA_SERVICE, service)
				.putExtra(SubscriptionListParams.EXTRA_SELECTED_SUBSCRIPTION, preSelectedPlan)
				.putParcelableArrayListExtra(SubscriptionListParams.EXTRA_SUBSCRIPTION_LIST, subscriptionList);
	}

	public Intent getBillingInfo() {
		return new Intent(GApp.sInstance, BillingInfo.class);
	}

	public Intent getBillingInfo(RegistrationViewAnalyser.BillingInfoUiData billingInfoUiData, Service service) {
		return new Intent(GApp.sInstance, BillingInfo.class).putExtra(PaymentConfirmationParams.EXTRA_BILLING_INFO, billingInfoUiData).putExtra(
				PaymentConfirmationParams.EXTRA_SERVICE, service);
	}

	public Intent getContentWebViewer(String content) {
		Intent intent = new Intent(GApp.sInstance, WebViewer.class);
		intent.putExtra("WEB_CONTENT", content);
		return intent;
	}

	public Intent getWebViewer(String url) {
		Intent intent = new Intent(GApp.sInstance, WebViewer.class);
		intent.putExtra("WEB_URL", url);
		return intent;
	}

	public Intent getNewsfeed(ArticleHtmlController.Mode mode) {
		// The mode is stored by its enum name as a String, so Newsfeed must turn it back with
		// valueOf. A null mode throws NullPointerException here. addFlags keeps any other flags
		// already set.
		return new Intent(GApp.sInstance, Newsfeed.class).putExtra(NewsfeedParams.EXTRA_MODE, mode.name()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	public Intent getHelpCenter(String section) {
		// An empty or null section selects COMMON_HELP_CENTER, and any other section selects
		// HELP_CENTER. In both cases the section is passed to getHelpCenterUrl.
		return TextUtils.isEmpty(section) ? getWebViewer(ResourceUrl.COMMON_HELP_CENTER.getHelpCenterUrl(section))
				: getWebViewer(ResourceUrl.HELP_CENTER.getHelpCenterUrl(section));
	}

	/**
	 * Used when a service has already been created. The overload below sends the issues response
	 * instead and puts no service extra.
	 */
	public Intent getPaymentConfirmation(SubscriptionPlan subscriptionPlan, RegistrationViewAnalyser.BillingInfoUiData billingInfo, Service createdService) {
		return new Intent(GApp.sInstance, PaymentConfirmation.class).putExtra(PaymentConfirmationParams.EXTRA_SELECTED_SUBSCRIPTION, subscriptionPlan)
				.putExtra(PaymentConfirmationParams.EXTRA_SERVICE, createdService)
				.putExtra(PaymentConfirmationParams.EXTRA_BILLING_INFO, billingInfo);
	}

	public Intent getPaymentConfirmation(GetIssuesResponse getIssuesResponse, RegistrationViewAnalyser.BillingInfoUiData billingInfo) {
		return new Intent(GApp.sInstance, PaymentConfirmation.class).putExtra(PaymentConfirmationParams.EXTRA_GET_ISSUES_RESPONSE, getIssuesResponse)
				.putExtra(PaymentConfirmationParams.EXTRA_BILLING_INFO, billingInfo);
	}

	/**
	 * Gets new intent with the about page
	 * 
	 * @return web viewer intent for the about page, or null if no URL is configured
	 */
	public Intent getAboutUs() {
		// A null return lets callers hide or skip this entry when the string resource is empty.
		String url = GApp.sInstance.getString(R.string.url_about);
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		return getWebViewer(url);
	}

	/**
	 * Gets new intent with the blog
	 * 
	 * @return web viewer intent for the blog, or null if no URL is configured
	 */
	public Intent getBlog() {
		String url = GApp.sInstance.getString(R.string.url_blog);
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		return getWebViewer(url);
	}

	public Fragment getUpdateAccountFragment(String planId, long serviceId) {
		// Mode 0 equals RegistrationParams.EXTRA_ARG_MODE_ALL.
		return getUpdateAccountFragment(0, planId, serviceId);
	}

	/**
	 * Builds the fragment through createUpdateAccountFragment, then replaces its arguments with a
	 * new Bundle. EXTRA_UPDATE_MODE is always true here, so the fragment can tell this path apart
	 * from plain registration.
	 */
	public Fragment getUpdateAccountFragment(int mode, String planId, long serviceId) {
		Fragment fragment = createUpdateAccountFragment();

		Bundle b = new Bundle();
		b.putBoolean(RegistrationParams.EXTRA_UPDATE_MODE, true);
		b.putString(RegistrationParams.EXTRA_SUBSCRIPTION_PLAN_ID, planId);
		b.putLong(RegistrationParams.EXTRA_PREFERRED_SERVICE, serviceId);
		b.putInt(RegistrationParams.EXTRA_MODE, mode);

		fragment.setArguments(b);

		return fragment;
	}

	/**
	 * Subclasses can override this to supply a different Fragment. getUpdateAccountFragment still
	 * sets that fragment's arguments afterward.
	 */
	protected Fragment createUpdateAccountFragment() {
		return new RegistrationFragment();
	}

	/**
	 * Puts the same plan, service and mode keys that getUpdateAccountFragment puts in its
	 * arguments Bundle, but not EXTRA_UPDATE_MODE.
	 */
	public Intent getEditAccount(long serviceId, String planId, int mode) {
		Intent intent = new Intent(GApp.sInstance, EditAccount.class);
		intent.putExtra(RegistrationParams.EXTRA_SUBSCRIPTION_PLAN_ID, planId);
		intent.putExtra(RegistrationParams.EXTRA_PREFERRED_SERVICE, serviceId);
		intent.putExtra(RegistrationParams.EXTRA_MODE, mode);
		return intent;
	}

	public Intent getHotSpotMap() {
		return new Intent(GApp.sInstance, HotSpotMapActivity.class);
	}

	public Intent getOpinionTrendsMap() {
		return new Intent(GApp.sInstance, OpinionTrendsActivity.class);
	}

	public static class OpinionsParams {
		public static final String EXTRA_OPINION = "opinion";
	}
	
	public final Intent getProfileIntent(){
		// A null primary service is handled the same way as an unregistered user: both go to
		// authorization.
		Service primaryService = ServiceManager.getPrimaryService();
        // for primary service | Register | Authorize
        if (primaryService == null || !primaryService.isRegisteredUser()){
        	return getAuthorization();
        } else {
        	// For a registered user, the Profile newsfeed opens when the user channel is enabled
        	// in the configuration, and the Accounts screen opens otherwise.
        	if (GApp.sInstance.getAppConfiguration().isUserChannelEnabled())
        		return getNewsfeed(ArticleHtmlController.Mode.Profile);
        	else
        	    return getAccounts(); // otherwise My Account view
        }
	}
	
	public static class ArticleMediaParams {
		public static final String EXTRA_RESOURCE_IDS = "resource_ids";
	}
	
	/**
	 * No extras are set here. A caller that needs specific images must add them under
	 * ArticleMediaParams.EXTRA_RESOURCE_IDS.
	 */
	public Intent getArticleImageGallery(){
		return new Intent(GApp.sInstance, ArticleImageGallery.class);
	}

}
